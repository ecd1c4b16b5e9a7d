/*
 * Checks what a game's first start sets up when nothing ran before its onCreate: getInstance4
 * fails before init, then starting the game's activity runs init, which registers the same object
 * as the login SDK, installs GameAppData, restores a saved session into login and pay, and reports
 * a launch to the log server. Backgrounding the game then turns isAppInForeground false.
 */
package com.ss.android.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ss.android.login.sdk.LoginSdkBase;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.pay.SSPayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AccountServer;

/** The game's start, in a process of its own: nothing is set up before the game's onCreate. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void initStartsTheWholeSdkAndRestoresTheSession() throws Exception {
        // Before init, getInstance4 throws IllegalArgumentException with this exact message.
        try {
            GameSdkManager.getInstance4();
            fail("getInstance4 before init");
        } catch (IllegalArgumentException expected) {
            assertEquals("GameSdk not init", expected.getMessage());
        }
        // The process is cleared and the server routes set only after that check.
        AccountServer accounts = AccountServer.install(TestGame.process());
        Application app = RuntimeEnvironment.getApplication();
        AccountServer.Account account = accounts.addAccount("13800000002", "secret2");
        accounts.tokens.put("token-2", account);
        TestGame.saveSession(account.userId, "token-2");

        // Starting the activity runs init in onCreate and onResume, restoring the session saved
        // above.
        ActivityController<TestGame> game = TestGame.start();
        GameSdkManager sdk = GameSdkManager.getInstance4();
        assertSame(sdk, LoginSdkBase.getInstance());
        assertTrue(SdkAppData.getInstance() instanceof GameAppData);
        assertEquals(app.getString(TestGame.res("string", "news_sdk_name")), sdk.getAppName());
        assertTrue(sdk.isLoggedIn());
        assertEquals("token-2", SSPayManager.getInstance().getAccessToken());
        assertTrue(sdk.isAppInForeground(app));
        // the game's onResume reached AppLog: the session start goes out to the log server
        long end = System.currentTimeMillis() + 30000;
        while (TestGame.logs.batches.stream().noneMatch(b -> b.has("launch"))) {
            assertTrue("no launch", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        game.pause().stop();
        assertFalse(sdk.isAppInForeground(app));
    }
}
