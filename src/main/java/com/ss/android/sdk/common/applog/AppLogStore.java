/*
 * Store singleton, created lazily under LOCK on the application context, used by both AppLog and
 * AppLogSender and sharing AppLog's header keys.
 */
package com.ss.android.sdk.common.applog;

import android.content.Context;

import com.ss.android.task.applog.BaseLogStore;

public class AppLogStore extends BaseLogStore {
    private static BaseLogStore instance = null;
    private static final Object LOCK = new Object();

    private AppLogStore(Context context) {
        super(context);
    }

    /**
     * Only the first call's context is used; later arguments are ignored.
     */
    public static BaseLogStore getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AppLogStore(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    protected String[] getHeaderKeys() {
        return AppLog.PARAM_NAMES;
    }
}
