/*
 * Runs the native bridge's static helpers inside a Robolectric-started app and checks what each
 * one returns or starts. The areas covered are the Firebase token, network state, version and
 * locale, the device id shared with Datafun and AppLovin, store links, share, mail and clipboard
 * intents, analytics events, and the script sent back to the JS engine. setUp starts a fresh app
 * through AppHarness and tearDown finishes it, so each test works against its own activity. The
 * shadow field is how the tests read, in order, the intents each call starts.
 */
package com.renvanex.platform.jssupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renvanex.datafun.Datafun;
import com.renvanex.platform.AppActivity;
import com.renvanex.platform.AppHarness;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportTest {
    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // start returns the activity that every NativeSupport call works against, and the shadow
        // taken from it lets started intents be popped one at a time.
        activity = AppHarness.start();
        shadow = shadowOf(activity);
        // Draining this intent here means the first getNextStartedActivity in a test only sees
        // intents the test itself caused.
        shadow.getNextStartedActivity(); // the start's sign-in prompt
    }

    @After
    public void tearDown() throws Exception {
        // Ends the app started in setUp so the next test starts its own.
        AppHarness.finish();
    }

    @Test
    public void firebaseTokenIsTheIssuedOne() {
        // The token is read straight from the messaging task, and the helper must hand back that
        // same non-empty string.
        String issued = FirebaseMessaging.getInstance().getToken().getResult();
        assertFalse(issued.isEmpty());
        assertEquals(issued, NativeSupport.getFirebaseToken());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void deviceAndPackageFacts() {
        // The runner starts with an active network, and clearing the active NetworkInfo makes the
        // same helper answer false, so connectivity is read afresh on each call.
        assertTrue(NativeSupport.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(NativeSupport.isNetworkAvailable());
        // The version code comes back as a string, and the version name is returned as is.
        assertEquals("1", NativeSupport.getClientVersion());
        assertEquals("1.0.0", NativeSupport.getClientVersionName());
        // With the fr-rCA qualifier the helper joins language and country with an underscore,
        // giving fr_CA.
        assertEquals("fr_CA", NativeSupport.getLanguage());
    }

    @Test
    public void deviceIdIsDatafunsAndKept() {
        // The id must be non-empty, equal to what Datafun derives for the activity, unchanged on a
        // second call, and already set as the AppLovin user identifier, so start hands the same id
        // to both.
        String id = NativeSupport.getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(Datafun.getDeviceId(activity), id);
        assertEquals(id, NativeSupport.getDeviceId());
        assertEquals(id, AppLovinSdk.getInstance(activity).getUserIdentifier());
    }

    @Test
    public void rateOpensStoreElseWebElseNothing() throws Exception {
        // rate is the query for this app's own page and play the query goGooglePlay builds for its
        // fixed package; each opened URL only has to start with a store prefix plus one of these.
        String rate = "details?id=" + activity.getPackageName();
        String play = "details?id=com.tgeegames.idlecamp.construction";
        // With no handler for either scheme, neither call starts anything, even with an empty game
        // argument.
        NativeSupport.gotoRate();
        NativeSupport.goGooglePlay("");
        assertNull(shadow.getNextStartedActivity());
        // With only a browser for https, both helpers fall back to the web store page: gotoRate
        // opens this app and goGooglePlay with an empty argument opens the fixed package.
        handle("com.example.browser", "https");
        assertOpened("https://play.google.com/store/apps/" + rate, null);
        assertOpened("https://play.google.com/store/apps/" + play, "");
        // Once an app also handles market, the market URI is chosen over the browser, so the
        // market scheme is tried first.
        handle("com.android.vending", "market");
        assertOpened("market://" + rate, null);
        assertOpened("market://" + play, "");
    }

    /** Lets an activity of pkg open VIEW intents of the scheme. */
    private void handle(String pkg, String scheme) throws Exception {
        // Registers a component named pkg.Main with a VIEW filter in the default category for the
        // scheme, which is what implicit VIEW intents resolve against.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** Calls gotoRate (game null) or goGooglePlay and checks the page opened. */
    private void assertOpened(String prefix, String game) {
        // A null game selects gotoRate; any other value, including the empty string, goes to
        // goGooglePlay.
        if (game == null) {
            NativeSupport.gotoRate();
        } else {
            NativeSupport.goGooglePlay(game);
        }
        // getNextStartedActivity pops the oldest started intent, so an extra intent from this call
        // would be seen by the next check.
        String opened = shadow.getNextStartedActivity().getDataString();
        // The opened URL is the failure message, so a mismatch shows what was actually started.
        assertTrue(opened, opened.startsWith(prefix));
    }

    @Test
    public void shareMailAndCopy() {
        NativeSupport.shareWithSys("look");
        // Sharing starts a chooser whose inner intent carries the text.
        assertEquals("look", chosen().getStringExtra(Intent.EXTRA_TEXT));
        // toEmail takes address, subject, user id and login type; the body must hold each
        // diagnostic line followed by a newline, including this runtime's Build values.
        NativeSupport.toEmail("help@example.com", "Help", "u42", "google");
        Intent mail = chosen();
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        for (String line : new String[]{"Device id : " + NativeSupport.getDeviceId(), "User id : u42",
                "Login Type: google", "Version : 1.0.0", "OS Version : " + Build.VERSION.RELEASE,
                "Device Model : " + Build.MODEL}) {
            assertTrue(line, body.contains(line + "\n"));
        }
        // The text must be the first item of the primary clip, and a toast confirms the copy.
        NativeSupport.copyToClip("code-7");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copy success", ShadowToast.getTextOfLatestToast());
    }

    private Intent chosen() {
        Intent chooser = shadow.getNextStartedActivity();
        // Fails the test when the popped intent is not a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The target intent sits in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void eventsReachAppsFlyerAndDatafun() throws Exception {
        // events is a static list of name and params pairs, so it is cleared first to compare only
        // these four calls.
        AppsFlyerLib.events.clear();
        NativeSupport.onEvent("clickAd_no_fill", "{\"type\":\"banner\"}");
        NativeSupport.onEvent("watch_video_success", "{\"type\":\"reward\"}");
        NativeSupport.onEvent("interstitial_event", "{}");
        NativeSupport.onEvent("level_up", "{\"type\":\"x\"}");
        // onEvent fans names out. clickAd_no_fill gets a type-suffixed event and a bare one with
        // empty params before the original. watch_video_success adds ad_type_reward and an
        // af_ad_view tagged rewardVideo. interstitial_event adds an af_ad_view tagged interstitial
        // and is sent with an empty type although its JSON has none. level_up passes through with
        // its params.
        assertEquals("[clickAd_no_fill_banner={}, clickAd_no_fill={}, clickAd_no_fill={type=banner}, "
                + "ad_type_reward={}, af_ad_view={af_adrev_ad_type=rewardVideo}, watch_video_success={type=reward}, "
                + "af_ad_view={af_adrev_ad_type=interstitial}, interstitial_event={type=}, level_up={type=x}]",
                AppsFlyerLib.events.toString());

        // Only uploads after this count belong to this test, and the nanoTime tag marks its events
        // among any others.
        final int from = AppHarness.server.received().size();
        final String tag = "t" + System.nanoTime();
        for (int i = 0; i < 10; i++) {
            NativeSupport.datafunEvent("level_start", "{\"tag\":\"" + tag + "\",\"level\":" + i + "}");
        }
        // await polls until some body posted to / carries an events array with a level_start whose
        // map has this tag and a level field; any one of the ten is enough.
        AppHarness.await("the events upload", () -> {
            for (JSONObject body : AppHarness.received(from, "/")) {
                JSONArray events = body.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    JSONObject map = event.optJSONObject("map");
                    if ("level_start".equals(event.getString("eid")) && map != null
                            && tag.equals(map.optString("tag")) && map.has("level")) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    @Test
    public void callJsEscapesTheText() {
        // The input holds a single quote, a backslash, double quotes, a newline and a carriage
        // return.
        NativeSupport.callJsFunction("it's \\ \"q\"\nend\r");
        // The script is posted, so queued work runs before the last recorded script is read.
        AppHarness.idle();
        // Single quotes, backslashes, newline and carriage return are escaped for a single-quoted
        // JS string, double quotes pass unchanged, and the text is passed to window.nativeEvent.
        assertEquals("window.nativeEvent('it\\'s \\\\ \"q\"\\nend\\r')",
                Cocos2dxJavascriptJavaBridge.scripts.get(Cocos2dxJavascriptJavaBridge.scripts.size() - 1));
    }
}
