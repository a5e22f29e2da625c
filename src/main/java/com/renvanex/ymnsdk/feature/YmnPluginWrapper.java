package com.renvanex.ymnsdk.feature;

import android.app.Activity;
import android.content.Context;

import com.renvanex.ymnsdk.YmnSdkWrapper;
import com.renvanex.ymnsdk.util.Logger;

/**
 * Base of every plugin YmnSdkWrapper loads. It holds what the plugin was started with and sends
 * its results to the game's callbacks.
 */
public abstract class YmnPluginWrapper {
    private Context context;
    private Activity activity;
    private boolean inited;
    private boolean initing;

    public void onInit(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        initing = true;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract String getPluginId();

    public abstract String getPluginName();

    public abstract int getPluginVersion();

    public abstract String getSdkVersion();

    public void sendResult(int code, String msg) {
        Logger.i(getPluginName(), "sendResult " + code + " " + msg);
        YmnSdkWrapper.sendResult(code, msg);
    }

    public void setInited(boolean inited) {
        this.inited = inited;
    }

    public void setIniting(boolean initing) {
        this.initing = initing;
    }

    /**
     * Runs on the UI thread when the plugin was started with an activity, else at once.
     */
    public void tryRunOnUiThreadOrJustRun(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * A plugin property, from the manifest's meta-data of that name; null when absent.
     */
    public String getPropertie(String key) {
        return YmnSdkWrapper.getMetaData(key);
    }
}
