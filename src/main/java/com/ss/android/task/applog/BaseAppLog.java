/*
 * Records events, sessions and crashes on a single worker thread. The public entry points only
 * build LogTasks and offer them to a blocking queue. WorkerThread.run takes tasks one at a time,
 * and handle decides for each whether a send round is due. A round first registers when the
 * register is forced or deviceId is empty, then sends through createSender once an id exists.
 * Crashes skip the queue and go straight to the log store.
 */
package com.ss.android.task.applog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.download.util.StringUtils;
import com.ss.android.task.AppInfoProvider;
import com.ss.android.task.config.BaseConfigManager;
import com.ss.android.task.lifecycle.ListenerRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The app log: events, sessions (resume/pause) and crashes of the host app. Callers only queue
 * LogTasks; the subclass's WorkerThread registers the device at getRegisterUrl(), keeps the ids the
 * server answers, and hands what was recorded to a BaseLogSender when an instant event arrives, a
 * session starts or SendConfig.interval passes (the "app_log_send_interval" setting, in seconds, of
 * the config manager when one is set). Nothing is sent before the device has an id. A crash is
 * stored at once and goes out with the next round.
 */
public abstract class BaseAppLog implements Thread.UncaughtExceptionHandler {
    /** A pause longer than this ends the session. */
    public static final long SESSION_GAP = 30 * 1000;
    protected static volatile boolean stopped = false;
    /**
     * A value of 0 or less means there is no user, and refreshHeader then writes a null uid.
     */
    protected static final AtomicLong userId = new AtomicLong(0);
    protected static String sharedKey;
    protected static volatile String userAgent;
    private static AppInfoProvider commonCallbacks;
    private static BaseConfigManager configManager;

    protected final Context appContext;
    protected final JSONObject header = new JSONObject();
    protected boolean headerValid;
    protected Thread.UncaughtExceptionHandler defaultHandler;
    protected volatile String openUdid;
    protected volatile String clientUdid;
    protected volatile String installId;
    protected volatile String deviceId;
    /**
     * Entries wait here between send rounds. Additions lock on the list itself.
     */
    protected final LinkedList<LogEntries.Entry> pendingEntries = new LinkedList<LogEntries.Entry>();
    /**
     * Once set, enqueue drops new tasks, and the worker loop ends at its next check, which can be
     * up to one poll interval later.
     */
    protected final AtomicBoolean stopFlag = new AtomicBoolean(false);
    protected final SendConfig sendConfig = new SendConfig();
    /**
     * Replaced only by handle on PAGE_START. Readers copy it into a local first.
     */
    protected LogEntries.Session currentSession;
    private final LinkedBlockingQueue<LogTask> tasks = new LinkedBlockingQueue<LogTask>();
    /**
     * Set by requestRegister(true) and consumed by register. register puts it back when the
     * request fails.
     */
    private volatile boolean registerForced = false;

    public static class SendConfig {
        public volatile long interval = 60 * 1000;
        public volatile int batchSize = 100;
    }

    public enum LogTaskType {
        EVENT, PAGE_START, PAGE_END, UA_UPDATE, REGISTER
    }

    public static class LogTask {
        public final LogTaskType type;
        /**
         * Stamped when the task is built, meaning when it is queued rather than when it is
         * handled. Session gaps therefore measure the real time between pause and resume.
         */
        public final long time = System.currentTimeMillis();
        public String stringValue;
        public LogEntries.Entry entry;
        public boolean instant;

        public LogTask(LogTaskType type) {
            this.type = type;
        }
    }

    /**
     * Fills nothing: the subclass calls fillHeader and loadStats once its own fields are set.
     */
    protected BaseAppLog(Context context) {
        appContext = context;
    }

    public static void setCommonCallbacks(AppInfoProvider callbacks) {
        commonCallbacks = callbacks;
    }

    /**
     * The app data follows the activities' resume and pause (through BaseActivity).
     */
    public static void setAppData(ListenerRegistry.LifecycleListener appData) {
        ListenerRegistry.setLifecycleListener(appData);
    }

    public static void setConfigManager(BaseConfigManager manager) {
        configManager = manager;
    }

    protected abstract String getRegisterUrl();

    protected abstract String[] getHeaderKeys();

    protected abstract BaseLogStore getLogStore(Context context);

    protected abstract BaseLogSender createSender(JSONObject header);

    /**
     * The device and app fields; false when they could not be read.
     */
    protected boolean fillHeader(JSONObject header, Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            header.put("package", context.getPackageName());
            header.put("os", "Android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("os_api", Build.VERSION.SDK_INT);
            header.put("device_model", Build.MODEL);
            header.put("language", Locale.getDefault().getLanguage());
            // The raw offset, in whole hours through integer division, without daylight saving.
            // For example, UTC+5:30 gives 5.
            header.put("timezone", TimeZone.getDefault().getRawOffset() / 3600000);
            // Height comes first, for example "1920*1080".
            header.put("resolution", dm.heightPixels + "*" + dm.widthPixels);
            header.put("display_density", dm.densityDpi);
            header.put("access", NetworkUtils.getNetworkTypeName(context));
            AppInfoProvider info = commonCallbacks;
            // Without an AppInfoProvider the app fields are left out, and the method still returns
            // true.
            if (info != null) {
                header.put("display_name", info.getAppName());
                header.put("app_version", info.getVersionName());
                header.put("version_code", info.getVersionCode());
                header.put("channel", info.getChannel());
            }
            return true;
        } catch (Exception e) {
            Logger.warn("AppLog", "fill header failed: " + e);
            return false;
        }
    }

    /**
     * The ids kept in the store; a new install gets a fresh openudid (the Android id when there is
     * one) and clientudid.
     */
    protected void loadStats() {
        JSONObject saved = getLogStore(appContext).loadHeader();
        openUdid = saved.optString("openudid", null);
        // The fallback order is the stored value, then the Android id, then a random UUID.
        if (StringUtils.isEmpty(openUdid)) {
            openUdid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (StringUtils.isEmpty(openUdid)) {
            openUdid = UUID.randomUUID().toString();
        }
        // A random clientudid is made only when none is stored. The saveHeader call below keeps it
        // the same on later runs.
        clientUdid = saved.optString("clientudid", UUID.randomUUID().toString());
        installId = saved.optString("install_id", null);
        deviceId = saved.optString("device_id", null);
        refreshHeader();
        getLogStore(appContext).saveHeader(header);
    }

    protected void refreshHeader() {
        synchronized (header) {
            try {
                header.put("openudid", openUdid);
                header.put("clientudid", clientUdid);
                header.put("install_id", installId);
                header.put("device_id", deviceId);
                // org.json's put with a null value removes the key, so a missing id or a uid of 0
                // leaves that field out of the header.
                header.put("uid", userId.get() > 0 ? userId.get() : null);
            } catch (Exception e) {
                Logger.warn("AppLog", "refresh header failed: " + e);
            }
        }
    }

    /**
     * Keeps the ids the register server answered.
     */
    protected void handleRegisterResponse(JSONObject response, boolean forced) {
        if (response == null) {
            return;
        }
        // Empty or missing fields keep the id already held, so a partial answer does not wipe an
        // id.
        String device = response.optString("device_id", "");
        String install = response.optString("install_id", "");
        if (!StringUtils.isEmpty(device)) {
            deviceId = device;
        }
        if (!StringUtils.isEmpty(install)) {
            installId = install;
        }
        refreshHeader();
        getLogStore(appContext).saveHeader(header);
    }

    /**
     * Registers again at the next round; unforced, only a device without an id registers.
     */
    protected void requestRegister(boolean force) {
        if (force) {
            registerForced = true;
        }
        enqueue(new LogTask(LogTaskType.REGISTER));
    }

    protected void enqueue(LogTask task) {
        if (!stopFlag.get()) {
            tasks.offer(task);
        }
    }

    protected void onResume(Activity activity) {
        LogTask task = new LogTask(LogTaskType.PAGE_START);
        // The activity class name identifies the page.
        task.stringValue = activity.getClass().getName();
        enqueue(task);
    }

    protected void onPause(Activity activity) {
        LogTask task = new LogTask(LogTaskType.PAGE_END);
        task.stringValue = activity.getClass().getName();
        enqueue(task);
    }

    /**
     * An instant event starts a send round at once; others wait for the next one.
     */
    protected void logEvent(String category, String tag, String label, long value, long extValue,
                            boolean instant, JSONObject extra) {
        try {
            JSONObject data = new JSONObject();
            data.put("category", category);
            data.put("tag", tag);
            data.put("label", label);
            data.put("value", value);
            data.put("ext_value", extValue);
            data.put("ext_json", extra);
            LogTask task = new LogTask(LogTaskType.EVENT);
            // The event time is the task's time, so it matches the moment the event was queued.
            data.put("datetime", LogEntries.datetime(task.time));
            // session_id is filled in later by handle, on the worker, where currentSession is
            // kept.
            task.entry = new LogEntries.Entry(0, LogEntries.EVENT, data);
            task.instant = instant;
            enqueue(task);
        } catch (Exception e) {
            Logger.warn("AppLog", "log event failed: " + e);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter stack = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stack));
            JSONObject data = new JSONObject();
            data.put("datetime", LogEntries.datetime(System.currentTimeMillis()));
            data.put("thread", thread.getName());
            data.put("stack", stack.toString());
            LogEntries.Session session = currentSession;
            data.put("session_id", session != null ? session.id : null);
            // The crash is written to the store directly instead of being queued, because the
            // worker may never get to handle a task once the process dies.
            getLogStore(appContext).save(Collections.singletonList(new LogEntries.Entry(0, LogEntries.CRASH, data)));
        } catch (Throwable ignored) {
        }
        // Passing the crash on to the previous handler keeps the platform's normal crash
        // behaviour. The catch above lets this run even when recording fails.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private boolean handle(LogTask task) throws Exception {
        LogEntries.Session session = currentSession;
        switch (task.type) {
            case EVENT:
                task.entry.data.put("session_id", session != null ? session.id : null);
                addPending(task.entry);
                // For example, with batchSize 100, the 100th pending entry starts a round.
                return task.instant || pendingEntries.size() >= sendConfig.batchSize;
            case PAGE_START:
                // A resume continues the session when it was never paused or the pause lasted at
                // most SESSION_GAP. For example, a pause at 0 s and a resume at 25 s keep the same
                // session and clear the pause time.
                if (session != null && (session.pauseTime == 0 || task.time - session.pauseTime <= SESSION_GAP)) {
                    session.pauseTime = 0;
                    return false;
                }
                // The old session is closed with an entry whose duration runs from its start to
                // its last pause, in whole seconds. For example, start 0 and pause 95,500 ms give
                // 95. A new session then starts a send round.
                if (session != null) {
                    JSONObject end = new JSONObject();
                    end.put("session_id", session.id);
                    end.put("datetime", LogEntries.datetime(session.startTime));
                    end.put("duration", (session.pauseTime - session.startTime) / 1000);
                    addPending(new LogEntries.Entry(0, LogEntries.TERMINATE, end));
                }
                currentSession = new LogEntries.Session(task.time);
                return true;
            case PAGE_END:
                if (session != null) {
                    // A pause only stamps the time. The session is closed later, at a resume that
                    // comes after more than SESSION_GAP.
                    session.pauseTime = task.time;
                }
                return false;
            case UA_UPDATE:
                userAgent = task.stringValue;
                NetworkUtils.userAgent = task.stringValue;
                return false;
            default:
                // REGISTER lands here and only starts a round. During that round, registration
                // runs only when forced or when there is no device id.
                return true;
        }
    }

    private void addPending(LogEntries.Entry entry) {
        synchronized (pendingEntries) {
            pendingEntries.add(entry);
        }
    }

    private void register() {
        // The flag is cleared before the request, so a force asked for while the request is in
        // flight still holds afterwards.
        boolean forced = registerForced;
        registerForced = false;
        try {
            JSONObject body = new JSONObject();
            // Only the keys named by getHeaderKeys are sent.
            body.put("header", BaseLogStore.pick(header, getHeaderKeys()));
            String response = BaseLogSender.postJson(getRegisterUrl(), body);
            handleRegisterResponse(new JSONObject(response), forced);
        } catch (Exception e) {
            Logger.warn("AppLog", "register failed: " + e);
            // The force flag is restored on failure so the next round tries again. An unforced
            // device without an id retries anyway, because deviceId stays empty.
            registerForced = forced;
        }
    }

    public class WorkerThread extends Thread {
        public WorkerThread() {
            super("AppLogWorker");
            // A daemon thread, so it does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            // One registration attempt at start, before any task is handled.
            register();
            while (!stopFlag.get()) {
                BaseConfigManager config = configManager;
                if (config != null) {
                    // The setting is in seconds, with the current interval as its default. For
                    // example, 30 gives 30000 ms. It is read again on every pass, so a change
                    // applies to the next wait.
                    sendConfig.interval = config.getConfig().optLong("app_log_send_interval", sendConfig.interval / 1000) * 1000;
                }
                boolean send;
                try {
                    LogTask task = tasks.poll(sendConfig.interval, TimeUnit.MILLISECONDS);
                    // poll returns null when the interval passes with no task, which makes a timed
                    // round.
                    send = task == null || handle(task);
                } catch (Exception e) {
                    Logger.warn("AppLog", "log task failed: " + e);
                    // A failing task skips the round. Entries already added stay pending for the
                    // next one.
                    continue;
                }
                // deviceId is checked again below, so a register that succeeds in this round lets
                // the send go ahead at once.
                if (send && (registerForced || StringUtils.isEmpty(deviceId))) {
                    register();
                }
                if (send && !StringUtils.isEmpty(deviceId)) {
                    createSender(header).send();
                }
            }
        }
    }
}
