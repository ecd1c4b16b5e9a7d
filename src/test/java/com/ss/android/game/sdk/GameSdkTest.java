/*
 * Drives GameSdkManager the way a game does, checking what login, the floating ball, the play-time
 * recorder, pay and the in-game browser leave behind in windows, preferences, started intents,
 * dialogs and callbacks. setUp gives each test a fresh process through TestGame.process, with
 * account and pay routes installed, the SIM reported absent and the game's news flag off.
 * startGame then builds the activity, whose onCreate runs init, so getInstance4 is only reached
 * after that. signIn, floatingViews, ball, touch and poll advance the main looper so that work the
 * SDK posts runs before the assertions read its effects.
 */
package com.ss.android.game.sdk;

import static com.ss.android.game.sdk.TestGame.await;
import static com.ss.android.game.sdk.TestGame.res;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.android.game.sdk.ssview.FloatButtonManager;
import com.ss.android.game.sdk.ssview.GameBrowserActivity;
import com.ss.android.login.sdk.LoginAppData;
import com.ss.android.login.sdk.LogoutCallback;
import com.ss.android.login.sdk.StatusCallback;
import com.ss.android.login.sdk.activity.MobileActivity;
import com.ss.android.login.sdk.session.SessionManager;
import com.ss.android.sdk.article.base.image.BrowserFragment;
import com.ss.android.sdk.pay.PayMethodDialog;
import com.ss.android.sdk.pay.PayRequestData;
import com.ss.android.sdk.pay.SSPayManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.AccountServer;
import stubs.GameServer;
import stubs.PayServer;
import stubs.StubServer;

/**
 * The game's jobs through GameSdkManager, as a game calls it: each test starts a fresh "process"
 * (the SDK's singletons cleared), and the game's activity calls GameSdkManager.init in onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {

    /**
     * Collects both callbacks the SDK reports through: a login's uid and a logout's outcome.
     * loggedOut stays null until a logout reports, which is why tests await it being non-null.
     * onException keeps nothing here, so a failed login shows only as uid staying 0 and an await
     * timing out.
     */
    static class Result implements StatusCallback, LogoutCallback {
        long uid;
        Boolean loggedOut;

        public void onSuccess(String token, long uid) {
            this.uid = uid;
        }

        public void onException(Exception e) {
        }

        public void onSuccess(boolean success) {
            loggedOut = success;
        }
    }

    private AccountServer accounts;
    private Application app;
    private ActivityController<TestGame> controller;
    private TestGame game;
    /**
     * One Result object is passed as both the status and the logout callback; JUnit builds a new
     * test instance per test, so it starts empty each time.
     */
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        StubServer server = TestGame.process();
        accounts = AccountServer.install(server);
        PayServer.install(server, "game-pay-key");
        app = RuntimeEnvironment.getApplication();
        // With the SIM absent, the login screen opens on the mobile and password form that signIn
        // fills in.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // News is off by default; the badge tests switch it on before logging in, because the ball
        // asks the game server about it once a login completes.
        GameServer.markNews(app.getPackageName(), false);
    }

    private GameSdkManager startGame() {
        controller = TestGame.start();
        game = controller.get();
        // getInstance4 succeeds only after init has run in the activity's onCreate; before that it
        // throws, as GameStartTest checks.
        return GameSdkManager.getInstance4();
    }

    /** The player signs in on the SDK's login screen; the game gets the result back. */
    private void signIn(int requestCode, String mobile, String password) {
        // The SDK's start of the login screen may come only after posted work runs, so the main
        // looper is idled until a started-for-result intent is pending.
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // The request code given to login, or the one pay uses (2), must come back on the started
        // intent.
        assertEquals(requestCode, started.requestCode);
        // Builds the real login activity from that intent, taken through create, start and resume.
        MobileActivity login = Robolectric.buildActivity(MobileActivity.class, started.intent).setup().get();
        ((EditText) login.findViewById(res("id", "mobile_input"))).setText(mobile);
        ((EditText) login.findViewById(res("id", "password_input"))).setText(password);
        login.findViewById(res("id", "login_btn")).performClick();
        // The activity finishing is what marks that its result code and result intent are set.
        await(login::isFinishing);
        // Delivers the result as the system would, reaching GameSdkManager.handleActivityResult
        // through TestGame.onActivityResult.
        shadowOf(game).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    private List<View> floatingViews() {
        // Copies the shadow window manager's list so the filter below leaves it untouched; only a
        // window containing a float_closed view counts as the ball.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews());
        views.removeIf(v -> v.findViewById(res("id", "float_closed")) == null);
        return views;
    }

    private View ball(String name) {
        List<View> views = floatingViews();
        // Asserts exactly one ball window, so after a hide or logout tests use floatingViews
        // instead of this helper.
        assertEquals(1, views.size());
        return views.get(0).findViewById(res("id", name));
    }

    /** A finger press and release on a view, moving once or more after the long-press time when dragging. */
    private static void touch(View view, int... moves) throws Exception {
        // Every event carries the same down and event time t, so the delay before a drag comes
        // from the real 510 ms sleep, not from event timestamps.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        if (moves.length > 0) {
            Thread.sleep(510);
        }
        // Moves change only x and keep y at 400; the drag test goes 400, 700, 760, and the release
        // is always reported at 400, 400.
        for (int x : moves) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 400, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 400, 400, 0));
        // One second of main-looper time lets the work the touch posted run before the caller
        // checks visibility or layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Creates an account, logs in through the login screen with request code 1, and waits for both
     * a uid in the callback and exactly one ball window, so each ball test starts from a logged-in
     * game.
     */
    private GameSdkManager loggedInWithBall() {
        accounts.addAccount("13800000001", "secret1");
        GameSdkManager sdk = startGame();
        sdk.login(game, 1, result, result, false);
        signIn(1, "13800000001", "secret1");
        await(() -> result.uid > 0);
        await(() -> floatingViews().size() == 1);
        return sdk;
    }

    /** A login an earlier run saved, which the account server still knows. */
    private void savedSession(String mobile, String token) {
        // Puts the account and its token on the account server and writes the same token to the
        // saved login preferences, so init restores a session that the server's user check
        // accepts.
        AccountServer.Account account = accounts.addAccount(mobile, "secret");
        accounts.tokens.put(token, account);
        TestGame.saveSession(account.userId, token);
    }

    @Test
    public void theRecorderKeepsForegroundAndBackgroundPeriods() throws Exception {
        startGame();
        // Calling startRecord while the recorder already runs must keep that recorder, so only one
        // period is stored below.
        GamePlayTimeRecorder.startRecord(game); // a second start keeps the running recorder
        assertTrue(GameAppData.getInstance().isRecorderEnabled());
        // The recorder stores its periods as a JSON array under periods in the game_period
        // preferences; this waits until the newest is a foreground one.
        JSONArray periods = awaitPeriod(false);
        assertEquals(1, periods.length());

        // Pausing and stopping the game puts it in the background; afterwards the newest period
        // must be a background one while the first stays foreground.
        controller.pause().stop();
        periods = awaitPeriod(true);
        assertFalse(periods.getJSONObject(0).getBoolean("background"));
    }

    /** Lets the recorder's 15 s ticks pass until its last period is in the given state. */
    private JSONArray awaitPeriod(boolean background) throws Exception {
        // Up to 300 rounds, each with one looper second and 50 ms of real time, reread the stored
        // array and test only its last element, giving the 15 s tick many chances to write.
        for (int i = 0; i < 300; i++) {
            JSONArray periods = new JSONArray(app.getSharedPreferences("game_period", 0).getString("periods", "[]"));
            if (periods.length() > 0 && periods.getJSONObject(periods.length() - 1).getBoolean("background") == background) {
                return periods;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        throw new AssertionError("no period");
    }

    @Test
    public void loginShowsTheBallWithTheWelfareBadgeAndATapExpandsIt() throws Exception {
        // The flag must be on before the login, since the ball asks about news once the login
        // completes.
        GameServer.markNews(app.getPackageName(), true);
        loggedInWithBall();
        // The badge shows only once the game server's answer arrives, so it is awaited rather than
        // asserted at once.
        await(() -> ball("float_closed_news_left").getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ball("gift_home_news").getVisibility());

        // A tap with no moves opens the menu, hiding the closed ball and showing the opened panel;
        // tapping game_home_rl folds it back.
        touch(ball("float_closed"));
        assertEquals(View.GONE, ball("float_closed").getVisibility());
        assertEquals(View.VISIBLE, ball("float_opened").getVisibility());
        touch(ball("game_home_rl"));
        assertEquals(View.VISIBLE, ball("float_closed").getVisibility());
        assertEquals(View.GONE, ball("float_opened").getVisibility());
    }

    @Test
    public void theBallDragsAndSnapsToTheEdgeWhereItIsSaved() throws Exception {
        loggedInWithBall();
        // Holds past the long-press time, drags right to x 760, then releases; the ball's window
        // ends at x 0 and y 170, and that y is saved as float_point_y.
        touch(ball("float_closed"), 700, 760);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingViews().get(0).getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(170, params.y);
        // The default of -1 tells an unsaved position apart from a saved one.
        assertEquals(170, app.getSharedPreferences("float_point", 0).getInt("float_point_y", -1));
        assertEquals(View.VISIBLE, ball("float_closed").getVisibility());
    }

    @Test
    public void theGiftItemOpensTheWelfarePageAndClearsTheBadge() throws Exception {
        GameServer.markNews(app.getPackageName(), true);
        loggedInWithBall();
        await(() -> ball("gift_home_news").getVisibility() == View.VISIBLE);
        // The menu has to be opened first, because the gift item lives in the opened panel.
        touch(ball("float_closed"));
        touch(ball("gift_home_rl"));
        assertEquals(View.GONE, ball("gift_home_news").getVisibility());
        // The welfare page opens in GameBrowserActivity, its URL followed by the query parameters
        // the SDK adds.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GameBrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getDataString().startsWith("http://portal.example/game/game_welfare/?"));
    }

    @Test
    public void theTabItemLogsOutAndTheBallGoes() throws Exception {
        GameSdkManager sdk = loggedInWithBall();
        touch(ball("float_closed"));
        // The tab item logs out: the logout callback given at login reports true, the session ends
        // and the ball window is removed.
        touch(ball("tab_home_rl"));
        await(() -> result.loggedOut != null);
        assertTrue(result.loggedOut);
        assertFalse(sdk.isLoggedIn());
        assertTrue(floatingViews().isEmpty());
    }

    @Test
    public void theHideItemRemovesTheBallUntilTheNextLogin() throws Exception {
        GameSdkManager sdk = loggedInWithBall();
        touch(ball("float_closed"));
        // After the hide item, showFloatView must not bring the ball back, even with three looper
        // seconds for any posted show to run.
        touch(ball("hide_home_rl"));
        assertTrue(floatingViews().isEmpty());
        sdk.showFloatView(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(floatingViews().isEmpty());
    }

    /** Lets the ball's 2 s poll run; its window takes no attach or detach within 20 ms of the last one. */
    private static void poll() throws Exception {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void aBallHiddenInTheBackgroundStaysGoneWhenClosedOrDestroyed() throws Exception {
        // With a saved session the login skips the login screen and goes straight to the ball.
        savedSession("13800000006", "token-6");
        GameSdkManager sdk = startGame();
        sdk.login(game, 1, result, result, false); // the saved session skips the login screen
        await(() -> floatingViews().size() == 1);
        // Backgrounding the game lets the ball's poll hide its window.
        controller.pause().stop();
        poll();
        assertTrue(floatingViews().isEmpty()); // hidden by the poller
        // Closing the ball while it is hidden must keep it from coming back when the game returns
        // to the foreground.
        sdk.closeGameView();
        controller.restart().resume();
        poll();
        assertTrue(floatingViews().isEmpty());

        // showFloatView adds the window at once, with no looper idling needed.
        sdk.showFloatView(game);
        assertEquals(1, floatingViews().size());
        controller.pause().stop();
        poll();
        assertTrue(floatingViews().isEmpty());
        // Destroying the manager while the ball is hidden must likewise keep it off after the game
        // resumes.
        FloatButtonManager.destroy();
        controller.restart().resume();
        poll();
        assertTrue(floatingViews().isEmpty());
    }

    @Test
    public void closingWithNoBallDoesNothing() {
        // Closing when no ball was ever shown must neither throw nor add a window.
        GameSdkManager sdk = startGame();
        sdk.closeGameView();
        assertTrue(floatingViews().isEmpty());
    }

    @Test
    public void payWhileLoggedOutLogsInFirstThenPays() throws Exception {
        accounts.addAccount("13800000003", "secret3");
        GameSdkManager sdk = startGame();
        List<Integer> codes = new ArrayList<>();
        // Paying while logged out opens the login screen with request code 2 instead of ordering;
        // the pay callback only collects result codes.
        sdk.pay(game, new PayRequestData("trade-1", "Gold x100", 600), (code, desc) -> codes.add(code));
        signIn(2, "13800000003", "secret3");
        // Once logged in, the pay method dialog shows and no result has been reported to the
        // caller yet.
        await(() -> ShadowDialog.getLatestDialog() instanceof PayMethodDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(codes.isEmpty());
        assertTrue(sdk.isLoggedIn());
        // The pay manager must hold the same access token as the session the login just made.
        assertEquals(SessionManager.getInstance().getAccessToken(), SSPayManager.getInstance().getAccessToken());
        // Waits until an event labelled pay_result with value 1 reaches the log server.
        await(() -> TestGame.logs.events().stream().anyMatch(e -> "pay_result".equals(e.optString("label")) && e.optLong("value") == 1));
    }

    @Test
    public void payRefusedAsNotLoggedInRetriesAfterLoginWithoutReportingTheRefusal() throws Exception {
        savedSession("13800000005", "token-5");
        // The same server that TestGame.process started in setUp.
        StubServer server = TestGame.server;
        // the pay server refuses the first order as not logged in (code 1), then takes orders again
        server.route("api.example/pay/sdk/unified_order/", r -> {
            PayServer.install(server, "game-pay-key");
            return StubServer.Response.json(new JSONObject().put("message", "error")
                    .put("data", new JSONObject().put("error_code", 1).put("description", "not logged in")));
        });
        GameSdkManager sdk = startGame();
        List<Integer> codes = new ArrayList<>();
        sdk.pay(game, new PayRequestData("trade-5", "Gold x100", 600), (code, desc) -> codes.add(code));
        await(() -> ShadowDialog.getLatestDialog() instanceof PayMethodDialog && ShadowDialog.getLatestDialog().isShowing());
        // The refusal is never reported to the caller; the message prints the collected codes on
        // failure.
        assertTrue(codes.toString(), codes.isEmpty()); // the retry's result is the caller's only one
    }

    @Test
    public void openBrowserShowsThePageWithTheCommonParametersTitleAndCloseButton() throws Exception {
        GameSdkManager sdk = startGame();
        // The last login mobile becomes the argument of the browser's title string.
        LoginAppData.getLoginInstance().setLastLoginMobile("13800000004");
        sdk.openBrowser(game, "http://portal.example/game/game_welfare/");
        Intent intent = shadowOf(app).getNextStartedActivity();
        String url = intent.getDataString();
        // openBrowser appends device_platform, sdk_version and package to the URL it is given.
        assertTrue(url, url.contains("device_platform=android") && url.contains("sdk_version=317")
                && url.contains("package=" + app.getPackageName()));

        // Builds the browser activity from the started intent, taken through create, start and
        // resume.
        GameBrowserActivity browser = Robolectric.buildActivity(GameBrowserActivity.class, intent).setup().get();
        assertEquals(app.getString(res("string", "game_browser_title"), "13800000004"),
                ((TextView) browser.findViewById(res("id", "title"))).getText().toString());
        WebView webView = browser.findViewById(res("id", "ss_webview"));
        // The web view must load exactly the URL carrying those parameters.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // the game's client is the fragment's own kind, so the bridge keeps working
        assertTrue(shadowOf(webView).getWebViewClient() instanceof BrowserFragment.WebClient);
        View close = browser.findViewById(res("id", "back_finish"));
        // With back history and a new page started, the close button becomes visible, and clicking
        // it finishes the browser.
        shadowOf(webView).setCanGoBack(true);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url + "&page=2", null);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(browser.isFinishing());
    }
}
