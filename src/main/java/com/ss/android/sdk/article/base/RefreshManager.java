/*
 * One process-wide instance is created lazily with the application context. refresh clears
 * SdkAppData's last send and check times, then calls trySendAppList. When there is no network, it
 * only marks the refresh as pending, and onActivityResumed tries again.
 */
package com.ss.android.sdk.article.base;

import android.app.Activity;
import android.content.Context;

import com.ss.android.download.util.NetworkUtils;

/**
 * Fetches the server settings again when SdkAppData hears of an update. Offline, the refresh waits
 * for the next activity resume.
 */
public class RefreshManager {
    private static RefreshManager instance;

    private final Context context;
    private boolean pending = false;

    private RefreshManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RefreshManager getInstance(Context context) {
        if (instance == null) {
            instance = new RefreshManager(context);
        }
        return instance;
    }

    public void refresh() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // The flag stays set until a later refresh finds the network up.
            pending = true;
            return;
        }
        pending = false;
        SdkAppData appData = SdkAppData.getInstance();
        appData.lastSendTime = 0;
        appData.lastCheckTime = 0;
        appData.trySendAppList(context);
    }

    /**
     * Does nothing if getInstance has never been called, or if no refresh is waiting.
     */
    public static void onActivityResumed(Activity activity) {
        RefreshManager manager = instance;
        if (manager != null && manager.pending) {
            manager.refresh();
        }
    }
}
