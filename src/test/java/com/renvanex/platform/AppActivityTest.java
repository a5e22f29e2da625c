/*
 * Checks one app start through AppHarness: the activity loads plugins whose functions
 * UserInterfaceExecutor reports as supported, and datafun posts both a device report and a config
 * request to the server's root path.
 */
package com.renvanex.platform;

import static org.junit.Assert.assertTrue;

import com.renvanex.platform.jssupport.UserInterfaceExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @After
    public void tearDown() throws Exception {
        AppHarness.finish();
    }

    @Test
    public void startLoadsPluginsAndStartsDatafun() throws Exception {
        // Counting received requests first limits the check to bodies from this start.
        final int from = AppHarness.server.received().size();
        AppHarness.start();
        assertTrue(UserInterfaceExecutor.isSupportFunction("ymnadmob_show_reward_ad"));
        assertTrue(UserInterfaceExecutor.isSupportFunction("google_getAllProducts"));
        AppHarness.await("device report and config request", () -> {
            boolean device = false, config = false;
            for (JSONObject body : AppHarness.received(from, "/")) {
                // The flags accumulate over all bodies, since each body has one type and the two
                // may arrive in either order.
                device |= "device".equals(body.optString("type"));
                config |= "config".equals(body.optString("type"));
            }
            return device && config;
        });
    }
}
