/*
 * Process-wide logger that adapts the base applog machinery to this SDK by supplying header keys,
 * a registration URL, the store, the sender and two extra header fields: access token and client
 * key. getInstance and initialize build the single instance lazily under LOCK, and return null
 * once stopped is set. Building it fills the header, restores a saved access token, and then, only
 * if the header was valid, starts a worker thread and installs the instance as default uncaught
 * exception handler. A registration response can carry a new access token, which goes into the
 * header and the "applog_stats" preferences, where loadStats finds it on the next start. The
 * static entry points for activities, events, user id and user agent forward to the instance.
 */
package com.ss.android.sdk.common.applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.ss.android.task.applog.BaseAppLog;
import com.ss.android.task.applog.BaseLogSender;
import com.ss.android.task.applog.BaseLogStore;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.StringUtils;

import java.util.Map;

import org.json.JSONObject;

public class AppLog extends BaseAppLog {
    /**
     * Guards creation of instance and the read of stopped, in both getInstance and
     * addIdentityParams.
     */
    private static final Object LOCK = new Object();
    /**
     * Header keys; AppLog, AppLogSender and AppLogStore all return this same array from
     * getHeaderKeys.
     */
    public static final String[] PARAM_NAMES = {"appkey", "udid", "openudid", "sdk_version", "package", "channel", "display_name", "app_version", "version_code", "timezone", "access", "os", "os_version", "os_api", "device_model", "language", "resolution", "display_density", "mc", "carrier", "clientudid", "install_id", "device_id", "sig_hash", "aid", "push_sdk", "rom", "access_token", "client_key", "ut", "uid"};
    private static AppLog instance = null;
    /**
     * Static so it can be set before the instance exists; fillHeader copies it at construction and
     * addIdentityParams reads it on each call.
     */
    private static String clientKey = "";
    /**
     * Stays empty until loadStats restores a saved token or a registration response supplies a new
     * one.
     */
    private String accessToken = "";
    private static int sdkVersion = 1;

    public static void addIdentityParams(Map<String, String> map) {
        AppLog appLog;
        synchronized (LOCK) {
            // The instance is read under LOCK and its fields afterwards; when stopped or not yet
            // created, the map is left untouched.
            appLog = stopped ? null : instance;
        }
        if (appLog != null) {
            // Each id is added only when non-null, so a missing id leaves its key unset instead of
            // mapping it to null.
            if (appLog.openUdid != null) {
                map.put("openudid", appLog.openUdid);
            }
            if (appLog.clientUdid != null) {
                map.put("clientudid", appLog.clientUdid);
            }
            if (appLog.installId != null) {
                map.put("install_id", appLog.installId);
            }
            if (appLog.deviceId != null) {
                map.put("device_id", appLog.deviceId);
            }
            if (appLog.accessToken != null) {
                map.put("access_token", appLog.accessToken);
            }
            if (clientKey != null) {
                map.put("client_key", clientKey);
            }
            // The numeric user id is written as text, so an id of 0 becomes "0".
            String uid = String.valueOf(userId.get());
            if (uid != null) {
                map.put("user_id", uid);
            }
        }
    }

    public static void setSdkVersion(int version) {
        // Kept statically, so a version set before initialize (AbsSdk.init) reaches the header
        // that fillHeader writes when the instance is created.
        sdkVersion = version;
    }

    private AppLog(Context context) {
        super(context);
        // If writing the SDK fields fails, headerValid is false and neither the worker thread nor
        // the exception handler is set up, while loadStats still runs.
        headerValid = fillHeader(header, context);
        // Runs after fillHeader wrote the empty default token, so a token saved earlier replaces
        // it in the header.
        loadStats();
        if (headerValid) {
            new StatsThread().start();
            // Chain to the previous default handler unless it is already this instance
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (defaultHandler == this) {
                defaultHandler = null;
            } else {
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
        }
    }

    public static void setClientKey(String key) {
        clientKey = key;
    }

    public static String getClientKey() {
        return clientKey;
    }

    public static String getAccessToken() {
        AppLog appLog = instance;
        if (appLog != null) {
            return appLog.accessToken;
        }
        return null;
    }

    public static String getSharedKey() {
        return sharedKey;
    }

    public static String getDeviceId() {
        AppLog appLog = instance;
        if (appLog != null) {
            return appLog.deviceId;
        }
        return null;
    }

    public static void updateUserAgent(String agent) {
        AppLog appLog = instance;
        // Does nothing without an instance, for an empty agent, or when it equals userAgent; the
        // new value travels in the queued task.
        if (appLog != null && !StringUtils.isEmpty(agent) && !agent.equals(userAgent)) {
            LogTask task = new LogTask(LogTaskType.UA_UPDATE);
            task.stringValue = agent;
            appLog.enqueue(task);
        }
    }

    public static void initialize(Context context) {
        getInstance(context);
    }

    public static AppLog getInstance(Context context) {
        synchronized (LOCK) {
            // Once stopped, null is returned even if an instance was built, so every static entry
            // point that goes through getInstance does nothing.
            if (stopped) {
                return null;
            }
            if (instance == null) {
                // The application context is stored, not the caller's, so an Activity passed in is
                // not held by the singleton.
                instance = new AppLog(context.getApplicationContext());
                if (Logger.isDebugEnabled()) {
                    Logger.debug("Process", " AppLog = " + instance.toString() + " pid = " + String.valueOf(Process.myPid()));
                }
            }
            return instance;
        }
    }

    public static void setUserId(long id) {
        // The id is set before refreshHeader and the forced registration so both see it; without
        // an instance only the id changes.
        userId.set(id);
        AppLog appLog = instance;
        if (appLog != null) {
            appLog.refreshHeader();
            appLog.requestRegister(true);
        }
    }

    @Override
    protected String getRegisterUrl() {
        return "https://applog-api.example/auth/register_device/v2/";
    }

    @Override
    protected void loadStats() {
        super.loadStats();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        try {
            // Defaults to "" when nothing was saved; a failure while reading leaves accessToken as
            // it was.
            this.accessToken = sharedPreferences.getString("access_token", "");
            if (!StringUtils.isEmpty(this.accessToken)) {
                header.put("access_token", this.accessToken);
            }
        } catch (Exception unused) {
        }
    }

    @Override
    protected boolean fillHeader(JSONObject header, Context context) {
        try {
            header.put("access_token", this.accessToken);
            header.put("client_key", clientKey);
            header.put("sdk_version", this.sdkVersion);
        } catch (Exception e) {
            Logger.warn("AppLog", "init exception: " + e);
            return false;
        }
        return super.fillHeader(header, context);
    }

    @Override
    protected String[] getHeaderKeys() {
        return PARAM_NAMES;
    }

    @Override
    protected void handleRegisterResponse(JSONObject response, boolean forced) {
        super.handleRegisterResponse(response, forced);
        if (response != null) {
            boolean tokenChanged = false;
            String token = response.optString("access_token", "");
            // An empty or unchanged token keeps the current one, so a response without a token
            // never clears it.
            if (!StringUtils.isEmpty(token) && !token.equals(this.accessToken)) {
                this.accessToken = token;
                tokenChanged = true;
            }
            SharedPreferences.Editor edit = appContext.getSharedPreferences("applog_stats", Context.MODE_PRIVATE).edit();
            if (tokenChanged) {
                try {
                    header.put("access_token", this.accessToken);
                } catch (Exception unused) {
                }
                edit.putString("access_token", this.accessToken);
            }
            // Commit runs even when nothing was put, and refreshHeader follows every non-null
            // response.
            edit.commit();
            refreshHeader();
        }
    }

    @Override
    protected BaseLogStore getLogStore(Context context) {
        return AppLogStore.getInstance(context);
    }

    @Override
    protected BaseLogSender createSender(JSONObject header) {
        return new AppLogSender(this.appContext, header, this.pendingEntries, this.stopFlag, this.sendConfig, this.currentSession);
    }

    public static void onActivityResumed(Context context) {
        // Contexts that are not an Activity are ignored; the first resumed activity can be what
        // creates the instance.
        if (context instanceof Activity) {
            AppLog appLog = getInstance(context);
            if (appLog != null) {
                appLog.onResume((Activity) context);
            }
        }
    }

    public static void onActivityPaused(Context context) {
        if (context instanceof Activity) {
            AppLog appLog = getInstance(context);
            if (appLog != null) {
                appLog.onPause((Activity) context);
            }
        }
    }

    /**
     * Adds nothing to WorkerThread; the constructor starts one only when the header is valid.
     */
    public class StatsThread extends WorkerThread {
        public StatsThread() {
            super();
        }
    }

    public static void onEvent(Context context, String category, String tag, String label, long value, long extValue, boolean instant, JSONObject extra) {
        AppLog appLog = instance;
        // Unlike the activity callbacks this never creates the instance, so events before creation
        // are dropped with a warning, and an empty category or tag is dropped silently.
        if (appLog == null) {
            Logger.warn("AppLog", "null context when onEvent");
        } else if (!StringUtils.isEmpty(category) && !StringUtils.isEmpty(tag)) {
            if (appLog != null) {
                appLog.logEvent(category, tag, label, value, extValue, instant, extra);
            }
        }
    }

    /**
     * Uses a fixed category, value and extValue 0, instant delivery and no extra data.
     */
    public static void onEvent(Context context, String tag, String label) {
        onEvent(context, "umeng", tag, label, 0, 0, true, null);
    }
}
