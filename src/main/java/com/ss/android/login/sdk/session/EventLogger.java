package com.ss.android.login.sdk.session;

import android.content.Context;

import com.ss.android.sdk.common.applog.AppLog;

/**
 * Logs the login screens' events onto AppLog under one category.
 */
public class EventLogger {
    private final String category;

    public EventLogger(String category) {
        this.category = category;
    }

    public void log(Context context, String label) {
        // Every label goes under the one category given at construction.
        AppLog.onEvent(context, category, label);
    }
}
