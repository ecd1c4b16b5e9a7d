/*
 * Holds the SDK's process-wide settings: they are loaded from the "app_setting" SharedPreferences
 * by init, overwritten from server JSON by updateFromJson and written back by saveSettings.
 * Activity resume and pause callbacks track foreground and session seconds and start app-list
 * uploads and config syncs. Replies arrive on the main-thread handler as message 10008 and pass
 * through handleServerConfig into updateFromJson and saveSettings. Cache size is computed on a
 * CacheSizeThread and reported back on the main thread to registered listeners. It also holds
 * WebView helpers for the user agent, URL-prefix interception and a host whitelist for downloads.
 */
package com.ss.android.sdk.article.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.ss.android.task.lifecycle.ListenerRegistry.LifecycleListener;
import com.ss.android.download.common.message.MessageSender;
import com.ss.android.download.util.EditorCompat;
import com.ss.android.download.util.IdCache;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.ObjectUtils;
import com.ss.android.download.util.StringUtils;
import com.ss.android.download.util.WeakHandler;
import com.ss.android.download.util.WeakSet;
import com.ss.android.sdk.article.applist.AppListSender;
import com.ss.android.sdk.article.base.util.ActivityUtils;
import com.ss.android.sdk.article.base.download.AppUtil;
import com.ss.android.sdk.article.base.activity.BaseThemeActivity;
import com.ss.android.sdk.article.base.image.BrowserFragment;
import com.ss.android.sdk.article.base.image.JsBridge;
import com.ss.android.sdk.common.SdkCommonCallbacks;
import com.ss.android.sdk.common.applog.AppLog;
import com.ss.android.sdk.common.config.ConfigManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用自定义数据，如设置等
 */
public class SdkAppData implements LifecycleListener, MessageSender, WeakHandler.MessageListener {

    /**
     * Darkens drawn content in night mode. The matrix subtracts 90 from red, green and blue and
     * leaves alpha as it is, so white (255,255,255) draws as (165,165,165), and any channel below
     * 90 clamps to 0.
     */
    protected static final ColorFilter nightModeFilter;

    static {
        float cm[] = {
                1, 0, 0, 0, -90,
                0, 1, 0, 0, -90,
                0, 0, 1, 0, -90,
                0, 0, 0, 1, 0
        };
        nightModeFilter = new ColorMatrixColorFilter(cm);
    }

    /**
     * Set by initInstance and returned by getInstance, which throws until it is set; a later
     * initInstance call replaces it.
     */
    protected static SdkAppData instance;

    public static boolean debugEnabled = false;

    /**
     * 与cacheSize相加得到总缓存大小，后台计算完成后清零。
     */
    public static final AtomicLong pendingCacheSize = new AtomicLong();

    // 程序上下文
    protected final Context appContext;

    protected final SdkCommonCallbacks commonContext;

    /**
     * Guards the revision check in refreshCacheSize, so that a single change of cacheRevision
     * starts one CacheSizeThread.
     */
    private final Object lock = new Object();
    /**
     * Bound to the main looper, so message 102 from onUpdate, the uploader's 10008 reply and
     * refreshCacheRunnable all run on the UI thread, whatever thread posted them.
     */
    protected WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    /**
     * The notify loops over both sets skip null entries.
     */
    private final WeakSet<CacheSizeListener> cacheSizeListeners = new WeakSet<SdkAppData.CacheSizeListener>();
    private final WeakSet<AppDataListener> appDataListeners = new WeakSet<SdkAppData.AppDataListener>();

    // 最近一次进入焦点的Activity
    protected WeakReference<Activity> currentActivity;

    // 累计在前台的秒数
    protected long foregroundSeconds = 0;
    // 当前会话在前台的累计秒数
    protected long sessionSeconds = 0;

    // 上次回到前台的时刻
    protected volatile long lastResumeTime = 0;
    // 上次回到后台的时刻
    protected volatile long lastPauseTime = 0;

    // 是否已经发送安装包列表
    protected boolean installAppsSent = false;
    // 上次发送时间
    protected long lastSendTime = 0;
    // 上次查询是否需要发送时间
    protected long lastCheckTime = 0;
    // 是否发送消息
    protected boolean sendingMessage = false;

    /**
     * initialized is set by init. When pendingRefresh is true, the next onActivityPause saves the
     * settings; saveSettings clears it.
     */
    protected boolean initialized = false;
    protected boolean pendingRefresh = false;

    /**
     * interceptUrls is the raw JSON array text that gets persisted, and interceptUrlList holds its
     * non-empty entries, which isInterceptUrl uses. readPreferences and updateFromJson always
     * rebuild both together.
     */
    protected String interceptUrls = "";
    protected List<String> interceptUrlList = new ArrayList<String>();

    // 下载白名单
    protected String downloadWhiteList = "";
    /**
     * Parsed non-empty entries of downloadWhiteList, kept in step with it the same way as the
     * intercept list. isDownloadAllowed matches hosts against them.
     */
    protected List<String> downloadWhiteUrls = new ArrayList<String>();

    // 通知开关
    protected boolean notifyEnabled = true;

    // 通知消息列表ID管理
    protected IdCache notifyMessageIdSet = new IdCache(10);
    /**
     * Persisted notification limits. The server can only replace maxNotifyCount and
     * notifyFreshPeriod, and only with positive values.
     */
    private int keepNotifyCount = 0;
    private int maxNotifyCount = 0;
    // 通知刷新间隔
    private int notifyFreshPeriod = 0;

    // 清除文件缓存的时间
    protected long clearCacheTime = 0;
    /**
     * refreshCacheSize starts a background calculation only while these two differ, and it copies
     * cacheRevision into lastCacheRevision before starting.
     */
    private int cacheRevision = 0;
    private int lastCacheRevision = 0;
    // 缓存大小的计算者，计算在后台线程处理。
    private WeakReference<CacheSizeProvider> cacheSizeProviderRef;
    /**
     * 本值大部分时间表示当前显示的缓存大小。
     * 在后台计算完成之后，本值会更新成计算出的大小。
     */
    private final AtomicLong cacheSize = new AtomicLong(0);
    /**
     * Becomes true once a CacheSizeThread has finished a calculation.
     */
    private boolean cacheSizeCalculated = false;

    // 夜间模式
    protected boolean nightMode = false;
    /**
     * The server sends an int, and any non-zero value means true. A missing key reads as -1 and so
     * also means true.
     */
    protected boolean allowHtmlVideo = true;

    /**
     * When null, getReferer returns its fixed fallback instead.
     */
    protected String referer = null;

    // WebView销毁模式，有效值为0、1、2
    private int webviewDestroyMode = 2;
    /**
     * Only non-negative server values are accepted. A missing key reads as 0, which resets the
     * interval.
     */
    private long installAppsInterval = 0;
    private long recentAppsInterval = 0;

    /**
     * Registers the shared instance; it must be called before any getInstance call.
     */
    public static void initInstance(SdkAppData appData) {
        if (appData == null) {
            throw new IllegalArgumentException("SdkAppData can not be null");
        } else {
            instance = appData;
            if (Logger.isDebug()) {
                Logger.debug("Process", " AppData = " + instance.toString() + " pid = " + android.os.Process.myPid());
            }
        }
    }

    public static SdkAppData getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SdkAppData not init");
        }
        return instance;
    }

    /**
     * Takes appContext from the callbacks object once, so later Context changes in it are not seen
     * here.
     */
    public SdkAppData(SdkCommonCallbacks commonCtx) {
        this.commonContext = commonCtx;
        appContext = commonCtx.getContext();
    }

    /**
     * Sets the initialized flag and loads stored settings before AppLog is initialized; fields
     * keep their declared defaults until this runs.
     */
    public void init(Context context) {
        initialized = true;
        loadSettings(context);
        initCommon(context);
    }

    protected void loadSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);

        // Keys read here must match those written by writePreferences, or a value will not survive
        // a restart.
        readPreferences(pref);
    }

    protected void readPreferences(SharedPreferences pref) {
        notifyEnabled = pref.getBoolean("notify_enabled", true);
        notifyMessageIdSet.load(pref.getString("notify_message_ids", ""));
        keepNotifyCount = pref.getInt("keep_notify_count", 0);
        maxNotifyCount = pref.getInt("max_notify_count", 0);
        notifyFreshPeriod = pref.getInt("notify_fresh_period", 0);
        clearCacheTime = pref.getLong("clear_cache_time", clearCacheTime);
        nightMode = pref.getBoolean("night_mode_toggled", false);
        allowHtmlVideo = pref.getBoolean("allow_html_video", true);
        interceptUrls = pref.getString("intercept_urls", "");
        if (null == interceptUrls) {
            interceptUrls = "";
        }
        // The list is cleared before parsing, so malformed stored text leaves it empty rather than
        // stale.
        try {
            interceptUrlList.clear();
            if (interceptUrls.length() > 0) {
                JSONArray array = new JSONArray(interceptUrls);
                addStringsFromArray(array, interceptUrlList);
            }
        } catch (Exception e) {
        }
        referer = pref.getString("http_referer", null);

        webviewDestroyMode = pref.getInt("webview_destroy_mode", 2);

        downloadWhiteList = pref.getString("download_white_list", "");
        if (null == downloadWhiteList) {
            downloadWhiteList = "";
        }
        try {
            downloadWhiteUrls.clear();
            if (downloadWhiteList.length() > 0) {
                JSONArray array = new JSONArray(downloadWhiteList);
                addStringsFromArray(array, downloadWhiteUrls);
            }
        } catch (Exception e) {
        }

        installAppsInterval = pref.getLong("send_install_apps_interval", 0);
        recentAppsInterval = pref.getLong("send_recent_apps_interval", 0);
    }

    /**
     * Clears pendingRefresh, then writes every field through writePreferences and applies the edit
     * via EditorCompat.
     */
    public void saveSettings(Context context) {
        pendingRefresh = false;

        SharedPreferences pref = context.getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        writePreferences(edit);

        EditorCompat.apply(edit);
    }

    /**
     * A subclass that adds settings should write them here and read them in readPreferences with
     * the same keys.
     */
    protected void writePreferences(SharedPreferences.Editor edit) {
        edit.putBoolean("notify_enabled", notifyEnabled);
        edit.putString("notify_message_ids", notifyMessageIdSet.serialize());
        edit.putInt("keep_notify_count", keepNotifyCount);
        edit.putInt("max_notify_count", maxNotifyCount);
        edit.putInt("notify_fresh_period", notifyFreshPeriod);
        edit.putLong("clear_cache_time", clearCacheTime);
        edit.putBoolean("night_mode_toggled", nightMode);
        edit.putBoolean("allow_html_video", allowHtmlVideo);
        edit.putString("intercept_urls", interceptUrls);
        edit.putString("http_referer", referer);
        edit.putInt("webview_destroy_mode", webviewDestroyMode);
        edit.putString("download_white_list", downloadWhiteList);
        edit.putLong("send_install_apps_interval", installAppsInterval);
        edit.putLong("send_recent_apps_interval", recentAppsInterval);
    }

    /**
     * Applies server settings and returns true when any field changed; handleServerConfig saves
     * only then. Missing keys are handled per field, so some are left alone and others are reset.
     */
    protected boolean updateFromJson(JSONObject object) {
        int value;
        boolean changed = false;

        // A missing key gives -1 from optIntSetting, and 0 is also rejected, so the stored value
        // stays unless a new positive number arrives.
        value = optIntSetting(object, "max_notify_count");
        if (value > 0 && value != maxNotifyCount) {
            maxNotifyCount = value;
            changed = true;
        }

        value = optIntSetting(object, "notify_fresh_period");
        if (value > 0 && value != notifyFreshPeriod) {
            notifyFreshPeriod = value;
            changed = true;
        }

        // A missing intercept_urls gives "", which clears the list. For example, stored ["a"] and
        // a reply without the key gives an empty list and interceptUrls "".
        try {
            JSONArray array = object.optJSONArray("intercept_urls");
            String str = "";
            if (array != null) {
                str = array.toString();
            }

            if (!str.equals(interceptUrls)) {
                changed = true;
                interceptUrlList.clear();
                interceptUrls = str;
                addStringsFromArray(array, interceptUrlList);
            }
        } catch (Exception e) {
        }

        boolean boolValue = optIntSetting(object, "allow_html_video") != 0;
        if (boolValue != allowHtmlVideo) {
            allowHtmlVideo = boolValue;
            changed = true;
        }

        // With a null fallback a missing key yields null, so the referer resets and getReferer
        // falls back to its default.
        String strValue = object.optString("http_referer", null);
        if (!ObjectUtils.equal(strValue, referer)) {
            referer = strValue;
            changed = true;
        }

        // Any non-negative value is stored, even one outside 0 to 2; getWebviewDestroyMode maps
        // such values to 2.
        value = optIntSetting(object, "webview_destroy_mode");
        if (value != webviewDestroyMode && value >= 0) {
            webviewDestroyMode = value;
            changed = true;
        }

        try {
            JSONArray array = object.optJSONArray("download_white_list");
            String str = "";
            if (array != null) {
                str = array.toString();
            }

            if (!str.equals(downloadWhiteList)) {
                changed = true;
                downloadWhiteUrls.clear();
                downloadWhiteList = str;
                addStringsFromArray(array, downloadWhiteUrls);
            }
        } catch (Exception e) {
        }

        // optLong falls back to 0, so a reply without the key resets the interval to 0.
        long longValue = object.optLong("send_install_apps_interval", 0);
        if (longValue >= 0 && longValue != installAppsInterval) {
            installAppsInterval = longValue;
            changed = true;
        }

        longValue = object.optLong("send_recent_apps_interval", 0);
        if (longValue >= 0 && longValue != recentAppsInterval) {
            recentAppsInterval = longValue;
            changed = true;
        }
        return changed;
    }

    /**
     * Returns -1 when the key is missing or cannot be read as an int; callers treat -1 as "not
     * sent".
     */
    protected int optIntSetting(JSONObject object, String name) {
        return object.optInt(name, -1);
    }

    /**
     * Does nothing for a null array and skips empty strings, so blank entries never become
     * prefixes that match every URL.
     */
    private void addStringsFromArray(JSONArray array, List<String> list) {
        if (array != null) {
            int len = array.length();
            String item;
            for (int i = 0; i < len; i++) {
                item = array.optString(i);
                if (item != null && item.length() > 0) {
                    list.add(item);
                }
            }
        }
    }

    protected void initCommon(Context context) {
        AppLog.initialize(context);
    }

    @Override
    public void onUpdate() {
        // Posts instead of acting directly, so the refresh and listener callbacks run on the main
        // thread.
        handler.sendEmptyMessage(102);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Refreshes only if an activity is in front or the last pause was under 20 s ago (15 s
            // ago refreshes, 25 s ago does not). Listeners are notified either way.
            case 102: {
                boolean refresh = false;
                Activity activity = null;
                if (currentActivity != null) {
                    activity = currentActivity.get();
                }
                if (activity != null) {
                    refresh = true;
                } else if (System.currentTimeMillis() - lastPauseTime < 20000) {
                    refresh = true;
                }
                // 需要活跃才进行刷新，否则只回调即可
                if (refresh) {
                    RefreshManager.getInstance(appContext).refresh();
                }
                notifyAppDataListeners();
            }
            break;
            // Clearing sendingMessage is what allows trySendAppList to start another upload. Only
            // AppListSender.Result objects are applied.
            case 10008: {
                sendingMessage = false;
                if (msg.obj != null && msg.obj instanceof AppListSender.Result) {
                    AppListSender.Result result = (AppListSender.Result) msg.obj;

                    handleServerConfig(result);
                }
            }
            break;
        }
    }

    /**
     * Starts at most one upload at a time, at most once an hour after the last handled reply and
     * at most once every two minutes. For example, a last send 61 minutes ago and a last check 3
     * minutes ago lets it proceed. lastCheckTime is updated even when the network is down, so an
     * offline retry waits two minutes.
     */
    public void trySendAppList(Context context) {
        long now = System.currentTimeMillis();
        if (context == null || sendingMessage) {
            return;
        }
        if (now - lastSendTime > 3600000 && now - lastCheckTime > 120000) {
            lastCheckTime = now;
            if (NetworkUtils.isNetworkAvailable(context)) {
                sendingMessage = true;
                // The third argument stays true until a reply reports installAppsSent.
                new AppListSender(appContext, handler, !installAppsSent).execute();
            }
        }
    }

    /**
     * lastSendTime is stamped on every reply, even one that changes nothing. installAppsSent only
     * moves from false to true, and settings are saved only when something changed.
     */
    protected void handleServerConfig(AppListSender.Result result) {
        lastSendTime = System.currentTimeMillis();
        boolean changed = false;
        if (result.installAppsSent && !installAppsSent) {
            changed = true;
            installAppsSent = true;
        }
        if (result.settings != null) {
            if (updateFromJson(result.settings)) {
                changed = true;
            }
        }
        if (changed) {
            saveSettings(appContext);
        }
    }

    @Override
    public void onActivityResume(Activity activity) {

        long current = System.currentTimeMillis();
        currentActivity = new WeakReference<Activity>(activity);
        lastResumeTime = current;

        // The first resume always resets the session, because lastPauseTime starts at 0. A pause
        // of 200 s (200000 > 180000) also starts a new session.
        if (current - lastPauseTime > 180000) {
            // 3分钟以内再次进入就算作同一次会话
            sessionSeconds = 0;
        }

        if (Logger.isDebug()) {
            Logger.info("LocationHelper", "BaseAppData onActivityResumed tryRefreshLocation()");
        }
        // The app-list upload and config sync are triggered on every resume; trySendAppList does
        // its own rate limiting.
        trySendAppList(activity);
        ConfigManager.getInstance(activity).sync();
        RefreshManager.onActivityResumed(activity);
    }

    @Override
    public void onActivityPause(Activity activity) {

        long current = System.currentTimeMillis();
        // Five seconds are counted when the paused activity is not the one recorded at resume, or
        // when that reference has been collected.
        long seconds = 5;
        Activity lastActivity = null;
        if (currentActivity != null) {
            lastActivity = currentActivity.get();
        }
        if (lastActivity != null && lastActivity == activity) {
            // With a resume at 10000 ms and a pause at 12500 ms this gives 2 s. A pause at 10400
            // ms gives 0, which is then counted as 2.
            seconds = (current - lastResumeTime) / 1000;
            // 时长为0时记为两秒钟
            if (seconds <= 0) {
                seconds = 2;
            }
        }
        foregroundSeconds += seconds;
        sessionSeconds += seconds;
        lastPauseTime = current;
        // Clearing the reference makes message 102 treat the app as backgrounded; it then
        // refreshes only within 20 s of this pause.
        if (currentActivity != null) {
            currentActivity.clear();
        }

        if (pendingRefresh) {
            saveSettings(activity);
            pendingRefresh = false;
        }
    }

    /**
     * For example, with a calculated size of 1000 and a pending size of 200 this returns 1200.
     * After a CacheSizeThread run the pending part is 0.
     */
    public long getTotalCacheSize() {
        return ((cacheSize.get() + pendingCacheSize.get()));
    }

    public void addAppDataListener(AppDataListener listener) {
        appDataListeners.add(listener);
    }

    void notifyAppDataListeners() {
        Iterator<AppDataListener> iter = appDataListeners.iterator();
        AppDataListener listener;
        while (iter.hasNext()) {
            listener = iter.next();
            if (null != listener) {
                listener.onDataChanged();
            }
        }
    }

    /**
     * Notifies listeners with the current total and revision, then starts a CacheSizeThread if the
     * revision has changed. The thread posts back here, and because the revisions now match, that
     * second call only notifies listeners and does not loop.
     */
    void refreshCacheSize() {
        long currentTotalCacheSize = getTotalCacheSize();
        Iterator<CacheSizeListener> iterator = cacheSizeListeners.iterator();
        while (iterator.hasNext()) {
            CacheSizeListener listener = iterator.next();
            if (null != listener) {
                listener.onCacheSizeChanged(lastCacheRevision, currentTotalCacheSize);
            }
        }

        synchronized (lock) {
            if (cacheRevision != lastCacheRevision) {
                lastCacheRevision = cacheRevision;
                CacheSizeProvider provider = null;
                if (null != cacheSizeProviderRef) {
                    provider = cacheSizeProviderRef.get();
                }
                // With no live provider it returns without a calculation. lastCacheRevision has
                // already been updated, so it does not retry until cacheRevision changes again.
                if (null == provider) {
                    return;
                }
                new CacheSizeThread(provider).start();
            }
        }
    }

    protected boolean allowCustomDialog() {
        return true;
    }

    /**
     * When custom dialogs are allowed, the builder is created through AppUtil with the current
     * night mode.
     */
    public AlertDialog.Builder createAlertDialogBuilder(Context context) {
        if (!allowCustomDialog()) {
            return new AlertDialog.Builder(context);
        }
        return AppUtil.createAlertDialogBuilder(context, nightMode);
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public SdkCommonCallbacks getCommonContext() {
        if (null == commonContext) {
            Logger.error("AppData", "appContxt not init");
            throw new IllegalStateException("appContxt not init");
        }
        return commonContext;
    }

    public boolean isAllowHtmlVideo() {
        return this.allowHtmlVideo;
    }

    public JsBridge createJsBridge(Context context) {
        return new JsBridge(this, context);
    }

    public boolean isOfflineSupported() {
        return false;
    }

    public void applyUserAgent(WebView web) {
        if (web != null) {
            Context context = web.getContext();
            String ua = getUserAgent(context, web);
            if (!StringUtils.isEmpty(ua)) {
                web.getSettings().setUserAgentString(ua);
            }
        }
    }

    public String getUserAgent(Context context, WebView webview) {
        String ua = AppUtil.getUserAgent(context, webview);
        if (ua == null) {
            ua = "";
        }
        return ua;
    }

    /**
     * URLs for which AppUtil.isHttpUrl is true are never intercepted. Other URLs match by prefix
     * against the server's list, so an empty list intercepts nothing.
     */
    public boolean isInterceptUrl(String url) {
        if (url == null) {
            return false;
        }
        if (AppUtil.isHttpUrl(url)) {
            return false;
        }
        for (String str : interceptUrlList) {
            if (url.startsWith(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a fixed fallback while no referer is stored.
     */
    public String getReferer() {
        if (referer == null) {
            return "http://nativeapp.example";
        }
        return referer;
    }

    /**
     * Only 0, 1 and 2 are passed through; for example, a stored 5 comes back as 2.
     */
    public int getWebviewDestroyMode() {
        if (webviewDestroyMode == 1 || webviewDestroyMode == 0 || webviewDestroyMode == 2) {
            return webviewDestroyMode;
        }
        return 2;
    }

    /**
     * An empty URL is allowed. A non-empty URL is denied when the whitelist is empty or the URL
     * has no host.
     */
    public boolean isDownloadAllowed(String url) {
        if (StringUtils.isEmpty(url)) {
            return true;
        }
        if (downloadWhiteUrls.isEmpty()) {
            return false;
        }
        // an entry allows its host and that host's subdomains
        String urlHost = Uri.parse(url).getHost();
        if (StringUtils.isEmpty(urlHost)) {
            return false;
        }
        // For the entry "example.com", "example.com" and "cdn.example.com" pass, but
        // "badexample.com" fails because a dot is needed before the entry.
        for (String str : downloadWhiteUrls) {
            if (urlHost.equals(str) || urlHost.endsWith("." + str)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPushEnabled() {
        return true;
    }

    public boolean isFeedEnabled() {
        return true;
    }

    public BrowserFragment createBrowserFragment() {
        return new BrowserFragment();
    }

    public int getBrowserBackAnimation() {
        return BaseThemeActivity.BACK_ANIMATION_DEFAULT;
    }

    /**
     * Returns 1 only when the effective destroy mode is 2, which includes out-of-range stored
     * values.
     */
    public int getDestroyModeFlag() {
        return (getWebviewDestroyMode() == 2 ? 1 : 0);
    }

    public Class<? extends ActivityUtils> getPreviewActivityClass() {
        return null;
    }

    public long getInstallAppsInterval() {
        return installAppsInterval;
    }

    public long getRecentAppsInterval() {
        return recentAppsInterval;
    }

    /**
     * Computes the cache size off the main thread, then stores it and hands reporting back to the
     * main thread.
     */
    class CacheSizeThread extends Thread {

        final CacheSizeProvider cacheProvider;

        public CacheSizeThread(final CacheSizeProvider provider) {
            super("CacheSizeThread");
            cacheProvider = provider;
        }

        @Override
        public void run() {
            final long before = System.currentTimeMillis();
            // The provider's calculation runs on this background thread, so it may take as long as
            // it needs without blocking the UI.
            final long currentCacheSize = cacheProvider.calculateCacheSize();
            final long time = System.currentTimeMillis() - before;
            Logger.debug("SdkAppData", "calculate cache size time: " + time);
            cacheSizeCalculated = true;
            cacheSize.set(currentCacheSize);
            // The pending size is reset so that getTotalCacheSize returns just the freshly
            // calculated value.
            pendingCacheSize.set(0);
            // Posting the runnable makes refreshCacheSize, and with it the listener callbacks, run
            // on the main thread.
            handler.post(refreshCacheRunnable);
        }
    }

    /**
     * Posted by CacheSizeThread so that the follow-up refreshCacheSize call runs on the handler's
     * main thread.
     */
    private final Runnable refreshCacheRunnable = new Runnable() {

        @Override
        public void run() {
            refreshCacheSize();
        }
    };

    /**
     * Called on the caller's thread by refreshCacheSize, which runs on the main thread when posted
     * by CacheSizeThread, with lastCacheRevision and the current total.
     */
    public interface CacheSizeListener {

        /**
         * @param revision 缓存版本号
         * @param totalCacheSize 缓存大小
         */
        void onCacheSizeChanged(int revision, long totalCacheSize);
    }

    /**
     * Called on the main thread after each message 102, whether or not a refresh was started.
     */
    public interface AppDataListener {

        void onDataChanged();
    }
}
