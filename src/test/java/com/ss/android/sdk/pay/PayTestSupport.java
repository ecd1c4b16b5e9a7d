package com.ss.android.sdk.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;

/** Sets the payment up the way the SDK does (AbsSdk, GameSdkManager.initAccount) against the stand-in server. */
public abstract class PayTestSupport {
    protected Activity activity;
    protected StubServer server;
    protected SSPayManager manager;
    protected final List<Integer> codes = new ArrayList<>();
    protected final List<String> descs = new ArrayList<>();
    protected final SSPayCallback callback = (code, desc) -> {
        codes.add(code);
        descs.add(desc);
    };

    @Before
    public void setUpPay() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceFinder.init(activity);
        SSPayManager.init(activity, "game-client", "game-pay-key");
        manager = SSPayManager.getInstance();
        manager.setAppId("access-token-1");
        server = new StubServer().start();
        NetworkUtils.setUrlRewriter(server::rewrite);
    }

    @After
    public void tearDownPay() {
        server.stop();
    }

    protected String string(String name) {
        return activity.getString(ResourceFinder.getInstance().getIdentifier("string", name));
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
