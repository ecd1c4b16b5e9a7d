/*
 * Runs the login SDK's flows end to end: a test calls login on the game's activity, opens the
 * MobileActivity it started, fills in and clicks its screens, and hands the finished result to
 * handleActivityResult, then checks server state, toasts, dialogs and the StatusCallback. setUp
 * gives a fresh process with the SIM absent and starts the game; startSdk can run again to restart
 * with the saved session reloaded. Screens are LoginFormHelper fragments read from
 * android.R.id.content. Tests that change static fields (verifyUrl, PlatformBinding.DEFAULT,
 * IdMapper) put them back in finally, because those values outlive the test.
 */
package com.ss.android.login.sdk;

import static com.ss.android.game.sdk.TestGame.await;
import static com.ss.android.game.sdk.TestGame.res;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.game.sdk.TestGame;
import com.ss.android.login.sdk.activity.LoginFormHelper;
import com.ss.android.login.sdk.activity.MobileActivity;
import com.ss.android.login.sdk.model.LoginResponse;
import com.ss.android.login.sdk.model.PlatformBinding;
import com.ss.android.login.sdk.session.IdMapper;
import com.ss.android.login.sdk.session.SessionManager;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountServer;

/**
 * The login jobs end to end: the game's activity calls login(), the real MobileActivity and its
 * screens are filled in and clicked, the account stand-in answers, and the result comes back through
 * handleActivityResult and the user check to the StatusCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Keeps every callback's value; null or 0 means that callback has not been called yet, which
     * the tests await on.
     */
    static class Result implements StatusCallback, LogoutCallback {
        String token;
        long uid;
        Exception error;
        Boolean loggedOut;

        public void onSuccess(String token, long uid) {
            this.token = token;
            this.uid = uid;
        }

        public void onException(Exception e) {
            error = e;
        }

        public void onSuccess(boolean success) {
            loggedOut = success;
        }
    }

    private AccountServer accounts;
    private Application app;
    private LoginSdkBase sdk;
    private Activity game;
    private final Result result = new Result();

    @Before
    public void setUp() throws Exception {
        // The account routes are installed on the fresh process's server before the game starts.
        accounts = AccountServer.install(TestGame.process());
        app = RuntimeEnvironment.getApplication();
        // With the SIM absent the password form comes first; the one-key tests set it ready before
        // calling login.
        setSim(TelephonyManager.SIM_STATE_ABSENT);
        startSdk();
    }

    /** A fresh process: the game starts again and the session is loaded from the saved state. */
    private void startSdk() throws Exception {
        // Clearing the singletons first makes the new start run init again, which loads whatever
        // session is saved in preferences.
        TestGame.restart();
        game = TestGame.start().get();
        sdk = LoginSdkBase.getInstance();
    }

    private void setSim(int state) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(state);
    }

    /** Opens the MobileActivity the SDK started for the given request code. */
    private ActivityController<MobileActivity> open(int requestCode) {
        // The SDK's start may come after posted work runs, so the looper is idled until a
        // started-for-result intent is pending.
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started =
                shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Every flow goes through MobileActivity; the tests open request code 1 for the login, 6
        // for setting a password and 8 for the ID card check.
        assertEquals(MobileActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(MobileActivity.class, started.intent).setup();
    }

    /** Hands the finished activity's result to the SDK, as the game's onActivityResult does. */
    private Intent finish(MobileActivity activity, int requestCode) {
        // Waits for the activity to finish, then passes its result straight to the SDK rather than
        // through the game's onActivityResult.
        await(activity::isFinishing);
        Intent data = shadowOf(activity).getResultIntent();
        sdk.handleActivityResult(requestCode, shadowOf(activity).getResultCode(), data);
        return data;
    }

    private static Fragment screen(MobileActivity activity) {
        // Idling first commits pending fragment transactions, so the fragment found is the screen
        // now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static int id(String name) {
        return res("id", name);
    }

    private static int str(String name) {
        return res("string", name);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so handlers and screen changes it posted have run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertToast(int stringId, Object... args) {
        // Formats the string resource with the given arguments and compares it with the text of
        // the last toast.
        assertEquals(app.getString(stringId, args), ShadowToast.getTextOfLatestToast());
    }

    /** The next alert (not a progress dialog) shown. */
    private static AlertDialog awaitAlert() {
        // ProgressDialog is an AlertDialog too, so the wait continues past progress dialogs until
        // a real alert shows.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Adds the account and its token on the server, saves that session and restarts, so init
     * restores a logged-in state.
     */
    private AccountServer.Account loggedInAccount(String mobile, String password, String token) throws Exception {
        AccountServer.Account account = accounts.addAccount(mobile, password);
        accounts.tokens.put(token, account);
        TestGame.saveSession(account.userId, token);
        startSdk();
        return account;
    }

    @Test
    public void passwordLoginChecksTheFormAndEndsInTheCallback() {
        AccountServer.Account account = accounts.addAccount("13800000001", "secret1");
        sdk.login(game, 1, result);
        ActivityController<MobileActivity> controller = open(1);
        MobileActivity activity = controller.get();
        assertTrue(screen(activity) instanceof LoginFormHelper.MobileLoginFragment);

        // The form checks in this order: empty mobile, mobile length, empty password, then Chinese
        // characters in the password.
        click(activity, id("login_btn"));
        assertToast(str("error_mobile_empty"));
        type(activity, id("mobile_input"), "1380000");
        click(activity, id("login_btn"));
        // The length error is formatted with 11, the required number of digits.
        assertToast(str("error_mobile_length"), 11);
        type(activity, id("mobile_input"), "13800000001");
        click(activity, id("login_btn"));
        assertToast(str("error_password_empty"));
        type(activity, id("password_input"), "密码secret");
        click(activity, id("login_btn"));
        assertToast(str("error_password_chinese"));

        type(activity, id("password_input"), "secret1");
        click(activity, id("login_btn"));
        // finish returns the result intent, which carries the new access token and uid.
        Intent data = finish(activity, 1);
        assertFalse(data.getStringExtra("access_token").isEmpty());
        assertEquals(account.userId, data.getLongExtra("uid", 0));
        // The callback arrives only after the user check completes, so it is awaited.
        await(() -> result.token != null);
        assertEquals(data.getStringExtra("access_token"), result.token);
        assertEquals(account.userId, result.uid);
        assertEquals("13800000001", LoginAppData.getLoginInstance().getLastLoginMobile());
        // The last mobile is known in memory at once and written to app_setting preferences only
        // once the activity pauses.
        controller.pause();
        assertEquals("13800000001", app.getSharedPreferences("app_setting", 0).getString("last_login_mobile", null));
    }

    @Test
    public void oneKeyLoginSendsTheKeyBySmsThenAsksForAPassword() throws Exception {
        // A ready SIM makes one-key login available.
        setSim(TelephonyManager.SIM_STATE_READY);
        sdk.login(game, 1, result);
        MobileActivity activity = open(1).get();
        click(activity, id("one_key_login"));
        await(() -> screen(activity) instanceof LoginFormHelper.SmsWaitFragment);
        ShadowSmsManager.TextSmsParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The key goes out by SMS to this number; smsReceived then tells the account server it
        // came from the player's mobile.
        assertEquals("10690000", sms.getDestinationAddress());
        accounts.smsReceived(sms.getText(), "13900000002");
        finish(activity, 1);

        // A one-key account has no password yet: the user check asks to set one.
        ActivityController<MobileActivity> controller = open(6);
        MobileActivity setPassword = controller.get();
        assertEquals(app.getString(str("ss_password_setup_account"), "13900000002"),
                ((TextView) setPassword.findViewById(id("account"))).getText().toString());
        // Confirming with no password is refused with a toast before anything is sent.
        click(setPassword, id("confirm_btn"));
        assertToast(str("error_password_empty"));
        // Resend asks the server for a code, which shows up in the server's codes map once sent.
        click(setPassword, id("resend_btn"));
        await(() -> accounts.codes.containsKey("13900000002"));
        type(setPassword, id("code_input"), accounts.codes.get("13900000002"));
        type(setPassword, id("password_input"), "newpass1");
        click(setPassword, id("confirm_btn"));
        await(setPassword::isFinishing);
        assertToast(str("change_password_success"));
        assertEquals("newpass1", accounts.accounts.get("13900000002").password);
        assertTrue(LoginAppData.getLoginInstance().hasPassword());
        // The callback is held back while the set-password screen is still alive.
        assertNull(result.token);
        // Destroying the set-password activity is what delivers the login to the callback with the
        // session's token.
        controller.pause().stop().destroy();
        assertEquals(SessionManager.getInstance().getAccessToken(), result.token);
    }

    @Test
    public void oneKeyLoginGoesOnWhenThePlayerComesBackToTheWaitScreen() {
        AccountServer.Account account = accounts.addAccount("13900000012", "pass1234");
        setSim(TelephonyManager.SIM_STATE_READY);
        sdk.login(game, 1, result);
        ActivityController<MobileActivity> controller = open(1);
        MobileActivity activity = controller.get();
        click(activity, id("one_key_login"));
        await(() -> screen(activity) instanceof LoginFormHelper.SmsWaitFragment);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The key is kept before clearing, so a second SMS would show up as new sent params.
        String key = sms.getLastSentTextMessageParams().getText();
        sms.clearLastSentTextMessageParams();
        // A full stop and resume must leave the wait screen up and send no second SMS.
        controller.pause().stop().start().resume();
        assertTrue(screen(activity) instanceof LoginFormHelper.SmsWaitFragment);
        assertNull(sms.getLastSentTextMessageParams());
        // The login then completes from the key first sent, for the existing account of that
        // mobile.
        accounts.smsReceived(key, "13900000012");
        assertEquals(account.userId, finish(activity, 1).getLongExtra("uid", 0));
    }

    @Test
    public void oneKeyLoginFallsBackToThePasswordScreenWhenTheSmsFails() {
        setSim(TelephonyManager.SIM_STATE_READY);
        sdk.login(game, 1, result);
        MobileActivity activity = open(1).get();
        click(activity, id("one_key_login"));
        await(() -> screen(activity) instanceof LoginFormHelper.SmsWaitFragment);
        // Sends SENT_SMS_ACTION with result code 1, which the wait screen takes as a failed send
        // and answers by falling back to the password form.
        activity.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, 1, null, null);
        await(() -> screen(activity) instanceof LoginFormHelper.MobileLoginFragment);
        assertToast(str("sim_logout_fail_send_sms_fail"));
        assertEquals(app.getString(str("sim_logout_fail_send_sms_fail")),
                ((TextView) activity.findViewById(id("title"))).getText().toString());
        // Back from the fallback password form returns to the one-key screen.
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof LoginFormHelper.OneKeyLoginFragment);
    }

    @Test
    public void registerNeedsTheAgreementThenTheSmsCode() {
        sdk.login(game, 1, result);
        MobileActivity activity = open(1).get();
        // A mobile typed on the login form carries over into the register screen.
        type(activity, id("mobile_input"), "13700000003");
        click(activity, id("register"));
        assertTrue(screen(activity) instanceof LoginFormHelper.RegisterMobileFragment);
        assertEquals("13700000003", ((EditText) activity.findViewById(id("mobile_input"))).getText().toString());

        ((CheckBox) activity.findViewById(id("user_agreement_cb"))).setChecked(false);
        // With the agreement unchecked, next is refused with a toast.
        click(activity, id("next_btn"));
        assertToast(str("news_error_user_agreement_disagree"));
        // The agreement link opens its page in a browser, with hideAll=1 in the query.
        click(activity, id("user_agreement_link"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://web.login-portal.example/user_agreement/?hideAll=1", browser.getDataString());
        ((CheckBox) activity.findViewById(id("user_agreement_cb"))).setChecked(true);
        // With the agreement checked, the server sends a code and the code screen follows.
        click(activity, id("next_btn"));
        await(() -> screen(activity) instanceof LoginFormHelper.RegisterCodeFragment);

        // Submitting with an empty code is refused before anything is sent.
        click(activity, id("next_btn"));
        assertToast(str("error_code_empty"));
        // The right code is read from the server's codes map for that mobile.
        type(activity, id("code_input"), accounts.codes.get("13700000003"));
        type(activity, id("password_input"), "regpass1");
        click(activity, id("next_btn"));
        Intent data = finish(activity, 1);
        AccountServer.Account account = accounts.accounts.get("13700000003");
        assertEquals("regpass1", account.password);
        assertEquals(account.userId, data.getLongExtra("uid", 0));
        await(() -> result.token != null);
        assertEquals(account.userId, result.uid);
    }

    @Test
    public void aRegisteredMobileIsSentToLogin() {
        // Registering a mobile that already has an account shows an alert; its positive button
        // goes to the login form with the mobile filled in.
        accounts.addAccount("13700000009", "pw123456");
        sdk.login(game, 1, result);
        MobileActivity activity = open(1).get();
        click(activity, id("register"));
        type(activity, id("mobile_input"), "13700000009");
        click(activity, id("next_btn"));
        AlertDialog dialog = awaitAlert();
        assertEquals(app.getString(str("mobile_registered"), "13700000009"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen(activity) instanceof LoginFormHelper.MobileLoginFragment);
        assertEquals("13700000009", ((EditText) activity.findViewById(id("mobile_input"))).getText().toString());
    }

    @Test
    public void wrongSmsCodesBringACaptchaThatRefreshesAndResubmits() {
        sdk.login(game, 1, result);
        MobileActivity activity = open(1).get();
        click(activity, id("register"));
        type(activity, id("mobile_input"), "13700000004");
        click(activity, id("next_btn"));
        await(() -> screen(activity) instanceof LoginFormHelper.RegisterCodeFragment);
        type(activity, id("password_input"), "regpass1");
        // Two wrong codes, each answered by the server's error toast; ShadowToast.reset makes each
        // wait see a fresh toast.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            type(activity, id("code_input"), "000000");
            click(activity, id("next_btn"));
            awaitToast("验证码错误");
        }

        // After those failures even the right code brings a captcha, shown as a dialog fragment
        // tagged captcha.
        type(activity, id("code_input"), accounts.codes.get("13700000004"));
        click(activity, id("next_btn"));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("captcha") != null);
        DialogFragment captcha = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("captcha");
        // Idles so the dialog is laid out and its captcha image is set.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = captcha.getDialog().getWindow().getDecorView();
        assertNotNull(((ImageView) dialog.findViewById(id("captcha"))).getDrawable());
        // Confirming an empty captcha is refused with a toast.
        dialog.findViewById(id("confirm_btn")).performClick();
        assertToast(str("error_captcha_empty"));

        // The server's captcha under key 6 is read before change_btn, so the wait ends once a new
        // one was issued.
        String first = accounts.captchas.get("6");
        dialog.findViewById(id("change_btn")).performClick();
        await(() -> !first.equals(accounts.captchas.get("6")));
        ((EditText) dialog.findViewById(id("captcha_edit"))).setText(accounts.captchas.get("6"));
        // Confirming the new captcha resubmits the registration, which then completes.
        dialog.findViewById(id("confirm_btn")).performClick();
        finish(activity, 1);
        await(() -> result.token != null);
        assertEquals(accounts.accounts.get("13700000004").userId, result.uid);
    }

    @Test
    public void aWrongPasswordOffersToResetItAndTheResetLogsIn() {
        AccountServer.Account account = accounts.addAccount("13600000005", "oldpass1");
        sdk.login(game, 1, result);
        MobileActivity activity = open(1).get();
        type(activity, id("mobile_input"), "13600000005");
        type(activity, id("password_input"), "badpass1");
        click(activity, id("login_btn"));
        // A wrong password brings an alert offering a reset; its positive button opens the
        // find-password screen with the agreement row hidden.
        AlertDialog dialog = awaitAlert();
        assertEquals("手机号或密码错误，是否找回密码？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(screen(activity) instanceof LoginFormHelper.FindPasswordInputFragment);
        assertEquals(View.GONE, activity.findViewById(id("user_agreement_layout")).getVisibility());

        // An unregistered mobile is refused by the server with a toast, and the screen stays.
        type(activity, id("mobile_input"), "13600000006");
        click(activity, id("next_btn"));
        awaitToast("该手机号未注册");
        type(activity, id("mobile_input"), "13600000005");
        click(activity, id("next_btn"));
        await(() -> screen(activity) instanceof LoginFormHelper.ResetPasswordFragment);
        type(activity, id("code_input"), accounts.codes.get("13600000005"));
        type(activity, id("password_input"), "newpass1");
        click(activity, id("next_btn"));
        Intent data = finish(activity, 1);
        assertToast(str("change_password_success"));
        // The server changes this account object itself, so the test reads the new password from
        // it.
        assertEquals("newpass1", account.password);
        assertEquals(account.userId, data.getLongExtra("uid", 0));
        await(() -> result.token != null);
        assertEquals(account.userId, result.uid);
    }

    @Test
    public void aRestoredSessionIsCheckedAndVerifiedByIdCard() throws Exception {
        // The account needs verifying after the restart, so the user check at login opens the ID
        // card screen with code 8.
        AccountServer.Account account = loggedInAccount("13500000007", "pass1234", "token-7");
        account.needVerify = true;
        assertTrue(sdk.isLoggedIn());
        assertEquals(account.userId, SessionManager.getInstance().getUserId());

        sdk.login(game, 1, result);
        MobileActivity activity = open(8).get();
        type(activity, id("name_input"), "张三");
        type(activity, id("card_id_input"), "110105194912310021");
        // The first number is refused by the form's own check, shown in the error view, before
        // anything is sent.
        click(activity, id("card_id_verify"));
        assertEquals(View.VISIBLE, activity.findViewById(id("card_id_verify_input_error")).getVisibility());
        type(activity, id("card_id_input"), "11010519491231002X");
        click(activity, id("card_id_verify"));
        await(activity::isFinishing);
        // The accepted check ends the activity with resultSuccess; the server clears needVerify
        // and the callback gets the restored token.
        assertEquals(LoginFormHelper.CardIdVerifyFragment.resultSuccess, shadowOf(activity).getResultCode());
        finish(activity, 8);
        assertFalse(account.needVerify);
        assertEquals("token-7", result.token);
        assertEquals(account.userId, result.uid);
    }

    @Test
    public void theIdCardCheckNeedsANameAndEndsOnANetworkFailure() throws Exception {
        loggedInAccount("13500000017", "pass1234", "token-17").needVerify = true;
        sdk.login(game, 1, result);
        MobileActivity activity = open(8).get();
        type(activity, id("card_id_input"), "11010519491231002X");
        // Without a name the check is refused on the form, as with a bad number.
        click(activity, id("card_id_verify"));
        assertEquals(View.VISIBLE, activity.findViewById(id("card_id_verify_input_error")).getVisibility());
        String url = LoginFormHelper.CardIdVerifyFragment.verifyUrl;
        // verifyUrl is static, so it is pointed at a port with nothing listening to make the
        // request fail, and set back in finally.
        LoginFormHelper.CardIdVerifyFragment.verifyUrl = "http://127.0.0.1:1/";
        try {
            type(activity, id("name_input"), "张三");
            click(activity, id("card_id_verify"));
            await(activity::isFinishing);
        } finally {
            LoginFormHelper.CardIdVerifyFragment.verifyUrl = url;
        }
        // A failed request ends the activity with resultFailure.
        assertEquals(LoginFormHelper.CardIdVerifyFragment.resultFailure, shadowOf(activity).getResultCode());
    }

    @Test
    public void connectedPlatformsAreSavedWithTheSession() {
        // DEFAULT is one shared object; the test marks it as weixin and resets every field it
        // could touch in finally.
        PlatformBinding platform = PlatformBinding.DEFAULT;
        platform.platformName = "weixin";
        try {
            LoginResponse user = new LoginResponse();
            user.userId = 10001;
            user.accessToken = "token-p";
            user.userNameInfo = new LoginResponse.UserNameInfo();
            user.userNameInfo.platformsByName.put("weixin", new PlatformBinding());
            // Applying message 1001 with a user bound to weixin saves that platform in the session
            // preferences.
            SessionManager.getInstance().applyStateMessage(Message.obtain(null, 1001, user));
            SharedPreferences prefs = app.getSharedPreferences("com.ss.spipe_setting", 0);
            assertEquals("weixin", prefs.getString("platforms", null));
            assertEquals("weixin", prefs.getString("publish_selected_platforms", null));
        } finally {
            platform.platformName = null;
            platform.connected = platform.platformSelected = platform.publishSelected = false;
            platform.expireTime = 0;
        }
    }

    @Test
    public void idsAreMappedWhenTheMappingIsEnabled() {
        // The map and flag are static, so both are set back in finally.
        IdMapper.sIdMap = new HashMap<>();
        IdMapper.sIdMap.put(1, 2);
        IdMapper.sEnabled = true;
        try {
            assertEquals(2, IdMapper.mapIdIfEnabled(1, false));
        } finally {
            IdMapper.sEnabled = false;
            IdMapper.sIdMap = null;
        }
    }

    @Test
    public void anExpiredSessionFailsTheUserCheck() throws Exception {
        loggedInAccount("13500000008", "pass1234", "token-8");
        // Clearing the tokens makes the saved token unknown to the server, so the user check
        // fails: the callback gets the exception, a toast shows, the session ends and no login
        // screen is started.
        accounts.tokens.clear();
        sdk.login(game, 1, result);
        await(() -> result.error != null);
        assertEquals("check user exception", result.error.getMessage());
        assertToast(str("ss_user_check_token_expire"));
        assertFalse(sdk.isLoggedIn());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void logoutEndsTheSessionAndReportsAFailure() throws Exception {
        loggedInAccount("13500000009", "pass1234", "token-9");
        // The logout removes the token on the server, and the ended session stays ended after a
        // restart.
        sdk.logout(result, true);
        await(() -> result.loggedOut != null);
        assertTrue(result.loggedOut);
        assertToast(str("ss_logout_success"));
        assertFalse(sdk.isLoggedIn());
        assertFalse(accounts.tokens.containsKey("token-9"));
        startSdk();
        assertFalse(sdk.isLoggedIn());

        // Reset so the second logout's report can be awaited; logging out while already logged out
        // reports false with the unknown-failure toast.
        result.loggedOut = null;
        sdk.logout(result, true);
        await(() -> result.loggedOut != null);
        assertFalse(result.loggedOut);
        assertToast(str("ss_logout_fail_unknown"));
    }
}
