/*
 * Shared setup for the pay tests: each test gets a started game activity, the StubServer that
 * TestGame.process returned and the SSPayManager singleton, while callback appends every code and
 * description it receives, in order, to codes and descs.
 */
package com.ss.android.sdk.pay;

import android.app.Activity;

import com.ss.android.game.sdk.TestGame;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** Starts the game, logged in from an earlier run, and takes its payment as GameSdkManager.init set it up. */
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
        server = TestGame.process();
        TestGame.saveSession(1, "access-token-1");
        activity = TestGame.start().get();
        manager = SSPayManager.getInstance();
    }

    /**
     * Resolves a string resource by name through TestGame.res, so expectations use the same text
     * the SDK shows.
     */
    protected String string(String name) {
        return activity.getString(TestGame.res("string", name));
    }
}
