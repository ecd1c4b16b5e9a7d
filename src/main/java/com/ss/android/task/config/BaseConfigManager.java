/*
 * Holds the SDK's server settings in memory and in the "sdk_config" preferences. The constructor
 * loads the last saved copy, and refresh() fetches a new one on a background thread. A successful
 * fetch swaps the in-memory object and saves it together with the time of that fetch, which is
 * what the hourly throttle reads. An atomic flag lets only one fetch run at a time.
 */
package com.ss.android.task.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.android.download.util.BackgroundTask;
import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.task.BaseTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The SDK's server settings: fetched in the background at most once an hour unless forced, kept in
 * the "sdk_config" preferences so they survive a restart, and read with getConfig().
 */
public class BaseConfigManager {
    private static final String CONFIG_URL = "https://applog-api.example/service/settings/v1/";
    /**
     * One hour, in milliseconds.
     */
    private static final long REFRESH_INTERVAL = 3600 * 1000;
    protected final Context appContext;
    /**
     * True while a fetch is running; extra refresh() calls made meanwhile are dropped.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    /**
     * Volatile, so getConfig() on other threads sees the object swapped in by the background
     * fetch.
     */
    private volatile JSONObject config;

    protected BaseConfigManager(Context context) {
        appContext = context.getApplicationContext();
        try {
            // Unreadable saved JSON leaves an empty config rather than failing construction.
            config = new JSONObject(prefs().getString("config", "{}"));
        } catch (Exception e) {
            config = new JSONObject();
        }
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("sdk_config", Context.MODE_PRIVATE);
    }

    public JSONObject getConfig() {
        return config;
    }

    public void refresh(boolean force) {
        // refresh_time is written only on success, so failed fetches don't throttle; with no
        // stored time (0) the difference is huge and the first call always fetches.
        if (!force && System.currentTimeMillis() - prefs().getLong("refresh_time", 0) < REFRESH_INTERVAL) {
            return;
        }
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject(NetworkUtils.httpGet(-1, CONFIG_URL));
                    JSONObject data = response.optJSONObject("data");
                    // A failed or data-less answer keeps the previous config and the previous
                    // refresh time.
                    if (BaseTask.isSuccess(response) && data != null) {
                        config = data;
                        prefs().edit().putString("config", data.toString())
                                .putLong("refresh_time", System.currentTimeMillis()).commit();
                    }
                } catch (Exception e) {
                    Logger.warn("ConfigManager", "refresh failed: " + e);
                } finally {
                    // In finally, so a thrown fetch still lets the next refresh() start.
                    refreshing.set(false);
                }
            }
        }, "config", false).start();
    }
}
