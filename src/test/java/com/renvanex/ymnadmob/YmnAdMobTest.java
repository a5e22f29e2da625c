package com.renvanex.ymnadmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.ironsource.mediationsdk.IronSource;
import com.renvanex.platform.AppHarness;
import com.renvanex.platform.jssupport.UserInterfaceExecutor;
import com.renvanex.ymnsdk.YmnSdkWrapper;
import com.renvanex.ymnsdk.feature.YmnCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The ads plugin as the SDK loads it at start, called by name as the game calls it; results are
 * read from a callback registered like the game's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class YmnAdMobTest {
    private final List<Integer> codes = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        IronSource.offerwallAvailable = true;
        AppHarness.finish();
    }

    /** Starts the app and listens to the plugin results from then on. */
    private void start() {
        AppHarness.start();
        codes.clear();
        messages.clear();
        YmnSdkWrapper.registCallback(new YmnCallback() {
            @Override
            public void onCallBack(int code, String msg) {
                codes.add(code);
                messages.add(msg);
            }
        });
    }

    /** The codes the next calls (and the posted work they cause) report. */
    private List<Integer> call(String... functions) {
        codes.clear();
        for (String function : functions) {
            if (function == null) {
                AppHarness.idle();
            } else {
                UserInterfaceExecutor.callFunction(function, "[\"\"]");
            }
        }
        return new ArrayList<>(codes);
    }

    @Test
    public void rewardedVideoShowsRewardsAndReloads() {
        start();
        // The rewarded ad the plugin requested at start is ready.
        assertEquals(Arrays.asList(12313), call("ymnadmob_is_reward_ad_ready"));

        // Once shown, it is neither ready nor showable until it reloads, and the game's request
        // loads one (a second request while it loads starts none); when the show runs it rewards
        // (12312), closes (12310), and the request's load (12307) and the reload after closing
        // (12307) arrive.
        assertEquals(Arrays.asList(12314, 12314, 12312, 12310, 12307, 12307),
                call("ymnadmob_show_reward_ad", "ymnadmob_is_reward_ad_ready",
                        "ymnadmob_show_reward_ad", "ymnadmob_request_reward_ad",
                        "ymnadmob_request_reward_ad", null));
        assertEquals(Arrays.asList(12313), call("ymnadmob_is_reward_ad_ready"));

        Map<String, Object> revenue = null;
        for (Map.Entry<String, Map<String, Object>> event : AppsFlyerLib.events) {
            if (event.getKey().equals("bf_ad_revenue")) {
                revenue = event.getValue();
            }
        }
        assertEquals(0.0, revenue.get("af_revenue"));
        assertEquals("USD", revenue.get("af_currency"));
    }

    @Test
    public void interstitialShowsOnceUntilRequestedAgain() {
        start();
        // Facebook's interstitial is requested at start.
        assertEquals(Arrays.asList(12305), call("ymnadmob_is_interstitial_ad_ready"));
        assertEquals(Arrays.asList(12303, 12328, 12302),
                call("ymnadmob_show_interstitial_ad", null));

        // Shown, it is no longer loaded, and the plugin does not reload it by itself: ready and
        // show both answer unready until the game requests another.
        assertEquals(Arrays.asList(12306, 12306),
                call("ymnadmob_is_interstitial_ad_ready", "ymnadmob_show_interstitial_ad", null));
        assertEquals(Arrays.asList(12300, 12305),
                call("ymnadmob_request_interstitial_ad", null, "ymnadmob_is_interstitial_ad_ready"));
    }

    @Test
    public void offerwallFollowsIronSourceAndCreditsReachTheGame() throws Exception {
        IronSource.offerwallAvailable = false;
        start();
        assertEquals(Arrays.asList(12331), call("ymnfan_is_offerwall_ad_ready"));
        AppHarness.finish();

        IronSource.offerwallAvailable = true;
        start();
        assertEquals(Arrays.asList(12330), call("ymnfan_is_offerwall_ad_ready"));
        assertEquals(Arrays.asList(12332), call("ymnadmob_show_offerwall_ad", null));
        assertEquals("10", messages.get(messages.size() - 1));
    }
}
