package com.renvanex.ymnsdk;

/**
 * The game's calls of plugin functions without parameters.
 */
public class YmnSdkUserWrapper {

    public static void callFunction(String function) {
        YmnSdkWrapper.callFunction(function, new String[0]);
    }

    public static boolean isSupportFunction(String function) {
        return YmnSdkWrapper.isSupportFunction(function);
    }

    /**
     * Reaches the loaded plugin that offers the function "login"; without one it is logged.
     */
    public static void login() {
        callFunction("login");
    }
}
