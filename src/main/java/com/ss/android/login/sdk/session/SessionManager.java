/*
 * Keeps the signed-in account's state in one process-wide instance, stores it in a private
 * SharedPreferences file, and reports results to registered login and status listeners. init must
 * run before getInstance, which otherwise throws. Logout and the safe-password check run on a new
 * thread and post a result code to a handler bound to the main looper. onMessage turns each code
 * into field updates, an optional saveState call and listener callbacks. loadState reads the
 * stored fields once per instance, and saveState writes them back with comma-joined per-platform
 * selection lists. The class also exposes endpoint URL constants and an action-name-to-code table.
 */
package com.ss.android.login.sdk.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ss.android.download.util.EditorCompat;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.UrlBuilder;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.download.util.WeakSet;
import com.ss.android.login.sdk.AccountUrls;
import com.ss.android.login.sdk.model.LoginResponse;
import com.ss.android.login.sdk.model.PlatformBinding;
import com.ss.android.sdk.article.base.download.AppUtil;
import com.ss.android.sdk.common.applog.AppLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements WeakHandler.MessageListener {

    /**
     * Created by init and null until then.
     */
    private static SessionManager instance;

    /**
     * Prepends a fixed base to the path without checking it, so callers pass paths that begin with
     * a slash; buildIsubUrl below works the same way with another base.
     */
    private static String buildIbUrl(String path) {
        return "https://ib.account.example" + path;
    }

    private static String buildIsubUrl(String path) {
        return "https://isub.account.example" + path;
    }

    /**
     * Creates the instance on the first call only; later calls keep the existing instance and the
     * context given then, and only log.
     */
    public static void init(Context appContext) {
        if (instance == null) {
            instance = new SessionManager(appContext);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("Process", " SpipeData = " + instance + " pid = " + android.os.Process.myPid());
        }
    }

    /**
     * Throws IllegalStateException rather than creating the instance lazily, so init must have run
     * earlier in the process.
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SpipeData not inited");
        }
        return instance;
    }

    public static final String LOGIN_URL = buildIsubUrl("/2/auth/login/v2/");

    public static final String LOGOUT_URL = buildIsubUrl("/2/auth/logout/");

    public static final String SSO_CALLBACK_URL = buildIsubUrl("/2/auth/sso_callback/v2/");
    public static final String USER_INFO_URL = buildIsubUrl("/2/user/info/");

    public static final String USER_LOGOUT_URL = buildIsubUrl("/2/user/logout/");

    public static final String USER_UPDATE_URL = buildIsubUrl("/2/user/update/v2/");
    public static final String MODIFY_GENDER_URL = buildIbUrl("/2/essay/zone/modify_gender/");
    public static final String USER_PROFILE_URL = buildIsubUrl("/2/user/profile/v2/");
    public static final String UPLOAD_PHOTO_URL = buildIsubUrl("/2/user/upload_photo/");

    public static final String FOLLOWED_URL = buildIbUrl("/user/followed/");
    public static final String FOLLOWING_URL = buildIbUrl("/user/following/");
    public static final String SUGGEST_USERS_URL = buildIsubUrl("/2/relation/suggest_users/");
    public static final String PLATFORM_FRIENDS_URL = buildIsubUrl("/2/relation/platform_friends/");
    public static final String RELATION_COUNTS_URL = buildIsubUrl("/2/relation/counts/v2/");
    public static final String FOLLOW_URL = buildIsubUrl("/2/relation/follow/");
    public static final String UNFOLLOW_URL = buildIsubUrl("/2/relation/unfollow/");
    public static final String INVITE_URL = buildIsubUrl("/2/relation/invite/");

    public static final String GET_FAVORITES_URL = buildIsubUrl("/2/data/get_favorites/");
    public static final String FAVORITE_USERS_URL = buildIsubUrl("/2/data/favorite_users/");
    public static final String GET_COMMENTS_URL = buildIsubUrl("/2/data/v4/get_comments/");
    public static final String GET_ESSAY_COMMENTS_URL = buildIsubUrl("/2/data/get_essay_comments/");
    public static final String ALL_COMMENTS_URL = buildIbUrl("/2/article/v3/all_comments/");
    public static final String NEW_COMMENTS_URL = buildIsubUrl("/2/data/v1/get_new_comments/");

    public static final String POST_MESSAGE_URL = buildIsubUrl("/2/data/post_message/");
    public static final String SHARE_MESSAGE_URL = buildIsubUrl("/2/data/share_message/");
    public static final String ITEM_ACTION_URL = buildIsubUrl("/2/data/item_action/");
    public static final String BATCH_ACTION_URL = buildIsubUrl("/user_data/batch_action/");
    public static final String BATCH_ITEM_ACTION_URL = buildIsubUrl("/2/data/batch_item_action/");
    public static final String COMMENT_ACTION_URL = buildIsubUrl("/2/data/comment_action/");
    public static final String GET_UPDATES_URL = buildIsubUrl("/2/data/get_updates/");
    public static final String APP_SHARE_URL = buildIsubUrl("/2/data/v2/app_share/");
    public static final String DELETE_COMMENT_URL = buildIsubUrl("/2/data/delete_comment/");

    public static final String RECENT_UPDATE_URL = buildIsubUrl("/10/update/recent/");
    public static final String UPDATE_COUNT_URL = buildIsubUrl("/10/update/count/");

    public static final String USER_UPDATE_NOTIFY_URL = buildIsubUrl("/13/update/user/");
    public static final String USER_UPDATE_COUNT_URL = buildIsubUrl("/13/update/user/count/");

    public static final String NOTIFICATIONS_URL = buildIsubUrl("/2/update/notifications/");
    public static final String DELETE_NOTIFICATION_URL = buildIsubUrl("/2/update/delete_notification/");
    public static final String UGC_DELETE_URL = buildIbUrl("/2/essay/ugc/delete/");

    public static final String ESSAY_PROFILE_URL = buildIbUrl("/2/essay/profile/");
    public static final String ZONE_USER_PROFILE_URL = buildIbUrl("/2/essay/zone/user/profile/");

    /**
     * Array positions are the action codes; index 0 and the null holes are unused slots, so names
     * keep fixed numbers, e.g. share_qq is 15 and share_qzone is 17.
     */
    private static final String ACTION_NAMES[] = new String[]{null, "digg",
            "bury", "download", "repin", "unrepin", "play", "share", "comment",
            "dislike", "undislike", "share_weixin", "share_wx_moments",
            "share_system", null, "share_qq", null, "share_qzone",};
    private static final ConcurrentHashMap<String, Integer> ACTION_CODES = new ConcurrentHashMap<String, Integer>();
    // maps each action name to its index in ACTION_NAMES
    static {
        int size = ACTION_NAMES.length;
        // Starts at 1 and skips null or empty entries, because ConcurrentHashMap rejects null
        // keys; e.g. digg maps to 1 and share_system to 13.
        for (int i = 1; i < size; i++) {
            if (!StringUtils.isEmpty(ACTION_NAMES[i])) {
                ACTION_CODES.put(ACTION_NAMES[i], i);
            }
        }
    }

    /**
     * Indices into PLATFORM_NAMES; with these values qzone_sns (index 4) comes first, then
     * sina_weibo, qq_weibo, renren_sns, kaixin_sns and weixin.
     */
    public static final int[] PLATFORM_ORDER = new int[]{4, 0, 1, 2, 3, 5};
    public static final String[] PLATFORM_NAMES = new String[]{"sina_weibo", "qq_weibo", "renren_sns",
            "kaixin_sns", "qzone_sns", "weixin"};
    public static final int[] EMPTY_INTS = new int[0];
    public static final int[] EMPTY_INTS_ALT = new int[0];





    /**
     * Cached profile of the signed-in user, reset to these defaults when the session is cleared
     * and written to preferences by saveState.
     */
    private boolean loggedIn = false;
    private String userName = "";
    private String mobile = "";
    private int gender = 0;
    private String screenName = "";
    private String description = "";
    private int score = 0;
    private long userId = 0;
    private String accessToken = "";

    private boolean bound;
    private String avatarUrl;
    private boolean verified;


    /**
     * stateVersion increases on each load and on each clearing of a logged-in session; the message
     * handlers copy it into pendingVersion and lastSeenVersion or reset lastSeenVersion to -1.
     */
    private int stateVersion = 0;
    private int lastSeenVersion = 0;
    private int pendingVersion = 0;
    private long lastUpdateTime = 0;
    private PlatformBinding pendingBinding = null;
    private long pgcMediaId = 0;
    private String pgcAvatarUrl = "";
    private String pgcName = "";

    final Context appContext;
    private WeakSet<ISpipeLoginListener> loginListeners = new WeakSet<ISpipeLoginListener>();
    private WeakSet<ISpipeStatusListener> statusListeners = new WeakSet<ISpipeStatusListener>();
    /**
     * Bound to the main looper with this object as listener, so results posted from worker threads
     * are handled by onMessage on the main thread.
     */
    protected final WeakHandler handler = new WeakHandler(Looper.getMainLooper(),
            this);

    /**
     * Set to the current time when a logout or check starts and when a state message is applied.
     */
    long lastRequestTime = 0;
    private boolean stateLoaded;
    private final PlatformBinding platforms[];
    private final PlatformBinding platformsAlt[];
    private final PlatformBinding platformsEmpty[];
    private final PlatformBinding platformsByName[];
    private final PlatformBinding platformsExtra[];

    private SessionManager(Context appContext) {
        // Keeps the application context rather than the one passed in, so the long-lived instance
        // holds no reference to a shorter-lived component context.
        this.appContext = appContext.getApplicationContext();
        stateLoaded = false;

        // platforms, platformsAlt and platformsByName all refer to this one array holding
        // PlatformBinding.DEFAULT, so a change made through one is seen through the others.
        platforms = new PlatformBinding[]{PlatformBinding.DEFAULT};
        platformsAlt = platforms;
        platformsEmpty = new PlatformBinding[0];
        platformsByName = platforms;
        platformsExtra = new PlatformBinding[0];
    }

    /**
     * Listeners added here receive every result passed to notifyLoginListeners.
     */
    public void addLoginListener(ISpipeLoginListener listener) {
        loginListeners.add(listener);
    }

    /**
     * Starts logout on a new thread; the outcome reaches onMessage as 1017 on success or as 1018
     * with an error code in arg1.
     */
    public void logoutAsync() {
        lastRequestTime = System.currentTimeMillis();
        new Thread() {
            @Override
            public void run() {
                doLogout();
            }
        }.start();
    }

    void doLogout() {
        // Starts at 18, which handleLogoutResult maps to the unknown-failure text, and changes
        // only when an exception yields a network error code.
        int logoutError = 18;
        String resultData = null;
        try {
            if (Logger.isDebugEnabled()) {
                Logger.debug("record_response", "account request logout");
            }
            UrlBuilder ub = new UrlBuilder(AccountUrls.logoutPath);
            // uid and access_token are added only when set, so a logged-out instance sends the
            // request without them.
            if (userId > 0) {
                ub.addParam("uid", userId);

            }
            if (!TextUtils.isEmpty(accessToken)) {
                ub.addParam("access_token", accessToken);
            }
            resultData = NetworkUtils.httpGet(1024, ub.toString());
            if (Logger.isDebugEnabled()) {
                Logger.debug("record_response", "account response logout, response:" + resultData);
            }
            if (!StringUtils.isEmpty(resultData)) {
                JSONObject result = new JSONObject(resultData);
                // getString throws JSONException when message is missing; the catch below turns
                // that into a code from AppUtil.
                String message = result.getString("message");
                if ("success".equals(message)) {
                    // Success only posts 1017; the local session is cleared later in onMessage, on
                    // the main thread.
                    handler.sendEmptyMessage(1017);
                    return;
                }
            }

        } catch (Throwable e) {
            logoutError = AppUtil.getNetworkErrorCode(appContext, e);
        }
        // Reached on a non-success reply, an empty body or an exception; arg1 carries the error
        // code.
        Message msg = handler.obtainMessage(1018);
        msg.arg1 = logoutError;
        handler.sendMessage(msg);
    }

    /**
     * Runs the safe-password check on a new thread; onMessage receives 1053 with the verify fields
     * or 1054 with an error code.
     */
    public void checkSafePasswordAsync() {
        lastRequestTime = System.currentTimeMillis();
        new Thread() {
            @Override
            public void run() {
                doCheckSafePassword();
            }
        }.start();
    }

    void doCheckSafePassword() {
        int checkError = 18;
        try {
            UrlBuilder ub = new UrlBuilder(AccountUrls.checkUserPath);
            if (userId > 0) {
                ub.addParam("uid", userId);
            }
            if (!TextUtils.isEmpty(accessToken)) {
                ub.addParam("access_token", accessToken);
            }
            ub.addParam("check_safe", 1);

            String jsonData = NetworkUtils.httpGet(1024, ub.toString());
            if (!StringUtils.isEmpty(jsonData)) {
                JSONObject json = new JSONObject(jsonData);
                final String message = json.getString("message");
                JSONObject data = null;
                // On a non-success reply, error_code 1 in data becomes 115 (token-expired text,
                // session cleared) and any other value keeps 18; getJSONObject throws when data is
                // absent, which the catch turns into a network code.
                if (!"success".equals(message)) {
                    data = json.getJSONObject("data");
                    int error_code = data.optInt("error_code", 0);
                    if (error_code == 1) {
                        checkError = 115;
                    }
                } else {
                    data = json.getJSONObject("data");
                    int verifyResult = data.optInt("verify_result", 0);
                    int safeStatus = data.optInt("safe_password", 1);
                    int needVerify = data.optInt("need_verify", 0);
                    // verify_result 1 reports success with safe_password (default 1) in arg1 and
                    // need_verify (default 0) in arg2; 0, including a missing field, becomes 114;
                    // any other value falls through with 18.
                    if (verifyResult == 1) {
                        Message msg = handler.obtainMessage(1053);
                        msg.arg1 = safeStatus;
                        msg.arg2 = needVerify;
                        handler.sendMessage(msg);
                        return;
                    }
                    if (verifyResult == 0) {
                        checkError = 114;
                    }
                }
            }

        } catch (Throwable e) {
            checkError = AppUtil.getNetworkErrorCode(appContext, e);
        }
        Message msg = handler.obtainMessage(1054);
        msg.arg1 = checkError;
        handler.sendMessage(msg);
    }

    public void clearLoginState() {
        clearLocalSession(true);
    }

    /**
     * Does nothing when already logged out. Otherwise resets the profile fields, gives AppLog a
     * user id of 0, bumps stateVersion and aligns both other counters with it, and persists the
     * result; the pgc fields and bound keep their values.
     */
    void clearLocalSession(boolean notifyServer) {
        if (loggedIn) {
            loggedIn = false;
            userId = 0;
            AppLog.setUserId(userId);
            userName = "";
            mobile = "";
            gender = 0;
            screenName = "";
            description = "";
            score = 0;
            verified = false;
            avatarUrl = "";
            stateVersion++;
            lastSeenVersion = stateVersion;
            pendingVersion = stateVersion;
            accessToken = "";

            // Selections stay set, but saveState writes only connected platforms into the
            // selection lists, so the stored lists become empty.
            for (PlatformBinding binding : platformsByName) {
                binding.connected = false;
            }
            saveState(appContext);
        }
    }

    /**
     * Runs on the main looper; each case turns a posted result code into state changes and
     * listener callbacks, and unknown codes are ignored.
     */
    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                // A positive arg1 is an error reported as failure with that value; otherwise
                // success with 0.
                if (msg.arg1 > 0) {
                    notifyLoginListeners(1000, false, msg.arg1, null);
                    break;
                }
                notifyLoginListeners(1000, true, 0, null);
                break;
            case 1001:
                // pendingVersion catches up with stateVersion and lastSeenVersion is reset to -1
                // before the LoginResponse in obj is applied.
                pendingVersion = stateVersion;
                lastSeenVersion = -1;
                applyStateMessage(msg);
                break;
            case 1002:
                lastSeenVersion = -1;
                handleStatesFailure(msg);
                break;
            case 1007: {
                // The local userName shadows the field; when obj is a String both the name and
                // screen name take it, and status listeners are told of success even when obj is
                // not a String.
                String userName = null;
                if (msg.obj instanceof String) {
                    userName = (String) msg.obj;
                    this.userName = userName;
                    this.screenName = userName;
                }
                notifyStatusListeners(true, 0, null);
            }
            break;
            case 1008:
                String errorString = null;
                // A non-String obj leaves the message null; arg1 is passed on as the error code.
                if (msg.obj instanceof String) {
                    errorString = (String) msg.obj;
                }
                notifyStatusListeners(false, msg.arg1, errorString);
                break;
            case 1017:
                // The session is cleared before listeners are told, so they already see the
                // logged-out state.
                clearLoginState();
                notifyLoginListeners(1017, true,
                        0, null);
                break;
            case 1018:
                handleLogoutResult(msg.arg1);
                break;
            case 1053:
                final int safeStatus = msg.arg1;
                final int needVerify = msg.arg2;
                // Values travel as strings in the extra map, e.g. safe_password=1 and
                // need_verify=0, and the success text resource id is passed where an error text is
                // otherwise given.
                Map<String, String> extraMap = new HashMap<String, String>();
                extraMap.put("safe_password", String.valueOf(safeStatus));
                extraMap.put("need_verify", String.valueOf(needVerify));
                int messageResId = ResourceFinder.getInstance().getIdentifier("string", "ss_user_check_success");
                notifyLoginListeners(1053, true, messageResId, extraMap);
                break;
            case 1054:
                handleCheckResult(msg.arg1);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a check error code to a string resource id and always reports failure with it; 114 and
     * 115 also clear the local session, 12, 14 and 15 pick the connection, timeout and
     * network-error texts, and 18 or any unlisted code the unknown text.
     */
    void handleCheckResult(int errorCode) {
        int errInfo = 0;
        switch (errorCode) {
            case 114:
                this.clearLocalSession(false);
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_user_check_success");
                break;
            case 115:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_user_check_token_expire");
                this.clearLocalSession(false);
                break;
            case 12:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_user_check_fail_no_connection");
                break;
            case 14:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_user_check_fail_network_timeout");
                break;
            case 15:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_user_check_fail_network_error");
                break;
            case 18:
            default:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_user_check_fail_unknown");
                break;
        }
        notifyLoginListeners(1054, false, errInfo, null);
    }

    /**
     * Logout failures leave the session untouched; only the text depends on the code, e.g. 14
     * picks the timeout text and 18 or any unlisted code the unknown one.
     */
    void handleLogoutResult(int reason) {
        int errInfo = 0;
        switch (reason) {

            case 12:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_logout_fail_no_connection");
                break;
            case 14:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_logout_fail_network_timeout");
                break;
            case 15:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_logout_fail_network_error");
                break;
            case 18:
            default:
                errInfo = ResourceFinder.getInstance().getIdentifier("string", "ss_logout_fail_unknown");
                break;
        }
        notifyLoginListeners(1018, false, errInfo, null);
    }

    /**
     * Merges a LoginResponse into the cached state, setting changed whenever a stored value
     * differs so that preferences are written only then. Listeners are always notified with
     * msg.what, with success true only when the response had a positive user id and a non-empty
     * token.
     */
    public void applyStateMessage(Message msg) {
        lastRequestTime = System.currentTimeMillis();
        boolean changed = false;
        boolean success = false;
        // Remains the unknown-failure text unless a valid login replaces it with msg.arg1; a
        // non-LoginResponse obj skips every update and reports failure with it.
        int errorString = ResourceFinder.getInstance().getIdentifier("string", "ss_states_fail_unknown");
        if (msg.obj instanceof LoginResponse) {
            LoginResponse loginResult = (LoginResponse) msg.obj;
            LoginResponse.UserNameInfo info = loginResult.userNameInfo;
            long userId = loginResult.userId;
            final String accessToken = loginResult.accessToken;
            // Both a positive id and a token are needed to treat the response as logged in;
            // otherwise an existing session is reset in the else branch.
            if (userId > 0 && !StringUtils.isEmpty(accessToken)) {
                final boolean oldLoggedIn = this.loggedIn;
                if (!oldLoggedIn) {
                    this.loggedIn = true;
                    changed = true;
                    try {
                        // Synced only on the logged-out to logged-in transition.
                        CookieSyncManager.getInstance().sync();
                    } catch (Exception e) {
                        // a failed cookie sync is ignored
                    }
                }
                if (this.userId != userId) {
                    this.userId = userId;
                    AppLog.setUserId(userId);
                    changed = true;
                }
                // Empty then-branch: only a differing token is copied and marks a change.
                if (this.accessToken.equals(loginResult.accessToken)) {
                } else {
                    this.accessToken = loginResult.accessToken;
                    changed = true;
                }
                this.loggedIn = true;
                success = true;
                errorString = msg.arg1;
                // Without userNameInfo only the login flag, id and token are updated; profile
                // fields and platforms stay as they were.
                if (info != null) {
                    // Each profile field is copied only when it differs from the cached value, and
                    // every difference sets changed.
                    if (!StringUtils.isEqual(this.userName, info.userName)) {
                        changed = true;
                        this.userName = info.userName;
                    }

                    if (!StringUtils.isEqual(this.mobile, info.mobile)) {
                        changed = true;
                        this.mobile = info.mobile;
                    }

                    if (!StringUtils.isEqual(this.screenName, info.screenName)) {
                        changed = true;
                        this.screenName = info.screenName;
                    }

                    if (this.gender != info.gender) {
                        changed = true;
                        this.gender = info.gender;
                    }

                    if (!StringUtils.isEqual(this.description, info.description)) {
                        changed = true;
                        this.description = info.description;
                    }

                    if (!StringUtils.isEqual(this.avatarUrl, info.avatarUrl)) {
                        changed = true;
                        this.avatarUrl = info.avatarUrl;
                    }

                    if (this.verified != info.verified) {
                        changed = true;
                        this.verified = info.verified;
                    }

                    if (!StringUtils.isEqual(this.pgcAvatarUrl, info.pgcAvatarUrl)) {
                        changed = true;
                        this.pgcAvatarUrl = info.pgcAvatarUrl;
                    }

                    if (!StringUtils.isEqual(this.pgcName, info.pgcName)) {
                        changed = true;
                        this.pgcName = info.pgcName;
                    }

                    if (this.pgcMediaId != info.pgcMediaId) {
                        changed = true;
                        this.pgcMediaId = info.pgcMediaId;
                    }

                    // bound is overwritten without setting changed, so a difference in it alone
                    // does not cause a save.
                    bound = info.bound;
                    // Each platform is marked disconnected, then reconnected only if the response
                    // lists it by name. On a fresh login earlier selections are cleared and a
                    // connected platform is selected for both sharing and publishing, except
                    // qzone_sns, which stays unselected.
                    for (PlatformBinding binding : platforms) {
                        binding.connected = false;
                        if (!oldLoggedIn) {
                            if (binding.platformSelected || binding.publishSelected) {
                                changed = true;
                            }
                            binding.platformSelected = false;
                            binding.publishSelected = false;
                        }
                        PlatformBinding infoBinding = info.platformsByName.get(binding.platformName);
                        if (infoBinding != null) {
                            binding.connected = true;
                            binding.userName = infoBinding.userName;
                            binding.avatarUrl = infoBinding.avatarUrl;
                            binding.verified = infoBinding.verified;
                            binding.screenName = infoBinding.screenName;
                            binding.userId = infoBinding.userId;
                            // changed is set whenever the pair was not already both true,
                            // including for qzone_sns, which is then left unselected.
                            if (!oldLoggedIn) {
                                if (!(binding.platformSelected && binding.publishSelected)) {
                                    changed = true;
                                }
                                if (!"qzone_sns".equals(binding.platformName)) {
                                    binding.platformSelected = true;
                                    binding.publishSelected = true;
                                }
                            }
                            // saveState stores only positive expiry times, so -1 drops this
                            // platform from the saved expiry object.
                            binding.expireTime = -1;
                        }
                    }
                }
            } else if (this.loggedIn) {
                // Resets the login flag, id, token and profile fields; mobile, the version
                // counters, AppLog's user id and platform flags keep their values.
                this.loggedIn = false;
                this.userId = 0;
                this.accessToken = "";
                userName = "";
                gender = 0;
                screenName = "";
                avatarUrl = "";
                description = "";
                score = 0;
                verified = false;
                changed = true;
            }
            if (changed) {
                saveState(appContext);
            }
        }
        notifyLoginListeners(msg.what, success, errorString, null);
    }

    /**
     * Calls each registered listener with the same arguments; null entries are skipped.
     */
    void notifyLoginListeners(int what, boolean success, int errorString, Map<String, String> extraMap) {
        for (ISpipeLoginListener listener : loginListeners) {
            if (listener != null) {
                listener.notifyLoginListeners(what, success, errorString, extraMap);
            }
        }
    }

    void notifyStatusListeners(boolean success, int errCode, String errMsg) {
        for (ISpipeStatusListener listener : statusListeners) {
            if (listener != null) {
                listener.onStatusChanged(success, errCode, errMsg);
            }
        }
    }

    /**
     * Chooses the failure text from the error code, starting from the unknown text that 18 and
     * unlisted codes keep, and always reports failure with msg.what.
     */
    protected void handleStatesFailure(Message msg) {
        int errorCode = msg.arg1;
        int errorString = ResourceFinder.getInstance().getIdentifier("string", "ss_states_fail_unknown");
        switch (errorCode) {
            case 12: {
                errorString = ResourceFinder.getInstance().getIdentifier("string", "ss_states_fail_no_connection");
                break;
            }
            case 14: {
                errorString = ResourceFinder.getInstance().getIdentifier("string", "ss_states_fail_network_timeout");
                break;
            }
            case 15: {
                errorString = ResourceFinder.getInstance().getIdentifier("string", "ss_states_fail_network_error");
                break;
            }
            case 18:
                break;
            case 105: {
                // Whether or not clearing bumps stateVersion, lastSeenVersion ends equal to it,
                // since clearLocalSession copies the new value too.
                lastSeenVersion = stateVersion;
                errorString = ResourceFinder.getInstance().getIdentifier("string", "ss_states_fail_session_expire");
                this.clearLocalSession(false);
                break;
            }
            case 111: {
                errorString = ResourceFinder.getInstance().getIdentifier("string", "ss_states_fail_bind_account");
                break;
            }
            default:
                break;
        }
        notifyLoginListeners(msg.what, false, errorString, null);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getUserName() {
        return userName;
    }

    public long getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Reads the stored session once per instance; later calls return at once even with another
     * context. Absent keys load as logged out with empty strings and zeros.
     */
    public void loadState(Context context) {
        if (stateLoaded) {
            return;
        }
        stateLoaded = true;
        SharedPreferences prefs = context.getSharedPreferences("com.ss.spipe_setting", Context.MODE_PRIVATE);
        loggedIn = prefs.getBoolean("is_login", false);
        accessToken = prefs.getString("access_token", "");
        userId = prefs.getLong("user_id", 0);
        userName = prefs.getString("user_name", "");
        mobile = prefs.getString("mobile", "");
        gender = prefs.getInt("user_gender", 0);
        screenName = prefs.getString("screen_name", "");
        verified = prefs.getBoolean("user_verified", false);
        avatarUrl = prefs.getString("avatar_url", "");
        description = prefs.getString("user_description", "");
        score = prefs.getInt("user_score", 0);
        pgcMediaId = prefs.getLong("pgc_mediaid", 0);
        pgcAvatarUrl = prefs.getString("pgc_avatar_url", "");
        pgcName = prefs.getString("pgc_name", "");

        // Repairs inconsistent stored pairs: a login flag without a positive id is dropped and an
        // id without the flag is zeroed, e.g. is_login=true with user_id=0 loads as logged out
        // with id 0.
        if (loggedIn && userId <= 0) {
            loggedIn = false;
            userId = 0;
        } else if (!loggedIn && userId > 0) {
            userId = 0;
        }
        stateVersion++;
        try {
            Map<String, String> nameMap = new HashMap<String, String>();
            // Selections are stored as comma-separated platform names, as written by saveState;
            // names that match no platform are ignored.
            String names = prefs.getString("platforms", null);
            String publishNames = prefs.getString("publish_selected_platforms", null);
            String jsonExpireTime = prefs.getString("expire_platforms", null);
            JSONObject object;
            // A missing expiry string becomes an empty object, so the lookups below find nothing.
            if (StringUtils.isEmpty(jsonExpireTime)) {
                object = new JSONObject();
            } else {
                object = new JSONObject(jsonExpireTime);
            }
            if (!StringUtils.isEmpty(names)) {
                String[] arrayNames = names.split(",");
                if (arrayNames != null && arrayNames.length > 0) {
                    for (String name : arrayNames) {
                        nameMap.put(name, name);
                    }
                    for (PlatformBinding binding : platformsByName) {
                        if (nameMap.containsKey(binding.platformName)) {
                            binding.platformSelected = true;
                        }
                        // Expiry times are read only inside the non-empty selection branch; e.g.
                        // {"weixin":123} sets weixin's expireTime to 123, and platforms absent
                        // from the object keep their current value.
                        if (!(object.isNull(binding.platformName))) {
                            binding.expireTime = object.optLong(binding.platformName, -1);
                        }
                    }
                }
            }
            // The map is reused for the publish list, so clearing it keeps names from the first
            // list from marking publish selections.
            nameMap.clear();
            if (!StringUtils.isEmpty(publishNames)) {
                String[] arrayNames = publishNames.split(",");
                if (arrayNames != null && arrayNames.length > 0) {
                    for (String name : arrayNames) {
                        nameMap.put(name, name);
                    }
                    for (PlatformBinding binding : platformsByName) {
                        if (nameMap.containsKey(binding.platformName)) {
                            binding.publishSelected = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Malformed JSON stops the rest of the selection loading and is only logged; values
            // set before the exception stay.
            Logger.debug("accountsdk", "load selection exception: " + e);
        }
        try {
            Map<String, String> nameMap = new HashMap<String, String>();
            String names = prefs.getString("showed_platforms", null);
            if (!StringUtils.isEmpty(names)) {
                String[] arrayNames = names.split(",");
                if (arrayNames != null && arrayNames.length > 0) {
                    for (String name : arrayNames) {
                        nameMap.put(name, null);
                    }
                    for (PlatformBinding binding : platformsByName) {
                        if (nameMap.containsKey(binding.platformName)) {
                            binding.showed = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug("accountsdk", "load showed platform exception: " + e);
        }

        // Stored state never restores connections; they stay false until a LoginResponse marks
        // platforms connected.
        for (int i = 0; i < platforms.length; i++) {
            platforms[i].connected = false;
        }

        String sessionId = prefs.getString("session", null);
        Logger.debug("accountsdk", "loadSession: " + !StringUtils.isEmpty(sessionId));
        // move a stored session id into the WebView cookie store, then drop it from the preferences
        if (!StringUtils.isEmpty(sessionId)) {
            CookieManager cookieManager = CookieManager.getInstance();
            BasicClientCookie cookie = new BasicClientCookie("sessionid", sessionId);
            cookie.setDomain(".account.example");
            // The cookie header is built by hand: expiry is 30 days from now, formatted in GMT
            // with US day and month names, and Max-Age is 2591999 seconds, one less than 30 days.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            long expiryTime = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30;
            cookie.setExpiryDate(new Date(expiryTime));
            StringBuilder builder = new StringBuilder();
            builder.append("sessionid=").append(sessionId);
            builder.append("; Domain=").append(".account.example");
            builder.append("; expires=").append(sdf.format(new Date(expiryTime)));
            builder.append("; Max-Age=").append(60 * 60 * 24 * 30 - 1);
            builder.append("; Path=/");
            cookieManager.setCookie("http://i.account.example/", builder.toString());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("session");
            EditorCompat.apply(editor);
        }
        // AppLog gets the id only when positive; a logged-out load leaves AppLog's id as it was.
        if (userId > 0) {
            AppLog.setUserId(userId);
        }

    }

    /**
     * Serializes platform lists as comma-joined names and expiry times as a JSON object, then
     * writes every profile field through one editor. Only connected platforms enter the two
     * selection lists, so a connected weixin selected for both plus an unconnected qzone_sns gives
     * platforms=weixin.
     */
    public void saveState(Context context) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (PlatformBinding binding : platformsByName) {
            if (binding.connected && binding.platformSelected) {
                // first prevents a leading separator, giving a,b rather than ,a,b.
                if (!first) {
                    builder.append(",");
                }
                builder.append(binding.platformName);
                first = false;
            }
        }
        String names = builder.toString();

        builder = new StringBuilder();
        first = true;
        for (PlatformBinding binding : platformsByName) {
            if (binding.connected && binding.publishSelected) {
                if (!first) {
                    builder.append(",");
                }
                builder.append(binding.platformName);
                first = false;
            }
        }
        String publishNames = builder.toString();

        builder = new StringBuilder();
        first = true;
        // Showed platforms need no connection, unlike the two selection lists above.
        for (PlatformBinding binding : platformsByName) {
            if (binding.showed) {
                if (!first) {
                    builder.append(",");
                }
                builder.append(binding.platformName);
                first = false;
            }
        }
        String showedNames = builder.toString();

        JSONObject object = new JSONObject();
        for (PlatformBinding binding : platformsByName) {
            // Only positive expiry times are kept, so -1 and 0 leave a platform out of the object.
            if (binding.expireTime > 0) {
                try {
                    object.put(binding.platformName, binding.expireTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("com.ss.spipe_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("platforms", names);
        editor.putString("publish_selected_platforms", publishNames);
        editor.putString("expire_platforms", object.toString());
        editor.putString("showed_platforms", showedNames);
        // Any leftover session key is removed here as well, matching loadState's move of it into
        // the cookie store.
        editor.remove("session");
        editor.putBoolean("is_login", loggedIn);
        editor.putLong("user_id", userId);
        editor.putString("access_token", accessToken);
        editor.putString("user_name", userName);
        editor.putString("mobile", mobile);
        editor.putInt("user_gender", gender);
        editor.putString("screen_name", screenName);
        editor.putBoolean("user_verified", verified);
        editor.putString("avatar_url", avatarUrl);
        editor.putString("user_description", description);
        editor.putInt("user_score", score);
        editor.putLong("pgc_mediaid", pgcMediaId);
        editor.putString("pgc_avatar_url", pgcAvatarUrl);
        editor.putString("pgc_name", pgcName);
        EditorCompat.apply(editor);
    }

}
