package com.ss.android.sdk.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.sdk.SdkType;
import com.ss.android.sdk.article.base.AbsSdk;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.LogServer;
import stubs.PortalServer;
import stubs.StubServer;

/** Starts the SDK and its payment the way GameSdkManager does (AbsSdk, then initAccount), against the stand-in server. */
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
        server = PortalServer.install(new StubServer()).start();
        LogServer.install(server);
        NetworkUtils.setUrlRewriter(server::rewrite);
        new AbsSdk(activity, "game-client", "game-secret", SdkType.NEWS) {
        };
        SSPayManager.init(activity, "game-client", "game-pay-key");
        manager = SSPayManager.getInstance();
        manager.setAppId("access-token-1");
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
