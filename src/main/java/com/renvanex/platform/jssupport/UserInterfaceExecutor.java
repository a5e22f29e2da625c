/*
 * Exposes static entry points that forward calls from the script layer to the SDK wrappers. The
 * two-argument callFunction decodes a JSON array of arguments and goes to the payment wrapper. The
 * one-argument callFunction, the support check and login go to the user wrapper.
 */
package com.renvanex.platform.jssupport;

import com.renvanex.ymnsdk.YmnSdkPaymentWrapper;
import com.renvanex.ymnsdk.YmnSdkUserWrapper;
import com.renvanex.ymnsdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class UserInterfaceExecutor {

    // 平台支持的原生功能
    public static String[] nativeFunctions = {"vibrate", "isNetworkAvailable", "getDeviceId",
            "gotoRate", "shareWithSys", "toEmail", "submitAppList", "getClientVersion", "onEvent"
    };

    /**
     * 调用平台原生功能
     *
     * @param function     方法名
     * @param paramsString json数据
     */
    public static void callFunction(String function, String paramsString) {
        try {
            Logger.i("UserInterfaceExecutor", "callFunction: " + function + "jaray: " + paramsString.toString());
            // paramsString must be a JSON array string; if it does not parse, the exception is
            // printed and the wrapper is never called.
            JSONArray array = new JSONArray(paramsString);
            String[] params = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // Each element is read as a string, so params keeps the array's order and length.
                params[i] = array.getString(i);
            }
            YmnSdkPaymentWrapper.callFunction(function, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 原生功能没有返回值
     *
     * @param function 方法名
     */
    public static void callFunction(String function) {
        Logger.i("UserInterfaceExecutor", "callFunction: " + function);
        YmnSdkUserWrapper.callFunction(function);
    }

    /**
     * 判断是否支持原生方法
     *
     * @param function 方法名
     * @return 是否支持
     */
    public static boolean isSupportFunction(String function) {
        return YmnSdkUserWrapper.isSupportFunction(function);
    }

    /**
     * 登录
     */
    public static void login() {
        Logger.i("UserInterfaceExecutor", "call login");
        YmnSdkUserWrapper.login();
    }

}
