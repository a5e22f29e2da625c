/*
 * Exercises the plugin SDK through the executor entry points the script uses. Results produced
 * before a listener is named are held and then replayed, function names are dispatched to
 * annotated plugin methods, login is offered to plugins, and payment events reach the Datafun
 * server. A Probe plugin, added through the YMN_PLUGINS metadata before start, exposes the
 * dispatch rules directly. Results are read either as scripts the bridge recorded or through a
 * YmnCallback that appends code-and-message strings.
 */
package com.renvanex.ymnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvanex.platform.AppHarness;
import com.renvanex.platform.jssupport.PlatformSdkExecutor;
import com.renvanex.platform.jssupport.UserInterfaceExecutor;
import com.renvanex.ymnsdk.feature.YmnCallback;
import com.renvanex.ymnsdk.feature.YmnPluginWrapper;
import com.renvanex.ymnsdk.feature.protocol.YFunction;
import com.renvanex.ymnsdk.feature.protocol.YPlugin;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin SDK as the game's script reaches it through the executors after the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class YmnSdkTest {
    private final List<String> results = new ArrayList<>();
    /**
     * Each result becomes "code msg", so tests can compare whole strings or match on the code
     * prefix.
     */
    private final YmnCallback recorder = (code, msg) -> results.add(code + " " + msg);

    /** A test-only plugin for the dispatch rules. */
    @YPlugin(entrance = YPlugin.Entrance.ACTIVITY, strategy = YPlugin.Policy.FORCE)
    public static class Probe extends YmnPluginWrapper {
        /**
         * Static because the SDK creates the plugin instance itself; it holds the last argument a
         * probe function received.
         */
        static Object arg;

        @YFunction(name = "probe_text")
        public void text(String text) {
            arg = text;
        }

        /**
         * A private method is still reached by its annotated name, and a LinkedHashMap parameter
         * makes the SDK parse the argument as a JSON object.
         */
        @YFunction(name = "probe_map")
        private void map(LinkedHashMap<String, Object> map) {
            arg = map;
        }

        /**
         * Declaring a function named login is what makes this plugin offer login, and it reports
         * code 1 at once.
         */
        @YFunction(name = "login")
        public void login() {
            sendResult(1, "login");
        }

        public String getPluginId() {
            return "0";
        }

        public String getPluginName() {
            return "probe";
        }

        public int getPluginVersion() {
            return 1;
        }

        public String getSdkVersion() {
            return "1";
        }
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.finish();
    }

    /**
     * The prefix includes the trailing comma, so "window.onNative(205," does not also count a code
     * such as 2050.
     */
    private static int scripts(String prefix) {
        int n = 0;
        for (String script : Cocos2dxJavascriptJavaBridge.scripts) {
            n += script.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private static void startWithProbe() {
        // The metadata must be in place before start loads the plugins; arg is cleared afterwards
        // so only the test's own calls show.
        AppHarness.meta().putString("YMN_PLUGINS", Probe.class.getName());
        AppHarness.start();
        Probe.arg = null;
    }

    @Test
    public void initKeepsEarlyResultsOnePerCode() {
        AppHarness.start();
        // Before a listener is named, results are not sent to script, so two banner checks leave
        // the bridge empty.
        UserInterfaceExecutor.callFunction("ymnadmob_is_banner_ad_ready");
        UserInterfaceExecutor.callFunction("ymnadmob_is_banner_ad_ready");
        AppHarness.idle();
        assertEquals(0, Cocos2dxJavascriptJavaBridge.scripts.size());

        // Naming the listener replays held results one per code: the two 12327 banner answers
        // appear once, next to 205, 12300 and 12307 from start.
        PlatformSdkExecutor.setListener("onNative");
        AppHarness.idle();
        for (String code : new String[]{"205", "12300", "12307", "12327"}) {
            assertEquals(code, 1, scripts("window.onNative(" + code + ","));
        }
    }

    @Test
    public void setListenerReplaysOnceThenSendsEachResultToScript() {
        AppHarness.start();
        PlatformSdkExecutor.setListener("onNative");
        AppHarness.idle();
        // Everything recorded so far is the replay; later scripts are counted from here.
        int replayed = Cocos2dxJavascriptJavaBridge.scripts.size();
        assertEquals(1, scripts("window.onNative(205,"));

        // A second setListener with the same name replays nothing more.
        PlatformSdkExecutor.setListener("onNative");
        AppHarness.idle();
        assertEquals(replayed, Cocos2dxJavascriptJavaBridge.scripts.size());

        // After the replay each result goes out directly: a plain message is quoted as a JS
        // string, while a JSON message is passed raw as an object literal.
        UserInterfaceExecutor.callFunction("ymnfan_is_offerwall_ad_ready");
        YmnSdkWrapper.sendResult(7, "{\"a\":1}");
        AppHarness.idle();
        List<String> later = Cocos2dxJavascriptJavaBridge.scripts.subList(replayed,
                Cocos2dxJavascriptJavaBridge.scripts.size());
        assertEquals(List.of("window.onNative(12330,\"Ironsource offerwall ready\")",
                "window.onNative(7,{\"a\":1})"), later);
    }

    @Test
    public void callFunctionReachesPluginsByName() {
        AppHarness.start();
        // Names from different plugins are all known to the executor, and an unregistered name is
        // not.
        assertTrue(UserInterfaceExecutor.isSupportFunction("ymnadmob_show_reward_ad"));
        assertTrue(UserInterfaceExecutor.isSupportFunction("google_getAllProducts"));
        assertFalse(UserInterfaceExecutor.isSupportFunction("nope"));
        YmnSdkWrapper.registCallback(recorder);

        UserInterfaceExecutor.callFunction("ymnadmob_is_banner_ad_ready");
        // Arguments come as a JSON array string; the one-argument form calls functions that take
        // none.
        UserInterfaceExecutor.callFunction("ymnadmob_request_interstitial_ad", "[\"placement\"]");
        // Unknown names and an argument that is not JSON report nothing, so only the banner answer
        // and the interstitial load arrive.
        UserInterfaceExecutor.callFunction("nope");
        UserInterfaceExecutor.callFunction("nope", "[\"x\"]");
        UserInterfaceExecutor.callFunction("ymnadmob_is_banner_ad_ready", "not json");
        AppHarness.idle();
        assertEquals(2, results.size());
        assertTrue(results.get(0).startsWith("12327 "));
        assertEquals("12300 onAdLoaded", results.get(1));
    }

    @Test
    public void loginWithThisAppsPluginsLogsNoneOffersIt() {
        AppHarness.start();
        YmnSdkWrapper.registCallback(recorder);
        // With only this app's plugins none offers login: no result comes back, only a log line
        // under the YmnSdkWrapper tag.
        UserInterfaceExecutor.login();
        AppHarness.idle();
        assertTrue(results.isEmpty());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YmnSdkWrapper")) {
            logged |= item.msg.contains("no plugin offers login");
        }
        assertTrue(logged);
    }

    @Test
    public void payEventsReachDatafunUploads() throws Exception {
        // The count is taken before start, so uploads caused by start itself are included.
        final int from = AppHarness.server.received().size();
        AppHarness.start();
        // The array's single element is a string that is itself the skuArr JSON, hence the double
        // escaping.
        String call = "[\"{\\\"skuArr\\\":[\\\"com.renvanex.gems_60\\\"]}\"]";
        // Ten calls, each followed by idle; the check needs just one 21180 and one 21190 to
        // arrive.
        for (int i = 0; i < 10; i++) {
            UserInterfaceExecutor.callFunction("google_getAllProducts", call);
            AppHarness.idle();
        }
        AppHarness.await("pay events 21180 and 21190 uploaded", () -> {
            boolean start = false, done = false;
            for (JSONObject body : AppHarness.received(from, "/")) {
                JSONArray events = body.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    JSONObject map = event.optJSONObject("map");
                    // Only events from plugin 30016 with code 0 and a trace field count; 21180
                    // must carry the request data unchanged and 21190 must mention the product.
                    if (map == null || !"30016".equals(map.optString("plugin_id"))
                            || map.optInt("code", -1) != 0 || !map.has("trace")) {
                        continue;
                    }
                    start |= event.getString("eid").equals("21180")
                            && map.getString("data").equals("{\"skuArr\":[\"com.renvanex.gems_60\"]}");
                    done |= event.getString("eid").equals("21190")
                            && map.getString("data").contains("com.renvanex.gems_60");
                }
            }
            return start && done;
        });
    }

    @Test
    public void functionArgumentsFollowTheMethodsParameter() {
        startWithProbe();
        String json = "[\"{\\\"k\\\":1}\"]";
        // probe_text takes a String, so the array element arrives as the raw JSON text.
        UserInterfaceExecutor.callFunction("probe_text", json);
        assertEquals("{\"k\":1}", Probe.arg);

        // probe_map takes a LinkedHashMap, so the same text is parsed and the number 1 becomes
        // 1.0.
        UserInterfaceExecutor.callFunction("probe_map", json);
        assertTrue(Probe.arg instanceof LinkedHashMap);
        assertEquals(1.0, ((Map<?, ?>) Probe.arg).get("k"));

        Probe.arg = null;
        // Text that is not an object does not reach the map method, and the Java method name text
        // is not registered, so arg stays null.
        UserInterfaceExecutor.callFunction("probe_map", "[\"not an object\"]");
        UserInterfaceExecutor.callFunction("text", json);
        assertFalse(UserInterfaceExecutor.isSupportFunction("text"));
        assertNull(Probe.arg);
    }

    @Test
    public void loginReachesOfferingPluginUntilCallbackRemoved() {
        startWithProbe();
        YmnSdkWrapper.registCallback(recorder);
        // The result is recorded without idling because login reaches Probe synchronously.
        UserInterfaceExecutor.login();
        assertEquals(List.of("1 login"), results);

        YmnSdkWrapper.removeCallback(recorder);
        UserInterfaceExecutor.login();
        // After removal the recorder gets nothing, so the list still holds only the first login.
        assertEquals(1, results.size());
    }
}
