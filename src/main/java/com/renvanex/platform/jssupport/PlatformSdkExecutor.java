/*
 * Bridges a native SDK's callbacks into a Cocos2d-x JavaScript layer through static state that all
 * methods share. init(Activity) must run first: it stores the activity, initializes the SDK and
 * registers a callback that only caches each code and message. setListener then swaps in a
 * callback that turns each result into a call to a window function, evaluated on the GL thread. It
 * also replays the cached results and drops the cache. The no-argument init re-initializes the SDK
 * on the UI thread with the stored activity.
 */
package com.renvanex.platform.jssupport;

import android.app.Activity;
import android.util.Log;

import com.renvanex.ymnsdk.YmnSdkWrapper;
import com.renvanex.ymnsdk.YmnStrategy;
import com.renvanex.ymnsdk.feature.YmnCallback;
import com.renvanex.ymnsdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class PlatformSdkExecutor {

    public static Activity activity;
    private static YmnCallback ymnCallback;
    private static Map<Integer, String> callbackCache;

    public static YmnCallback getCallback() {
        return ymnCallback;
    }

    public static void init(Activity activity) {
        PlatformSdkExecutor.activity = activity;

        // 设置开关
        YmnStrategy.setStrategys(2);

        YmnSdkWrapper.initialize(activity);

        callbackCache = new HashMap<>();

        // 注册回调
        ymnCallback = new YmnCallback() {
            @Override
            public void onCallBack(int code, String msg) {
                Log.i("PlatformSdkExecutor", String.format("native callback : code = %s msg = %s", String.valueOf(code), msg));
                if (callbackCache != null) {
                    // The cache is keyed by code, so a later result with the same code replaces
                    // the earlier one and only the last message per code is replayed.
                    callbackCache.put(code, msg);
                }
            }
        };
        YmnSdkWrapper.registCallback(ymnCallback);
    }

    public static void setListener(final String functionName) {
        Logger.i("PlatformSdkExecutor", "setListener");
        // The caching callback is removed first so that results are not handled by both callbacks.
        YmnSdkWrapper.removeCallback(ymnCallback);
        ymnCallback = new YmnCallback() {
            @Override
            public void onCallBack(int code, String msg) {
                if (msg == null) {
                    msg = "";
                } else {
                    try {
                        // Only a JSON object counts as JSON here; plain text or a JSON array
                        // string fails to parse and is quoted. For example, code 1 with msg ok
                        // gives window.f(1,"ok"), while {"a":1} is inlined as window.f(1,{"a":1}).
                        new JSONObject(msg);
                    } catch (Exception ex) {
                        // 不是json，作为字符串字面量传给js
                        msg = JSONObject.quote(msg);
                    }
                }

                final String jsCall = String.format("window.%s(%d,%s)", functionName, code, msg);
                Log.i("PlatformSdkExecutor", "jsCallStr = " + jsCall);

                // JavaScript evaluation is posted to the Cocos2d-x GL thread rather than run on
                // whatever thread delivered the SDK callback.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(jsCall);
                    }
                });
            }
        };
        // The new callback is registered before the replay so results arriving from now on also
        // reach JavaScript.
        YmnSdkWrapper.registCallback(ymnCallback);

        // 把监听设置前缓存的回调补发出去
        if (callbackCache != null) {
            Iterator<Integer> it = callbackCache.keySet().iterator();

            while (it.hasNext()) {
                Integer code = it.next();
                String msg = callbackCache.get(code);
                Log.i("PlatformSdkExecutor", String.format("callbackCache : code = %s msg = %s", String.valueOf(code), msg));
                ymnCallback.onCallBack(code, msg);
            }

            // Nulling the cache stops any further caching and makes a later setListener call skip
            // the replay.
            callbackCache = null;
        }
    }

    public static void init() {
        Logger.i("PlatformSdkExecutor", "init");
        // Needs init(Activity) to have run, since activity is null until then.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YmnSdkWrapper.initialize(activity);
            }
        });
    }
}
