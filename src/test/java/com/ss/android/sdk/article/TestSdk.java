package com.ss.android.sdk.article;

import android.content.Context;
import android.os.Looper;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.sdk.SdkType;
import com.ss.android.sdk.article.base.AbsSdk;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.PortalServer;
import stubs.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the SDK core the way its parts do, against the stand-in server. */
final class TestSdk {
    private static StubServer server;

    static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = PortalServer.install(new StubServer()).start();
        }
        NetworkUtils.setUrlRewriter(server::rewrite);
        return server;
    }

    static AbsSdk start(Context context) throws Exception {
        server();
        return new AbsSdk(context, "test_key", "test_secret", SdkType.NEWS) {
        };
    }

    /** A resource id by type and name, as the SDK looks them up (R is compiled with the game's part). */
    static int res(String type, String name) {
        return ResourceFinder.getInstance().getIdentifier(type, name);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
