package com.renvanex.ymnsdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.Gson;
import com.renvanex.ymnsdk.feature.YmnCallback;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;
import com.renvanex.ymnsdk.util.Logger;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the plugins the manifest's YMN_PLUGINS names, starts them with the activity, hands them
 * the activity's lifecycle and the game's function calls, and sends their results to the
 * registered callbacks.
 */
public class YmnSdkWrapper {
    private static final String TAG = "YmnSdkWrapper";
    private static final String KEY_PLUGINS = "YMN_PLUGINS";

    private static Activity activity;
    static final List<YmnPluginWrapper> plugins = new CopyOnWriteArrayList<>();
    private static final List<YmnCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Loads and starts the plugins once for an activity; a repeated call with the same activity
     * does nothing.
     */
    public static void initialize(Activity activity) {
        if (YmnSdkWrapper.activity == activity) {
            return;
        }
        YmnSdkWrapper.activity = activity;
        plugins.clear();
        String names = getMetaData(KEY_PLUGINS);
        if (names == null) {
            Logger.e(TAG, "no plugins in " + KEY_PLUGINS);
            return;
        }
        for (String name : names.split(",")) {
            try {
                Class<?> cls = Class.forName(name.trim());
                if (cls.getAnnotation(YPlugin.class) == null) {
                    Logger.e(TAG, name + " is not a plugin");
                    continue;
                }
                YmnPluginWrapper plugin = (YmnPluginWrapper) cls.getDeclaredConstructor().newInstance();
                plugins.add(plugin);
                plugin.onInit(activity);
                Logger.i(TAG, "plugin " + plugin.getPluginName() + " " + plugin.getPluginVersion() + " started");
            } catch (Exception e) {
                Logger.e(TAG, "load plugin " + name + " failed: " + e);
            }
        }
    }

    public static void registCallback(YmnCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static void removeCallback(YmnCallback callback) {
        callbacks.remove(callback);
    }

    public static void sendResult(int code, String msg) {
        for (YmnCallback callback : callbacks) {
            callback.onCallBack(code, msg);
        }
    }

    public static void onResume() {
        for (YmnPluginWrapper plugin : plugins) {
            plugin.onResume();
        }
    }

    public static void onPause() {
        for (YmnPluginWrapper plugin : plugins) {
            plugin.onPause();
        }
    }

    /**
     * The plugins and callbacks belong to the activity, so they end with it.
     */
    public static void onDestroy() {
        for (YmnPluginWrapper plugin : plugins) {
            plugin.onDestroy();
        }
        plugins.clear();
        callbacks.clear();
        activity = null;
    }

    /**
     * A manifest meta-data value as text; null when absent or before initialize.
     */
    public static String getMetaData(String key) {
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null || !metaData.containsKey(key) ? null : String.valueOf(metaData.get(key));
        } catch (Exception e) {
            return null;
        }
    }

    static Method findFunction(YmnPluginWrapper plugin, String name) {
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            YFunction function = method.getAnnotation(YFunction.class);
            if (function != null && function.name().equals(name)) {
                return method;
            }
        }
        return null;
    }

    static boolean isSupportFunction(String name) {
        for (YmnPluginWrapper plugin : plugins) {
            if (findFunction(plugin, name) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the plugin method named name. The first param is passed to a method taking a String
     * as it is, to one taking a LinkedHashMap as the entries of its JSON object text.
     */
    static void callFunction(String name, String[] params) {
        for (YmnPluginWrapper plugin : plugins) {
            Method method = findFunction(plugin, name);
            if (method == null) {
                continue;
            }
            String param = params.length > 0 ? params[0] : null;
            try {
                method.setAccessible(true);
                Class<?>[] types = method.getParameterTypes();
                if (types.length == 0) {
                    method.invoke(plugin);
                } else if (types[0] == String.class) {
                    method.invoke(plugin, param);
                } else {
                    method.invoke(plugin, new Gson().fromJson(param, LinkedHashMap.class));
                }
            } catch (Exception e) {
                Logger.e(TAG, "call " + name + " failed: " + e);
            }
            return;
        }
        Logger.e(TAG, "no plugin offers " + name);
    }
}
