package com.renvanex.platform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.jalbedor.googleservices.GoogleServices;
import com.renvanex.datafun.entry.CollectInfoManager;
import com.renvanex.datafun.entry.DeviceIdSupport;
import com.renvanex.stub.StubServer;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app as a device would, against the server stand-in, and ends it between tests.
 * Tests call start() (or meta() then launch()), and finish() in @After.
 */
public class AppHarness {
    public static final StubServer server = StubServer.start();
    private static ActivityController<AppActivity> controller;

    /** The manifest's meta-data as the app reads it; changes apply to the next launch. */
    public static Bundle meta() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** Points the settings at the server stand-in and starts the activity. */
    public static AppActivity start() {
        BillingClient.reset();
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        AppsFlyerLib.events.clear();
        meta().putString("YMN_DATAFUN_URL", server.url("/"));
        meta().putString("YMN_HOST_TRADE", server.url(""));
        return launch();
    }

    /** Starts the activity with the settings as they are now. */
    public static AppActivity launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Ends the activity and the SDKs' process-wide state, as a process end would. */
    public static void finish() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        CollectInfoManager.release();
        DeviceIdSupport.release();
        for (String name : new String[]{"isLogin", "mAchievementsClient"}) {
            Field field = GoogleServices.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("isLogin") ? false : null);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until condition holds; fails after 10 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Bodies the server received since index from, on path (null: any), as JSON. */
    public static List<JSONObject> received(int from, String path) {
        List<JSONObject> bodies = new ArrayList<>();
        List<StubServer.Received> all = server.received();
        for (StubServer.Received request : all.subList(from, all.size())) {
            if (path == null || request.path.equals(path)) {
                bodies.add(request.json());
            }
        }
        return bodies;
    }
}
