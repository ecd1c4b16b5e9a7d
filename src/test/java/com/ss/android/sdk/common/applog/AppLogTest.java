/*
 * Checks that AppLog events, crash reports and session starts reach LogServer, which is installed
 * on a fresh StubServer for each test. setUp points NetworkUtils' URL rewriter at that server
 * before AppLog.initialize runs, so requests made during start-up are already redirected. tearDown
 * clears the rewriter before stopping the server. Sending happens later than the call that
 * triggers it, so each test polls the collected batches through awaitBatch rather than asserting
 * straight away.
 */
package com.ss.android.sdk.common.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.StringUtils;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LogServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private LogServer logs;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        logs = LogServer.install(server);
        // The rewriter is in place before AppLog.initialize, so any request made during
        // initialization already goes to the StubServer.
        NetworkUtils.setUrlRewriter(server::rewrite);
        // as AbsSdk.init does
        AppLog.setClientKey("client-1");
        AppLog.initialize(context);
    }

    @After
    public void tearDown() {
        // The rewriter is static, so it is cleared first; otherwise a later test would inherit one
        // that points at a server that has stopped.
        NetworkUtils.setUrlRewriter(null);
        server.stop();
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds in all), and returns the first
     * collected batch the predicate accepts. Batches that arrived earlier count too, so a
     * predicate must be narrow enough not to match an older batch.
     */
    private JSONObject awaitBatch(Predicate<JSONObject> wanted) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (JSONObject batch : logs.batches) {
                if (wanted.test(batch)) {
                    return batch;
                }
            }
            Thread.sleep(100);
        }
        // The message lists every batch received, to show what did arrive instead.
        throw new AssertionError("no such batch arrived: " + logs.batches);
    }

    @Test
    public void eventReachesLogServerInABatchUnderTheRegisteredDevice() throws Exception {
        AppLog.onEvent(context, "umeng", "SDK_GAME", "pay_result", 3, 0, true, null);

        JSONObject batch = awaitBatch(b -> b.toString().contains("SDK_GAME"));
        // The last event LogServer has parsed is taken as the one just sent.
        JSONObject event = logs.events().get(logs.events().size() - 1);
        assertEquals("pay_result", event.getString("label"));
        assertEquals(3, event.getLong("value"));
        JSONObject header = batch.getJSONObject("header");
        // This is checked to be non-empty first, so the equality below can't pass with both sides
        // empty.
        assertFalse(StringUtils.isEmpty(AppLog.getDeviceId()));
        assertEquals(AppLog.getDeviceId(), header.getString("device_id"));
        assertEquals("client-1", header.getString("client_key"));
        assertEquals(AppLog.getAccessToken(), header.getString("access_token"));
        assertEquals(context.getPackageName(), header.getString("package"));
    }

    @Test
    public void crashesAndSessionStartsGoOutWithTheNextRound() throws Exception {
        // The handler is called directly with the current thread. The test carries on afterwards,
        // so here the handler only records the crash.
        AppLog.getInstance(context).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // get() returns the activity without running its lifecycle, so the resume reported to
        // AppLog below is the only one.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AppLog.onActivityResumed(activity);

        // Crash reports are found by a path field containing app_log_exception, not among the
        // event batches.
        JSONObject crash = awaitBatch(b -> b.optString("path").contains("app_log_exception"));
        assertTrue(crash.getJSONArray("data").getJSONObject(0).getString("stack").contains("boom"));
        // The first launch entry carries the session id that an event sent afterwards must share.
        JSONObject launch = awaitBatch(b -> b.has("launch")).getJSONArray("launch").getJSONObject(0);
        AppLog.onEvent(context, "umeng", "SDK_GAME", "in_session", 0, 0, true, null);
        awaitBatch(b -> b.toString().contains("in_session"));
        JSONObject event = logs.events().get(logs.events().size() - 1);
        assertEquals(launch.getString("session_id"), event.getString("session_id"));
    }
}
