/*
 * Starts the analytics SDK and the other services when the activity is created. It forwards
 * resume, pause, destroy and activity-result events to the plugin wrapper and to Google services.
 */
package com.renvanex.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalbedor.googleservices.GoogleServices;
import com.renvanex.datafun.Datafun;
import com.renvanex.platform.jssupport.NativeSupport;
import com.renvanex.platform.jssupport.PlatformSdkExecutor;
import com.renvanex.ymnsdk.YmnSdkWrapper;

/**
 * The game's activity: starts the SDKs the game's script calls and hands them its lifecycle.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is passed instead of the activity, and it lives as long as the
        // process.
        Datafun.init(getApplicationContext());
        NativeSupport.init(this);
        PlatformSdkExecutor.init(this);
        GoogleServices.init(this);
        // Silent sign-in is requested after GoogleServices.init has received the activity.
        GoogleServices.signInSilently();
    }

    @Override
    protected void onResume() {
        super.onResume();
        YmnSdkWrapper.onResume();
        GoogleServices.onResume();
    }

    @Override
    protected void onPause() {
        YmnSdkWrapper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // YmnSdkWrapper.onDestroy also drops the plugins, the callbacks and the stored activity,
        // so its manifest reads return null until initialize runs again.
        YmnSdkWrapper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GoogleServices.onActivityResult(requestCode, resultCode, data);
    }
}
