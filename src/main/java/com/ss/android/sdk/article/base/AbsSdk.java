/*
 * Abstract base for an SDK entry point that sets up shared logging, cookie, network and app-data
 * services from one Android context. The constructor initializes resource and build-config
 * helpers, lets a subclass fill integer settings through configure, publishes them to SdkConfig,
 * then runs init. init reads version and device details, and everywhere but the push process
 * registers this object as the callbacks for AppLog, ListenerRegistry and NetworkUtils. The
 * overridden callbacks then answer those services from the fields init filled.
 */
package com.ss.android.sdk.article.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ss.android.task.http.WebViewCookieHandler;
import com.ss.android.download.util.AppUtils;
import com.ss.android.download.util.BuildConfigValue;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ResourceFinder;
import com.ss.android.download.util.StringUtils;
import com.ss.android.sdk.SdkType;
import com.ss.android.sdk.article.base.download.AppUtil;
import com.ss.android.sdk.common.applog.AppLog;
import com.ss.android.sdk.common.SdkCommonCallbacks;
import com.ss.android.task.lifecycle.ListenerRegistry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class AbsSdk implements ListenerRegistry.ContextListener, NetworkUtils.MonitorReporter,
        NetworkUtils.IdMapFiller, SdkCommonCallbacks {

    /**
     * Held weakly so the SDK does not keep the context alive, so getContext and sendEvent can see
     * null once it is collected.
     */
    protected final WeakReference<Context> contextRef;
    protected final String appKey;
    protected final String appSecret;
    protected String sdkName = "AbsSdk";
    protected SdkType sdkType = SdkType.NEWS;
    protected Map<String, Integer> params;
    protected String versionName;
    /**
     * Stays -1 only if the package lookup returns null, and becomes 1 if the lookup throws.
     */
    protected int versionCode = -1;
    protected String deviceId;

    /**
     * Forwards to AppLog only while the context is still reachable; otherwise the event is dropped
     * without notice.
     */
    public void sendEvent(String eventName, String category, long ext_value, long value,
                          boolean isFeedback, JSONObject param)
    {
        Context tempContext = contextRef.get();
        if (tempContext != null){
            AppLog.onEvent(tempContext, "umeng", eventName, category, ext_value, value, isFeedback, param);
        }
    }

    /**
     * ResourceFinder and BuildConfigValue are set up first because init reads
     * BuildConfigValue.getInstance(). configure and init are overridable and run here, so a
     * subclass override runs before that subclass's own field initializers.
     */
    protected AbsSdk(Context context, String appKey, String appSecret, SdkType sdkType) {
        contextRef = new WeakReference<Context>(context);
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.sdkType = sdkType;
        ResourceFinder.init(context);
        BuildConfigValue.init(context);
        params = new HashMap<String, Integer>();
        configure(this.sdkType, params);
        com.ss.android.sdk.SdkConfig.setSdkParams(params);
        init(context);
    }

    protected void init(Context context) {
        // Debug mode comes from the build config or from a debug.flag file under the app's
        // external cache path; any failure while checking the file, such as unavailable storage,
        // leaves debug off.
        boolean isDebug = BuildConfigValue.getInstance().isDebug();

        if (!isDebug) {
            try {
                String pkgName = context.getPackageName();
                String debugFile =
                        Environment.getExternalStorageDirectory().getPath() +
                                "/Android/data/" + pkgName + "/cache/debug.flag";
                if (new File(debugFile).exists()) {
                    isDebug = true;
                }
            } catch (Exception e) {

            }
        }

        if (isDebug) {
            Logger.setLevel(Log.VERBOSE);
        }


        try {
            versionName =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null)
                versionCode = packageInfo.versionCode;
        }
        catch (Exception e) {
            versionCode = 1;
        }
        try {
            // A missing permission or absent telephony service throws here and leaves deviceId
            // null, which is replaced with an empty string below.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }
        catch (Exception e) {}

        // Empty and "-1" defaults keep getChannel and getVersionName from returning null when the
        // lookups above fail.
        if (deviceId == null) {
            deviceId = "";
        }
        if (versionName == null) {
            versionName = "-1";
        }
        // In the push process only the logger level, version and device fields are set; AppLog,
        // cookies, SdkAppData, network hooks and onContextReady are all skipped.
        if (AppUtils.isPushProcess(context)) {
            return;
        }

        AppLog.setClientKey(appKey);

        AppLog.setSdkVersion(getSdkVersion());
        AppLog.setCommonCallbacks(this);

        ListenerRegistry.setContextListener(this);

        // Installs the WebView cookie store as the default java.net CookieHandler, so plain HTTP
        // connections and WebViews share cookies.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieHandler.setDefault(new WebViewCookieHandler(cookieManager));
        if (Logger.isDebugEnabled()) {
            Logger.debug("Process", " CookieManager = " + cookieManager.toString() + " pid = "
                    + String.valueOf(android.os.Process.myPid()));
        }

        // The helper must be registered through initInstance before this point, because
        // onContextReady at the end of init calls SdkAppData.getInstance().init.
        SdkAppData sdkAppData = createHelper();
        SdkAppData.initInstance(sdkAppData);
        ListenerRegistry.setLifecycleListener(SdkAppData.getInstance());
        AppUtil.setAppContext(context.getApplicationContext());
        AppLog.setAppData(sdkAppData);
        AppLog.setConfigManager(com.ss.android.sdk.common.config.ConfigManager.getInstance(context.getApplicationContext()));

        NetworkUtils.setMonitorReporter(this);
        NetworkUtils.setAppInfo(this);

        // Disable HTTP keep-alive before API 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        onContextReady(context);
    }

    protected SdkAppData createHelper() {
        return new SdkAppData(this);
    }

    /**
     * addParams sends this only when it is above zero, so an override returning 0 or less omits
     * sdk_version from requests.
     */
    public int getSdkVersion() {
        return 1;
    }

    @Override
    public void onContextReady(Context context) {
        SdkAppData.getInstance().init(context);
    }

    @Override
    public void onRequestResult(boolean isSse, String uri, long elapsed, Throwable exception) {

    }

    @Override
    public void fillIdMap(Context context, Map<String, String> params) {

    }

    @Override
    public void fillDeviceIds(Map<String, String> params) {
        AppLog.addIdentityParams(params);
    }

    @Override
    public Context getContext() {
        // The null check allows calls even before contextRef is assigned, for example from a
        // configure override running inside the constructor.
        return contextRef != null ? contextRef.get() : null;
    }

    @Override
    public String getAppName() {
        return sdkName;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public String getChannel() {
        return deviceId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * For key "abc", version 1 and a live context this appends client_key=abc, sdk_version=1 and
     * the package name. An empty key is left out, and a failure reading the package is swallowed
     * so the request still proceeds.
     */
    @Override
    public void addParams(List<BasicNameValuePair> params, boolean isSse) {
        String key = getAppKey();
        if (!StringUtils.isEmpty(key)) {
            params.add(new BasicNameValuePair("client_key", key));
        }
        int sdk_version = getSdkVersion();
        if (sdk_version > 0) {
            params.add(new BasicNameValuePair("sdk_version", String.valueOf(sdk_version)));
        }
        try {
            Context context = getContext();
            if (context != null) {
                params.add(new BasicNameValuePair("package", context.getPackageName()));
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Default leaves the map empty, so SdkConfig receives no settings unless a subclass adds them.
     */
    protected void configure(SdkType sdkType, Map<String, Integer> params) {

    }
}
