package com.ss.android.sdk.common.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.StringUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LogServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    private StubServer server;

    @After
    public void tearDown() {
        NetworkUtils.setUrlRewriter(null);
        server.stop();
    }

    @Test
    public void eventReachesLogServerInABatchUnderTheRegisteredDevice() throws Exception {
        server = new StubServer().start();
        LogServer logs = LogServer.install(server);
        NetworkUtils.setUrlRewriter(server::rewrite);
        Context context = RuntimeEnvironment.getApplication();
        // as AbsSdk.init does
        AppLog.setClientKey("client-1");
        AppLog.initialize(context);

        AppLog.onEvent(context, "umeng", "SDK_GAME", "pay_result", 3, 0, true, null);

        JSONObject event = null;
        for (int i = 0; i < 100 && event == null; i++) {
            for (JSONObject e : logs.events()) {
                if ("SDK_GAME".equals(e.optString("tag"))) {
                    event = e;
                }
            }
            Thread.sleep(100);
        }
        assertTrue("no event arrived", event != null);
        assertEquals("pay_result", event.getString("label"));
        assertEquals(3, event.getLong("value"));
        JSONObject header = logs.batches.get(logs.batches.size() - 1).getJSONObject("header");
        assertFalse(StringUtils.isEmpty(AppLog.getDeviceId()));
        assertEquals(AppLog.getDeviceId(), header.getString("device_id"));
        assertEquals("client-1", header.getString("client_key"));
        assertEquals(AppLog.getAccessToken(), header.getString("access_token"));
        assertEquals(context.getPackageName(), header.getString("package"));
    }
}
