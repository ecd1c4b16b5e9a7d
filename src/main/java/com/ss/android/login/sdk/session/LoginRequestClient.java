/*
 * Each public request method makes a fresh response object, fills in what it already knows, picks
 * a captcha scenario and passes both to post. post builds the form, makes the POST on a new thread
 * and sends the same object back to the caller's handler. On success, parse fills the fields of
 * that response's subclass. On failure, post fills the shared BaseResponse fields from data or
 * from the thrown error, and handleResponse turns them into a toast. The object is written on the
 * worker thread before the message is sent, so a screen reads it only once the message arrives.
 */
package com.ss.android.login.sdk.session;

import android.content.Context;

import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.ToastUtils;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.login.sdk.AccountUrls;
import com.ss.android.sdk.article.base.download.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Posts the login screens' requests to the account server (AccountUrls) with the common
 * parameters, each on a thread of its own, so it may be called from any thread. Each result goes to
 * the screen's handler as what 10 (success) or 11 (failure) with its *Response.
 * The server answers {"message":"success"|"error","data":{...}}; on failure data holds error_code,
 * description and, when it asks for one, a captcha image (Base64). A captcha is answered per
 * scenario: the send-code type, or the submit scenarios the screens resubmit on (6 code + password,
 * 15 change password, 10 bind mobile).
 */
public class LoginRequestClient {
    /**
     * When the server returns this code and asks for no captcha, post copies the description into
     * LoginResponse.errorMessage.
     */
    private static final int ERROR_WRONG_PASSWORD = 1009;

    private final Context context;

    public LoginRequestClient(Context context) {
        // Keeps the application context, so the toasts and the network error lookup don't hold on
        // to the caller's activity.
        this.context = context.getApplicationContext();
    }

    /**
     * These failure fields are filled only on post's failure path; a successful response keeps
     * their defaults (0, null).
     */
    public static class BaseResponse {
        public int errorCode;
        public String captchaData;
        public int captchaScenario;
        public String captchaHint;
        /**
         * Package-private and read by handleResponse; post also copies it into captchaHint.
         */
        String description;

        /**
         * optString gives "" when the server sends no captcha, so this is then false.
         */
        public boolean needsCaptcha() {
            return !StringUtils.isEmpty(captchaData);
        }
    }

    public static class SendCodeResponse extends BaseResponse {
        /**
         * Taken from retry_time; it is 0 when the server leaves that out.
         */
        public int countdownSeconds;
        public String mobile;
    }

    public static class LoginResponse extends BaseResponse {
        /**
         * Copied from the request, so the handler knows which number this answer is for.
         */
        public String mobile;
        /**
         * Set only for a wrong password that comes without a captcha; otherwise it stays null.
         */
        public String errorMessage;
        public com.ss.android.login.sdk.model.LoginResponse data;
    }

    public static class RegisterResponse extends BaseResponse {
        public com.ss.android.login.sdk.model.LoginResponse userData;
    }

    public static class ResetPasswordResponse extends BaseResponse {
        public com.ss.android.login.sdk.model.LoginResponse userData;
    }

    public static class QuickLoginResponse extends BaseResponse {
        public com.ss.android.login.sdk.model.LoginResponse userData;
    }

    public static class ChangePasswordResponse extends BaseResponse {
    }

    public static class BindMobileResponse extends BaseResponse {
    }

    /**
     * parse puts in 5 and 12 when query_interval or max_query_time is missing.
     */
    public static class OneKeyResponse extends BaseResponse {
        public String smsKey;
        public int queryIntervalSeconds;
        public int maxQueryTimeSeconds;
        public String gatewayCode;
    }

    public static class CaptchaResponse extends BaseResponse {
        public String captchaImage;
    }

    public void sendCode(WeakHandler handler, String mobile, String captcha, int type) {
        SendCodeResponse response = new SendCodeResponse();
        // The caller's mobile is put on the response before the request goes out.
        response.mobile = mobile;
        // type is sent as the "type" parameter and is also the captcha scenario, so a captcha
        // asked for here is answered for the same send-code type.
        post(handler, AccountUrls.sendCodePath, response, type, "mobile", mobile, "type", String.valueOf(type),
                "captcha", captcha);
    }

    public void login(WeakHandler handler, String mobile, String password, String captcha) {
        LoginResponse response = new LoginResponse();
        response.mobile = mobile;
        // Scenario 3 for a login with a password.
        post(handler, AccountUrls.loginPath, response, 3, "mobile", mobile, "password", password, "captcha", captcha);
    }

    public void register(WeakHandler handler, String mobile, String code, String password, String captcha) {
        // Scenario 6 (code plus password), the same one resetPassword uses.
        post(handler, AccountUrls.registerPath, new RegisterResponse(), 6, "mobile", mobile, "code", code,
                "password", password, "captcha", captcha);
    }

    public void resetPassword(WeakHandler handler, String mobile, String code, String password, String captcha) {
        post(handler, AccountUrls.resetPasswordPath, new ResetPasswordResponse(), 6, "mobile", mobile, "code", code,
                "password", password, "captcha", captcha);
    }

    /**
     * The account is the session's: no mobile is given.
     */
    public void changePassword(WeakHandler handler, String code, String password, String captcha) {
        // The token is read on the calling thread when the call is made; if it is null, post
        // leaves it out of the form.
        post(handler, AccountUrls.changePasswordPath, new ChangePasswordResponse(), 15,
                "access_token", SessionManager.getInstance().getAccessToken(), "code", code, "password", password,
                "captcha", captcha);
    }

    public void bindMobile(WeakHandler handler, String mobile, String code, String captcha) {
        post(handler, AccountUrls.bindMobilePath, new BindMobileResponse(), 10,
                "access_token", SessionManager.getInstance().getAccessToken(), "mobile", mobile, "code", code,
                "captcha", captcha);
    }

    /**
     * Sends only the scenario; a successful answer gives the sms_key and the polling timings for
     * querySms.
     */
    public void quickLogin(WeakHandler handler) {
        post(handler, AccountUrls.quickLoginKeyPath, new OneKeyResponse(), 0);
    }

    public void querySms(WeakHandler handler, String smsKey) {
        // Polls with the sms_key from quickLogin; a success carries the account.
        post(handler, AccountUrls.quickLoginPath, new QuickLoginResponse(), 0, "sms_key", smsKey);
    }

    public void refreshCaptcha(WeakHandler handler, int scenario) {
        // The scenario is passed through, so the new image is for the same screen's request.
        post(handler, AccountUrls.refreshCaptchaPath, new CaptchaResponse(), scenario);
    }

    /**
     * Tells the user why a request failed: the server's words, else the network's.
     */
    public void handleResponse(BaseResponse response) {
        // The server's own description comes before any generic message.
        if (!StringUtils.isEmpty(response.description)) {
            ToastUtils.showToast(context, response.description);
            return;
        }
        String name = "ss_states_fail_unknown";
        // Only 12, 14 and 15 get their own network strings; any other code, 0 included, shows the
        // unknown-failure text.
        switch (response.errorCode) {
            case 12:
                name = "ss_states_fail_no_connection";
                break;
            case 14:
                name = "ss_states_fail_network_timeout";
                break;
            case 15:
                name = "ss_states_fail_network_error";
                break;
        }
        // The string is found by its name through ResourceFinder.
        ToastUtils.showToast(context, ResourceFinder.getInstance().getIdentifier("string", name));
    }

    /**
     * keyValues: name, value, ...; a null value is left out.
     */
    private void post(final WeakHandler handler, final String url, final BaseResponse response, final int scenario,
                      final String... keyValues) {
        // Each call starts its own thread, so the caller's thread is never blocked.
        new Thread() {
            @Override
            public void run() {
                try {
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    // The scenario is always sent, even for calls that pass no other pairs.
                    params.add(new BasicNameValuePair("scenario", String.valueOf(scenario)));
                    // keyValues must hold name and value pairs, because each step reads i + 1.
                    for (int i = 0; i < keyValues.length; i += 2) {
                        // For example, a first attempt with a null captcha sends no captcha field
                        // at all.
                        if (keyValues[i + 1] != null) {
                            params.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
                        }
                    }
                    JSONObject json = new JSONObject(NetworkUtils.httpPost(1024, url, params));
                    JSONObject data = json.optJSONObject("data");
                    // A missing data object is treated as empty, so the opt calls below give their
                    // defaults instead of failing.
                    if (data == null) {
                        data = new JSONObject();
                    }
                    // Only "success" counts; any other message, or none, takes the failure path.
                    if ("success".equals(json.optString("message"))) {
                        parse(response, data);
                        // The return keeps a success from also sending message 11.
                        handler.obtainMessage(10, response).sendToTarget();
                        return;
                    }
                    response.errorCode = data.optInt("error_code");
                    response.description = data.optString("description");
                    response.captchaData = data.optString("captcha");
                    // Keeps the scenario on the response, so the screen can refresh or answer the
                    // captcha for the same request.
                    response.captchaScenario = scenario;
                    response.captchaHint = response.description;
                    // For example, error 1009 with an empty captcha fills errorMessage; if the
                    // server also sends a captcha, errorMessage stays null.
                    if (response instanceof LoginResponse && response.errorCode == ERROR_WRONG_PASSWORD
                            && !response.needsCaptcha()) {
                        ((LoginResponse) response).errorMessage = response.description;
                    }
                } catch (Throwable t) {
                    // Any throwable, whether from the network, the JSON or parsing, ends up here;
                    // description stays null, so handleResponse falls back to this code.
                    response.errorCode = AppUtil.getNetworkErrorCode(context, t);
                }
                // Reached after a server failure and after an exception alike.
                handler.obtainMessage(11, response).sendToTarget();
            }
        }.start();
    }

    private static void parse(BaseResponse response, JSONObject data) {
        // The response classes are siblings, so the order of these checks doesn't matter.
        // ChangePasswordResponse and BindMobileResponse match none of them and get no extra
        // fields.
        if (response instanceof SendCodeResponse) {
            ((SendCodeResponse) response).countdownSeconds = data.optInt("retry_time");
        } else if (response instanceof OneKeyResponse) {
            OneKeyResponse oneKey = (OneKeyResponse) response;
            oneKey.smsKey = data.optString("sms_key");
            oneKey.gatewayCode = data.optString("gateway");
            oneKey.queryIntervalSeconds = data.optInt("query_interval", 5);
            oneKey.maxQueryTimeSeconds = data.optInt("max_query_time", 12);
        } else if (response instanceof CaptchaResponse) {
            ((CaptchaResponse) response).captchaImage = data.optString("captcha");
        } else if (response instanceof LoginResponse) {
            ((LoginResponse) response).data = parseUser(data);
        } else if (response instanceof RegisterResponse) {
            ((RegisterResponse) response).userData = parseUser(data);
        } else if (response instanceof ResetPasswordResponse) {
            ((ResetPasswordResponse) response).userData = parseUser(data);
        } else if (response instanceof QuickLoginResponse) {
            ((QuickLoginResponse) response).userData = parseUser(data);
        }
    }

    /**
     * Only the id, token, name, mobile and screen name are read; every other UserNameInfo field
     * keeps its default, and platformsByName stays an empty map.
     */
    private static com.ss.android.login.sdk.model.LoginResponse parseUser(JSONObject data) {
        com.ss.android.login.sdk.model.LoginResponse user = new com.ss.android.login.sdk.model.LoginResponse();
        user.userId = data.optLong("user_id");
        user.accessToken = data.optString("access_token");
        user.userNameInfo = new com.ss.android.login.sdk.model.LoginResponse.UserNameInfo();
        user.userNameInfo.userName = data.optString("name");
        user.userNameInfo.mobile = data.optString("mobile");
        user.userNameInfo.screenName = data.optString("screen_name");
        return user;
    }
}
