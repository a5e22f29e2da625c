/*
 * Runs the datafun analytics SDK as AppActivity starts it against AppHarness.server and checks
 * device reports, event storage and upload, remote config, device id sources and the remote upload
 * task. Each test counts the server's received requests before a start and reads only later
 * bodies, filtered by their type field and path, awaiting conditions while the main looper runs.
 * Setting YMN_DATAFUN_URL to the FAILING path or to a closed port makes posts fail, so the test
 * can see what is kept. The datafun preferences and CollectDatabase rows are read directly to
 * check stored state.
 */
package com.renvanex.datafun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.renvanex.datafun.entry.CollectDatabase;
import com.renvanex.datafun.entry.CollectInfoManager;
import com.renvanex.datafun.protocol.entity.EventInfo;
import com.renvanex.platform.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics SDK as the start Activity runs it against the server stand-in: one test a job,
 * then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DatafunTest {
    /** A path the server stand-in answers with code 1 for every datafun body. */
    private static final String FAILING = "/v2/checkfeecode";
    /**
     * The preferences key the device id is kept under, written and read directly to seed or check
     * the id.
     */
    private static final String ID_KEY = "pref.deviceid.key.bf.df";
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppHarness.finish();
    }

    @Test
    public void deviceDetailIsPostedAtEachStartUntilTheServerTakesIt() throws Exception {
        // Three starts: one whose device report the FAILING path refuses, one whose report "/"
        // accepts, and one that skips the report.
        int from = AppHarness.server.received().size();
        launch(AppHarness.server.url(FAILING));
        awaitBody("device", FAILING, from);
        AppHarness.finish();

        from = AppHarness.server.received().size();
        AppHarness.start();
        JSONObject device = awaitBody("device", "/", from);
        assertEquals("android", device.getString("osName"));
        assertFalse(device.getString("model").isEmpty());
        assertFalse(device.getString("osVer").isEmpty());
        assertTrue(device.getInt("screenWidth") > 0 && device.getInt("memoryTotal") > 0);
        assertTrue(device.getInt("cpuCoresNum") > 0);
        assertFalse(device.getString("adId").isEmpty());
        assertEquals(Datafun.getDeviceId(app), device.getString("mid"));
        // The accepted report sets device_reported in the datafun preferences, which the third
        // start reads.
        AppHarness.await("device marked reported", () -> prefs().getBoolean("device_reported", false));
        AppHarness.finish();

        from = AppHarness.server.received().size();
        AppHarness.start();
        // The skip is seen through the DatafunEntry log message, then confirmed by no device body
        // arriving since from.
        AppHarness.await("device report skipped", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DatafunEntry")) {
                if (item.msg.equals("device detail has been reported")) {
                    return true;
                }
            }
            return false;
        });
        // A null path counts device bodies at every path, not just "/".
        assertTrue(bodies("device", null, from).isEmpty());
    }

    @Test
    public void eventsAreStoredUploadedInSetsOfFiftyAndDeleted() throws Exception {
        CollectDatabase db = new CollectDatabase(app);
        // Rows dated 8 days and 1 day back: the test expects the newer one uploaded and the older
        // one never sent.
        db.insert(event("old", System.currentTimeMillis() - 8 * DAY));
        db.insert(event("recent", System.currentTimeMillis() - DAY));
        int from = AppHarness.server.received().size();
        AppHarness.start();
        // 60 events are more than one set of 50, so at least two events bodies are needed; the
        // await ends once all are uploaded and the table is empty.
        List<String> given = give("job-", 60);
        AppHarness.await("60 events uploaded and deleted",
                () -> uploaded(from, "/").containsAll(given) && rows().isEmpty());

        List<String> uploaded = uploaded(from, "/");
        assertTrue(uploaded.contains("recent"));
        assertFalse(uploaded.contains("old"));
        for (JSONObject body : bodies("events", "/", from)) {
            JSONArray events = body.getJSONArray("events");
            assertTrue(events.length() <= 50);
            assertEquals(Datafun.getDeviceId(app), body.getString("mid"));
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.getString("eid").startsWith("job-")) {
                    assertEquals("test", event.getString("ext"));
                    // Each job event keeps the ext given to onEvent and its map, whose n matches
                    // the id's suffix, e.g. job-7 carries n 7.
                    assertEquals(event.getString("eid"), "job-" + event.getJSONObject("map").getInt("n"));
                }
            }
        }
    }

    @Test
    public void remoteConfigIsStoredAndReadBackAtTheNextStart() throws Exception {
        // The enabledEvents list from stubs/host/server-data.json, which the first start is
        // expected to store comma-joined under events_enable.
        JSONArray enabled = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/server-data.json")),
                StandardCharsets.UTF_8)).getJSONArray("enabledEvents");
        List<String> served = new ArrayList<>();
        for (int i = 0; i < enabled.length(); i++) {
            served.add(enabled.getString(i));
        }
        AppHarness.start();
        AppHarness.await("config stored and device reported",
                () -> String.join(",", served).equals(prefs().getString("events_enable", null))
                        && prefs().getBoolean("device_reported", false));
        AppHarness.finish();

        // As stored from an answer without event "1", with the device not reported yet; the next
        // config request fails, so only the stored list can skip the report.
        served.remove("1");
        prefs().edit().putString("events_enable", String.join(",", served)).remove("device_reported").commit();
        int from = AppHarness.server.received().size();
        launch(AppHarness.server.url(FAILING));
        awaitBody("config", FAILING, from);
        // settle gives a late device post time to arrive, so the empty check means none was sent.
        settle();
        assertTrue(bodies("device", null, from).isEmpty());
    }

    @Test
    public void deviceIdStaysAcrossCallsAndStartsAndChannelIdComesFromTheManifest() throws Exception {
        // The channel id is read from the manifest meta-data key TD_CHANNEL_ID and sent as
        // app.channelId in the config body.
        AppHarness.meta().putString("TD_CHANNEL_ID", "channel-under-test");
        int from = AppHarness.server.received().size();
        AppHarness.start();
        String id = Datafun.getDeviceId(app);
        assertFalse(id.isEmpty());
        // Two calls in one start give the same id, and the relaunch at the end gives it again.
        assertEquals(id, Datafun.getDeviceId(app));
        AppHarness.await("config request with this id and channel", () -> {
            for (JSONObject config : bodies("config", "/", from)) {
                if (config.getString("mid").equals(id)
                        && config.getJSONObject("app").getString("channelId").equals("channel-under-test")) {
                    return true;
                }
            }
            return false;
        });
        awaitBody("device", "/", from);
        AppHarness.finish();

        AppHarness.launch();
        assertEquals(id, Datafun.getDeviceId(app));
    }

    @Test
    public void failedUploadsKeepTheRowsForALaterUpload() throws Exception {
        // Binding port 0 picks a free port, and closing the socket at once leaves a port nothing
        // listens on, so posts to it fail to connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        launch("http://127.0.0.1:" + closedPort + "/");
        List<String> given = give("kept-", 10);
        // The given events are stored as rows even though the collect URL can't be reached.
        AppHarness.await("events stored", () -> eids(rows()).containsAll(given));
        Thread.sleep(1000); // the remote task tries them 500 ms after they are stored
        // After the failed try the rows are all still there.
        assertTrue(eids(rows()).containsAll(given));
        AppHarness.finish();

        // An answer with code 1 is a failure too: the same rows go again at the next tick
        final int failing = AppHarness.server.received().size();
        launch(AppHarness.server.url(FAILING));
        // Two or more events bodies each carrying every given id show the same rows were sent
        // again after the first refusal.
        AppHarness.await("two failed uploads of the same rows", () -> {
            int tries = 0;
            for (JSONObject body : bodies("events", FAILING, failing)) {
                tries += eids(body).containsAll(given) ? 1 : 0;
            }
            return tries >= 2;
        });
        assertTrue(eids(rows()).containsAll(given));
        AppHarness.finish();

        int from = AppHarness.server.received().size();
        // A normal start with the collect URL at "/" uploads the kept rows and deletes them.
        AppHarness.start();
        AppHarness.await("kept events uploaded and deleted",
                () -> uploaded(from, "/").containsAll(given) && rows().isEmpty());
    }

    @Test
    public void emptyDatabaseStopsTheRemoteTaskAndNewEventsWakeIt() throws Exception {
        int from = AppHarness.server.received().size();
        AppHarness.start();
        // isRemoteTaskRunning is a private static field of CollectInfoManager, read by reflection;
        // it turns false once the table is empty.
        Field running = CollectInfoManager.class.getDeclaredField("isRemoteTaskRunning");
        running.setAccessible(true);
        AppHarness.await("remote task stopped", () -> !running.getBoolean(null));
        // Events given after the task stopped still reach the server, so new events start it
        // again.
        List<String> given = give("wake-", 10);
        AppHarness.await("events uploaded", () -> uploaded(from, "/").containsAll(given));
    }

    @Test
    public void deviceIdComesFromPreferencesThenFilesThenIsGenerated() throws Exception {
        // Granted so the file in external storage can serve as a source of the id.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), ".bftj/dfmid");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "file-id".getBytes(StandardCharsets.UTF_8));
        // Both sources are set: the preference wins at the first start, the file after the
        // preference is removed, and a new id appears after the file is deleted.
        prefs().edit().putString(ID_KEY, "pref-id").commit();
        AppHarness.start();
        assertEquals("pref-id", Datafun.getDeviceId(app));
        AppHarness.finish();

        prefs().edit().remove(ID_KEY).commit();
        AppHarness.launch();
        assertEquals("file-id", Datafun.getDeviceId(app));
        AppHarness.finish();

        assertTrue(file.delete());
        AppHarness.launch();
        String generated = Datafun.getDeviceId(app);
        assertFalse(generated.isEmpty());
        assertNotEquals("file-id", generated);
        // The generated id is written back under the preferences key.
        assertEquals(generated, prefs().getString(ID_KEY, null));
        settle();
    }

    /** Starts the app with the collect URL at url; the trade host stays the stand-in. */
    private static void launch(String url) {
        // Both hosts are set here because start, which also resets BillingClient, the bridge
        // scripts and AppsFlyer events, is not used.
        AppHarness.meta().putString("YMN_HOST_TRADE", AppHarness.server.url(""));
        AppHarness.meta().putString("YMN_DATAFUN_URL", url);
        AppHarness.launch();
    }

    /** Lets the start's background posts settle before checking what did not come. */
    private static void settle() throws InterruptedException {
        // 500 ms of real time for background threads, then an idle for any main-thread work they
        // posted.
        Thread.sleep(500);
        AppHarness.idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("datafun", Context.MODE_PRIVATE);
    }

    private List<EventInfo> rows() {
        return new CollectDatabase(app).selectEvents(1000);
    }

    private static EventInfo event(String eid, long time) {
        EventInfo event = new EventInfo();
        event.eid = eid;
        event.time = time;
        return event;
    }

    /** Gives n events through Datafun, each with a map {"n": index}; returns their ids. */
    private static List<String> give(String prefix, int n) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("n", i);
            Datafun.onEvent(prefix + i, "test", map);
            ids.add(prefix + i);
        }
        return ids;
    }

    private static List<String> eids(List<EventInfo> rows) {
        List<String> ids = new ArrayList<>();
        for (EventInfo row : rows) {
            ids.add(row.eid);
        }
        return ids;
    }

    private static List<String> eids(JSONObject body) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray events = body.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            ids.add(events.getJSONObject(i).getString("eid"));
        }
        return ids;
    }

    private static List<String> uploaded(int from, String path) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject body : bodies("events", path, from)) {
            ids.addAll(eids(body));
        }
        return ids;
    }

    private static List<JSONObject> bodies(String type, String path, int from) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject body : AppHarness.received(from, path)) {
            // Bodies that json() returned as null are skipped before their type is read.
            if (body != null && type.equals(body.optString("type"))) {
                found.add(body);
            }
        }
        return found;
    }

    private static JSONObject awaitBody(String type, String path, int from) throws Exception {
        AppHarness.await(type + " body at " + path, () -> !bodies(type, path, from).isEmpty());
        // Only the first matching body is returned, e.g. the device detail whose fields the first
        // test checks.
        return bodies(type, path, from).get(0);
    }
}
