/*
 * Sets up a single game SDK manager on top of the login base and routes payments, play-time
 * recording and the floating game button through it. init or initWithSdkType create the instance
 * once, publish it to LoginSdkBase and read the SDK name from resources. The constructor
 * initialises SSPayManager, copies any logged-in session to pay and AppLog, may start
 * GamePlayTimeRecorder and registers a started-activity counter. pay starts a payment directly
 * when a session exists and otherwise logs in first; a result of 1 from the first attempt triggers
 * a login and one retry. Login success shows the float button when allowed, and logout dismisses
 * it.
 */
package com.ss.android.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.ToastUtils;
import com.ss.android.game.sdk.ssview.FloatButtonManager;
import com.ss.android.game.sdk.ssview.GameBrowserActivity;
import com.ss.android.login.sdk.LoginAppData;
import com.ss.android.login.sdk.LoginSdkBase;
import com.ss.android.login.sdk.LogoutCallback;
import com.ss.android.login.sdk.StatusCallback;
import com.ss.android.login.sdk.session.SessionManager;
import com.ss.android.sdk.SdkConfig;
import com.ss.android.sdk.SdkType;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.common.applog.AppLog;
import com.ss.android.sdk.pay.PayRequestData;
import com.ss.android.sdk.pay.SSPayCallback;
import com.ss.android.sdk.pay.SSPayManager;

import java.util.List;

public class GameSdkManager extends LoginSdkBase {

    /**
     * Volatile so that the double-checked creation in init publishes a fully built manager to
     * other threads.
     */
    private static volatile GameSdkManager instance;
    /**
     * Default name, replaced in loadSdkName when the sdk_name string resource resolves.
     */
    private static String gameSdkName = "GameSdk";
    private final int sdkId = 317;
    private ActivityManager mActivityManager;
    /**
     * Changed by the lifecycle callbacks below and read by isAppInForeground on newer platforms.
     */
    private int startedActivityCount = 0;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    };

    /**
     * Once an instance exists, later calls are ignored, including any different credentials they
     * pass.
     */
    public static void init(Context context, String clientId, String clientSecret, String payKey) {
        if (instance == null) {
            synchronized (GameSdkManager.class) {
                if (instance == null) {
                    instance = new GameSdkManager(context, clientId, clientSecret, payKey);
                    loadSdkName(context);
                }
            }
        }
    }

    public static void initWithSdkType(Context context, String clientId, String clientSecret, String payKey, SdkType sdkType) {
        if (instance == null) {
            synchronized (GameSdkManager.class) {
                if (instance == null) {
                    instance = new GameSdkManager(context, clientId, clientSecret, payKey, sdkType);
                    loadSdkName(context);
                }
            }
        }
    }

    private static void loadSdkName(Context context) {
        // Runs before the context check, so LoginSdkBase gets the instance even with a null
        // context; a failed resource lookup keeps the default name.
        LoginSdkBase.setInstance(instance);
        if (context == null) {
            return;
        }
        try {
            Resources resource = context.getResources();
            gameSdkName = resource.getString(SdkConfig.getStringId("sdk_name"));
        } catch (Throwable t) {
        }
    }

    /**
     * Throws IllegalArgumentException until init or initWithSdkType has run.
     */
    public static GameSdkManager getInstance4() {
        if (instance == null) {
            throw new IllegalArgumentException("GameSdk not init");
        }
        return instance;
    }

    @Override
    public String getAppName() {
        return gameSdkName;
    }

    @Override
    public int getSdkVersion() {
        return sdkId;
    }

    @Override
    protected SdkAppData createHelper() {
        return new GameAppData(this);
    }

    /**
     * Both constructors do the same setup after the base constructor; they differ only in whether
     * an SDK type is passed to the base.
     */
    protected GameSdkManager(Context context, String clientId, String clientSecret, String payKey) {
        super(context, clientId, clientSecret);
        initAccount(context, clientId, clientSecret, payKey);
        registerLifecycleCallbacks(context);
    }

    protected GameSdkManager(Context context, String clientId, String clientSecret, String payKey, SdkType sdkType) {
        super(context, clientId, clientSecret, sdkType);
        initAccount(context, clientId, clientSecret, payKey);
        registerLifecycleCallbacks(context);
    }

    private void initAccount(Context context, String clientId, String clientSecret, String payKey) {
        if (Logger.isDebugEnabled()) {
            Logger.debug("record_response", "account request init, context:" + context + " clientId:" + clientId);
        }

        // Pay initialisation comes before the token sync below, which reaches SSPayManager through
        // getInstance.
        SSPayManager.init(context, clientId, payKey);
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isLoggedIn()){
            // Sync the access token and userId from SessionManager to SSPayManager and AppLog each time:
            SSPayManager.getInstance().setAccessToken(sessionManager.getAccessToken());
            AppLog.setUserId(sessionManager.getUserId());
        }
        // The recorder starts only when GameAppData enables it. startRecord reuses any recorder that is
        // already running.
        if (GameAppData.getInstance().isRecorderEnabled()) {
            GamePlayTimeRecorder.startRecord(context);
        }
    }

    private void registerLifecycleCallbacks(Context context) {
        // Lifecycle callbacks need API 14 and HONEYCOMB_MR2 is 13, so older platforms skip
        // registration and isAppInForeground falls back to the task list.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2){
            return;
        }
        if (context == null){
            return;
        }
        Application app = null;
        if (context instanceof Application){
            app = (Application)context;
        } else {
            // A non-Application context is replaced by its application context, which is cast to
            // Application.
            app = (Application)context.getApplicationContext();
        }
        if (app != null){
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    private SSPayCallback wrapPayCallback(final Activity activity, final PayRequestData payRequestData, final SSPayCallback callback) {
        return new SSPayCallback() {
            @Override
            public void onPayResult(int errorCode, String errorMsg) {
                if (Logger.isDebugEnabled()) {
                    Logger.debug("record_response", "account response pay, sscode:" + errorCode + " result:" + errorMsg);
                }
                // Every result is reported as an event with its code, including code 1, which is
                // then retried.
                sendEvent("SDK_GAME", "pay_result", errorCode, 0, true, null);
                // Codes 0, -1 and -2 show no toast; any other code shows errorMsg to the user.
                if (errorCode != 0
                        && errorCode != -1
                        && errorCode != -2) {
                    ToastUtils.showToast(activity, errorMsg);
                }

                // Code 1: not logged in, log in and retry the payment; the caller is told the
                // retry's result (or the login failure) instead of this code.
                if (errorCode == 1) {
                    GameSdkManager.this.login(activity, 2, createLoginCallback(activity, payRequestData, callback));
                    return;
                }
                if (callback != null) {
                    callback.onPayResult(errorCode, errorMsg);
                }
            }
        };
    }

    /**
     * Builds the login callback for the retry after code 1; its inner pay callback has no code-1
     * branch, so a second not-logged-in result goes straight to the caller instead of starting
     * another login.
     */
    private StatusCallback createLoginCallback(final Activity activity, final PayRequestData payRequestData, final SSPayCallback callback) {
        return new StatusCallback() {
            @Override
            public void onSuccess(String accessToken, long uid) {
                SSPayManager.getInstance().setAccessToken(accessToken);
                AppLog.setUserId(uid);

                SSPayCallback payCallback = new SSPayCallback() {

                    @Override
                    public void onPayResult(int errorCode, String errorMsg) {
                        if (Logger.isDebugEnabled()) {
                            Logger.debug("record_response", "account response pay, sscode:" + errorCode + " result:" + errorMsg);
                        }
                        // Same toast rule as the first attempt: only codes other than 0, -1 and -2
                        // are shown.
                        if (errorCode != 0 && errorCode != -1 && errorCode != -2) {
                            ToastUtils.showToast(activity, errorMsg);
                        }
                        if (callback != null) {
                            callback.onPayResult(errorCode, errorMsg);
                        }
                    }
                };
                SSPayManager.getInstance().startPay(activity, payRequestData, payCallback);
            }

            @Override
            public void onException(Exception ex) {
                // With a null activity the login failure is neither shown nor passed to the
                // callback.
                if (activity != null) {
                    String userMsg = activity.getResources().getString(ResourceFinder.getInstance().getIdentifier("string", "pay_result_login_fail"));
                    ToastUtils.showToast(activity, userMsg);
                    if (callback != null) {
                        callback.onPayResult(-2, userMsg);
                    }
                }
            }
        };
    }

    /**
     * The wrapper is built first so that both the direct payment and the post-login payment get
     * the code-1 retry and the toast handling.
     */
    public void pay(final Activity activity, final PayRequestData payRequestData, final SSPayCallback callback) {
        final SSPayCallback ssPayCallback = wrapPayCallback(activity, payRequestData, callback);
        SessionManager sessionManager = SessionManager.getInstance();
        if (Logger.isDebugEnabled()) {
            Logger.debug("record_response", "account request pay, act:" + activity + " payRequestData:" + payRequestData + " ssPayCallback:" + callback);
        }
        if (sessionManager.isLoggedIn()) {
            // Sync the access token and userId from SessionManager to SSPayManager and AppLog each time:
            SSPayManager.getInstance().setAccessToken(sessionManager.getAccessToken());
            AppLog.setUserId(sessionManager.getUserId());
            SSPayManager.getInstance().startPay(activity, payRequestData, ssPayCallback);
        } else {
            // The not-logged-in case is reported as a pay_result event with code 1 before the
            // login starts.
            sendEvent("SDK_GAME", "pay_result", 1, 0, true, null);
            login(activity, 2, new StatusCallback() {
                @Override
                public void onSuccess(String accessToken, long uid) {
                    SSPayManager.getInstance().setAccessToken(accessToken);
                    AppLog.setUserId(uid);
                    // The payment after login uses the wrapped callback, so a result of 1 here
                    // would start another login.
                    SSPayManager.getInstance().startPay(activity, payRequestData, ssPayCallback);
                }

                @Override
                public void onException(Exception ex) {
                    if (activity != null) {
                        String userMsg = activity.getResources().getString(ResourceFinder.getInstance().getIdentifier("string", "pay_result_login_fail"));
                        ToastUtils.showToast(activity, userMsg);
                        if (callback != null) {
                            callback.onPayResult(-2, userMsg);
                        }
                    }
                }
            });
        }

    }

    public void onResume(Activity activity) {
        if (activity != null) {
            AppLog.onActivityResumed(activity);
        }
    }

    public void onPause(Activity activity) {
        if (activity != null) {
            AppLog.onActivityPaused(activity);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // The activity result goes to the login base first and then to SSPayManager.
        super.handleActivityResult(requestCode, resultCode, intent);
        SSPayManager.getInstance().onActivityResult(requestCode, resultCode, intent);
    }

    public void showFloatView(Context context) {
        // Default placement: fixed to the left edge at x 0, y 200.
        showGameView(context, true, 0, 200);
    }

    public void showGameView(Context context, boolean leftFixed, int initX, int initY) {
        FloatButtonManager.getOrCreate(context, leftFixed).updatePosition(initX, initY);
    }

    public void closeGameView() {
        // dismissFloat does nothing when there is no float button (getInstance would throw).
        FloatButtonManager.dismissFloat();
    }

    public void openBrowser(Context context, String wapUrl) {
        try {
            Intent intent = new Intent(context, GameBrowserActivity.class);
            // A null wapUrl makes the StringBuilder constructor throw, and the catch below prints
            // it.
            StringBuilder sb = new StringBuilder(wapUrl);
            NetworkUtils.appendCommonParams(sb);
            intent.setData(Uri.parse(sb.toString()));
            // NEW_TASK lets a non-Activity context, such as the application context, start the
            // browser.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The logout callback and logout-toast flag are handed to the float button only when the float
     * button is allowed.
     */
    public void login(Activity activity, int thirdPartyId, StatusCallback loginCallback, LogoutCallback logoutCallback, boolean showLogoutToast) {
        super.login(activity, thirdPartyId, loginCallback);
        if (LoginAppData.getLoginInstance().isGameFloatBtnAllowed()) {
            FloatButtonManager.setCallback(logoutCallback, showLogoutToast);
        }
    }

    @Override
    protected void onLoginSucceeded(Activity activity) {
        // The float button appears only when LoginAppData allows it, the same check login uses
        // before handing over the logout callback.
        if (LoginAppData.getLoginInstance().isGameFloatBtnAllowed()) {
            showFloatView(activity);
        }
    }

    @Override
    protected void onLogoutSucceeded() {
        closeGameView();
    }

    public boolean isAppInForeground(Context context) {
        try {
            // Above API 13 the lifecycle counter decides; older platforms compare the top running
            // task's package with the context's, and failures such as an empty task list print a
            // stack trace and yield false.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                return startedActivityCount > 0;
            }
            if (mActivityManager == null) {
                mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            }
            final List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
            final ComponentName topActivity = tasks.get(0).topActivity;
            final String currentPackageName = topActivity.getPackageName();
            final String ourPackageName = context.getPackageName();
            if (currentPackageName != null && currentPackageName.equals(ourPackageName)) {
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

}
