/*
 * Stand-in for the account (sign-in) server, which can't be reached here; not a rebuild of it.
 * Accounts live in memory. It serves the paths of AccountUrls on StubServer with the keys
 * LoginRequestClient and SessionManager use: {"message":"success"|"error","data":{...}}, errors as
 * data.error_code (1 bad token, 1001 mobile registered, 1006 mobile not registered, 1009 wrong
 * mobile or password, 1017 quick login pending, 1101 captcha needed, 1202 wrong SMS code) with a
 * description. After two failed tries (wrong password or code) a mobile's next submit must answer a
 * captcha. Tests read what it keeps (the SMS codes sent, the captcha answers), seed accounts, set an
 * account's needVerify and report a one-key SMS as received.
 */
package stubs;

import com.ss.android.login.sdk.session.IdCardValidator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class AccountServer {

    public static class Account {
        public long userId;
        public String mobile;
        /** null until the player sets one (a one-key account has none). */
        public String password;
        public boolean needVerify;
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Account> tokens = new ConcurrentHashMap<>();
    /** The last SMS code sent to each mobile. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The captcha answer of each scenario. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** Failed tries (wrong password or code) of each mobile since its last success; from 2 on, a submit needs a captcha. */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** One-key keys handed out, with the mobile whose SMS carried the key ("" until one arrives). */
    public final Map<String, String> smsKeys = new ConcurrentHashMap<>();

    private final Random random = new Random();
    private long nextUserId = 10001;

    public static AccountServer install(StubServer server) {
        AccountServer s = new AccountServer();
        server.route("portal.example/partner_sdk/send_code/v2/", s::sendCode)
                .route("portal.example/partner_sdk/login/v2/", s::login)
                .route("portal.example/partner_sdk/register/v2/", s::register)
                .route("portal.example/partner_sdk/reset_password/", s::resetPassword)
                .route("portal.example/partner_sdk/logout/", s::logout)
                .route("portal.example/partner_sdk/check_user/", s::checkUser)
                .route("portal.example/partner_sdk/verify_card_id/", s::verifyCardId)
                .route("portal.example/quick_login/get_key/", s::quickLoginKey)
                .route("portal.example/quick_login/login/", s::quickLogin)
                .route("location.example/user/mobile/change_password/", s::changePassword)
                .route("location.example/user/mobile/bind_mobile/", s::bindMobile)
                .route("location.example/user/refresh_captcha/", s::refreshCaptcha);
        return s;
    }

    public synchronized Account addAccount(String mobile, String password) {
        Account account = new Account();
        account.userId = nextUserId++;
        account.mobile = mobile;
        account.password = password;
        accounts.put(mobile, account);
        return account;
    }

    /** The gateway got the one-key SMS (its text is the key) from this mobile. */
    public void smsReceived(String smsKey, String mobile) {
        smsKeys.replace(smsKey, mobile);
    }

    synchronized StubServer.Response sendCode(StubServer.Request r) throws Exception {
        String mobile = r.param("mobile");
        if (mobile == null || mobile.isEmpty()) {
            return error(1006, "请输入手机号");
        }
        int type = Integer.parseInt(r.param("type"));
        boolean registered = accounts.containsKey(mobile);
        if ((type == 1 || type == 2 || type == 8 || type == 9) && registered) {
            return error(1001, "该手机号已注册");
        }
        if ((type == 4 || type == 5 || type == 14) && !registered) {
            return error(1006, "该手机号未注册");
        }
        codes.put(mobile, String.format("%06d", random.nextInt(1000000)));
        return success(new JSONObject().put("retry_time", 60));
    }

    synchronized StubServer.Response login(StubServer.Request r) throws Exception {
        String mobile = String.valueOf(r.param("mobile"));
        StubServer.Response captcha = checkCaptcha(r, mobile);
        if (captcha != null) {
            return captcha;
        }
        Account account = accounts.get(mobile);
        if (account == null || account.password == null || !account.password.equals(r.param("password"))) {
            failures.merge(mobile, 1, Integer::sum);
            return error(1009, "手机号或密码错误，是否找回密码？");
        }
        failures.remove(mobile);
        return loggedIn(account);
    }

    synchronized StubServer.Response register(StubServer.Request r) throws Exception {
        String mobile = String.valueOf(r.param("mobile"));
        StubServer.Response refused = checkCodeAndCaptcha(r, mobile);
        if (refused != null) {
            return refused;
        }
        if (accounts.containsKey(mobile)) {
            return error(1001, "该手机号已注册");
        }
        return loggedIn(addAccount(mobile, r.param("password")));
    }

    synchronized StubServer.Response resetPassword(StubServer.Request r) throws Exception {
        String mobile = String.valueOf(r.param("mobile"));
        Account account = accounts.get(mobile);
        if (account == null) {
            return error(1006, "该手机号未注册");
        }
        StubServer.Response refused = checkCodeAndCaptcha(r, mobile);
        if (refused != null) {
            return refused;
        }
        account.password = r.param("password");
        return loggedIn(account);
    }

    synchronized StubServer.Response changePassword(StubServer.Request r) throws Exception {
        Account account = tokens.get(String.valueOf(r.param("access_token")));
        if (account == null) {
            return error(1, "登录已过期");
        }
        StubServer.Response refused = checkCodeAndCaptcha(r, account.mobile);
        if (refused != null) {
            return refused;
        }
        account.password = r.param("password");
        return success(new JSONObject());
    }

    synchronized StubServer.Response bindMobile(StubServer.Request r) throws Exception {
        Account account = tokens.get(String.valueOf(r.param("access_token")));
        String mobile = String.valueOf(r.param("mobile"));
        if (account == null) {
            return error(1, "登录已过期");
        }
        if (accounts.containsKey(mobile)) {
            return error(1001, "该手机号已注册");
        }
        StubServer.Response refused = checkCodeAndCaptcha(r, mobile);
        if (refused != null) {
            return refused;
        }
        accounts.remove(account.mobile);
        account.mobile = mobile;
        accounts.put(mobile, account);
        return success(new JSONObject());
    }

    synchronized StubServer.Response logout(StubServer.Request r) throws Exception {
        Account account = tokens.remove(String.valueOf(r.param("access_token")));
        return account == null ? error(1, "登录已过期") : success(new JSONObject());
    }

    synchronized StubServer.Response checkUser(StubServer.Request r) throws Exception {
        Account account = tokens.get(String.valueOf(r.param("access_token")));
        if (account == null || !String.valueOf(account.userId).equals(r.param("uid"))) {
            return error(1, "登录已过期");
        }
        return success(new JSONObject().put("verify_result", 1).put("safe_password", account.password == null ? 1 : 0)
                .put("need_verify", account.needVerify ? 1 : 0));
    }

    synchronized StubServer.Response verifyCardId(StubServer.Request r) throws Exception {
        Account account = tokens.get(String.valueOf(r.param("token")));
        if (account == null) {
            return error(1, "登录已过期");
        }
        String name = r.param("id_name");
        boolean valid = name != null && !name.trim().isEmpty() && IdCardValidator.isValid(r.param("id_number"));
        if (valid) {
            account.needVerify = false;
        }
        return success(new JSONObject().put("verify_result", valid ? 1 : 0));
    }

    synchronized StubServer.Response quickLoginKey(StubServer.Request r) throws Exception {
        String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        smsKeys.put(key, "");
        return success(new JSONObject().put("sms_key", key).put("gateway", "10690000")
                .put("query_interval", 2).put("max_query_time", 12));
    }

    synchronized StubServer.Response quickLogin(StubServer.Request r) throws Exception {
        String mobile = smsKeys.get(String.valueOf(r.param("sms_key")));
        if (mobile == null) {
            return error(1006, "一键登录已失效");
        }
        if (mobile.isEmpty()) {
            return error(1017, "等待短信");
        }
        smsKeys.remove(r.param("sms_key"));
        Account account = accounts.get(mobile);
        return loggedIn(account != null ? account : addAccount(mobile, null));
    }

    synchronized StubServer.Response refreshCaptcha(StubServer.Request r) throws Exception {
        return success(new JSONObject().put("captcha", newCaptcha(r.param("scenario"))));
    }

    private StubServer.Response checkCodeAndCaptcha(StubServer.Request r, String mobile) throws Exception {
        StubServer.Response captcha = checkCaptcha(r, mobile);
        if (captcha != null) {
            return captcha;
        }
        String code = codes.get(mobile);
        if (code == null || !code.equals(r.param("code"))) {
            failures.merge(mobile, 1, Integer::sum);
            return error(1202, "验证码错误");
        }
        codes.remove(mobile);
        failures.remove(mobile);
        return null;
    }

    /** After two failed tries, a submit must carry the captcha of its scenario; a wrong one gets a new image. */
    private StubServer.Response checkCaptcha(StubServer.Request r, String mobile) throws Exception {
        if (failures.getOrDefault(mobile, 0) < 2) {
            return null;
        }
        String scenario = String.valueOf(r.param("scenario"));
        String answer = r.param("captcha");
        if (answer != null && answer.equals(captchas.remove(scenario))) {
            return null;
        }
        JSONObject data = new JSONObject().put("error_code", 1101).put("description", "请输入图片验证码")
                .put("captcha", newCaptcha(scenario));
        return StubServer.Response.json(new JSONObject().put("message", "error").put("data", data));
    }

    private StubServer.Response loggedIn(Account account) throws Exception {
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tokens.put(token, account);
        return success(new JSONObject().put("user_id", account.userId).put("access_token", token)
                .put("mobile", account.mobile).put("name", account.mobile).put("screen_name", account.mobile));
    }

    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** Four digits drawn as seven-segment figures on a PNG, Base64; needs no fonts. */
    private String newCaptcha(String scenario) throws Exception {
        String text = String.format("%04d", random.nextInt(10000));
        captchas.put(String.valueOf(scenario), text);
        BufferedImage image = new BufferedImage(104, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 104, 40);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 4; i++) {
            int bits = SEGMENTS[text.charAt(i) - '0'];
            int x = 8 + 24 * i;
            int[][] rects = {{x + 2, 4, 12, 3}, {x + 14, 6, 3, 13}, {x + 14, 21, 3, 13}, {x + 2, 33, 12, 3},
                    {x, 21, 3, 13}, {x, 6, 3, 13}, {x + 2, 18, 12, 3}};
            for (int s = 0; s < 7; s++) {
                if ((bits >> s & 1) != 0) {
                    g.fillRect(rects[s][0], rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static StubServer.Response success(JSONObject data) throws Exception {
        return StubServer.Response.json(new JSONObject().put("message", "success").put("data", data));
    }

    private static StubServer.Response error(int code, String description) throws Exception {
        return StubServer.Response.json(new JSONObject().put("message", "error")
                .put("data", new JSONObject().put("error_code", code).put("description", description)));
    }
}
