package com.ss.android.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.login.sdk.LoginSdkBase;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.pay.SSPayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AccountServer;
import stubs.LogServer;
import stubs.StubServer;

/** The game's start, in a process of its own: nothing is set up before the game's onCreate. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void initStartsTheWholeSdkAndRestoresTheSession() throws Exception {
        try {
            GameSdkManager.getInstance4();
            fail("getInstance4 before init");
        } catch (IllegalArgumentException expected) {
            assertEquals("GameSdk not init", expected.getMessage());
        }
        StubServer server = new StubServer().start();
        AccountServer accounts = AccountServer.install(server);
        LogServer logs = LogServer.install(server);
        NetworkUtils.setUrlRewriter(server::rewrite);
        Application app = RuntimeEnvironment.getApplication();
        AccountServer.Account account = accounts.addAccount("13800000002", "secret2");
        accounts.tokens.put("token-2", account);
        app.getSharedPreferences("com.ss.spipe_setting", 0).edit().putBoolean("is_login", true)
                .putLong("user_id", account.userId).putString("access_token", "token-2").commit();

        ActivityController<GameSdkTest.Game> game = Robolectric.buildActivity(GameSdkTest.Game.class).setup();
        GameSdkManager sdk = GameSdkManager.getInstance4();
        assertSame(sdk, LoginSdkBase.getInstance());
        assertTrue(SdkAppData.getInstance() instanceof GameAppData);
        assertEquals(app.getString(app.getResources().getIdentifier("news_sdk_name", "string", app.getPackageName())),
                sdk.getAppName());
        assertTrue(sdk.isLoggedIn());
        assertEquals("token-2", SSPayManager.getInstance().getAppId());
        assertTrue(sdk.isAppInForeground(app));
        // the game's onResume reached AppLog: the session start goes out to the log server
        long end = System.currentTimeMillis() + 30000;
        while (logs.batches.stream().noneMatch(b -> b.has("launch"))) {
            assertTrue("no launch", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        game.pause().stop();
        assertFalse(sdk.isAppInForeground(app));
        server.stop();
    }
}
