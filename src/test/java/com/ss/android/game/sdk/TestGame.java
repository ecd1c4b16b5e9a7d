package com.ss.android.game.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.game.sdk.ssview.FloatButtonManager;
import com.ss.android.login.sdk.session.SessionManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;
import stubs.LogServer;
import stubs.PortalServer;
import stubs.StubServer;

/**
 * The game the tests play: its activity sets the SDK up in onCreate, as a game does, and forwards its
 * lifecycle and results. process() starts a fresh "process" (the SDK's singletons cleared) against a
 * stand-in server with the routes GameSdkManager.init reaches (AppLog, the settings) and the game's own,
 * which the ball asks after a login.
 */
public class TestGame extends Activity {
    /**
     * Kept static so the next process() can stop the previous server.
     */
    public static StubServer server;
    public static LogServer logs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init runs on every onCreate. restart() clears the singletons so that it runs in full
        // again.
        GameSdkManager.init(getApplicationContext(), "game-client", "game-secret", "game-pay-key");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SDK tracks the foreground and AppLog through these lifecycle calls.
        GameSdkManager.getInstance4().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameSdkManager.getInstance4().onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded, whatever its request code (the tests use 1, 2, 6 and 8).
        GameSdkManager.getInstance4().handleActivityResult(requestCode, resultCode, data);
    }

    /** A fresh process and stand-in server (the one before it stopped); the game is not started yet. */
    public static StubServer process() throws Exception {
        // The singletons are cleared and the recorder stopped before the old server goes.
        restart();
        if (server != null) {
            server.stop();
        }
        server = GameServer.install(PortalServer.install(new StubServer())).start();
        logs = LogServer.install(server);
        // The SDK's hosts are rewritten to the fresh server, so no request leaves the test.
        NetworkUtils.setUrlRewriter(server::rewrite);
        return server;
    }

    /** Clears the SDK's process singletons, so the next start of the game runs init again. */
    public static void restart() throws Exception {
        set(GameSdkManager.class, null, "instance", null);
        set(SessionManager.class, null, "instance", null);
        // The ball's statics are cleared, so no window, callback or context carries over from a
        // previous test.
        for (String name : new String[]{"instance", "floatWindow", "logoutCallback", "appContext"}) {
            set(FloatButtonManager.class, null, name, null);
        }
        Field recorder = GamePlayTimeRecorder.class.getDeclaredField("instance");
        recorder.setAccessible(true);
        // A running recorder is stopped, so its ticks do not write periods into the next test.
        if (recorder.get(null) != null) {
            ((GamePlayTimeRecorder) recorder.get(null)).stopRecord();
        }
    }

    /** The game's activity, created, started and resumed. */
    public static ActivityController<TestGame> start() {
        // setup() creates, starts and resumes the activity, so init and onResume have both run.
        return Robolectric.buildActivity(TestGame.class).setup();
    }

    /** A login saved by an earlier run, which init restores. */
    public static void saveSession(long userId, String token) {
        // commit() writes synchronously, so the next init reads the session.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ss.spipe_setting", 0).edit()
                .putBoolean("is_login", true).putLong("user_id", userId).putString("access_token", token).commit();
    }

    /** Sets a field (a static one when target is null) that a test can't reach otherwise. */
    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A resource id by type and name, as the SDK looks them up. */
    public static int res(String type, String name) {
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 for a name it cannot find.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** Runs the main looper until the condition holds; background work posts its results there. */
    public static void await(BooleanSupplier done) {
        // The limit is 30 s of real time. Each round runs the posted tasks, then gives background
        // threads 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
