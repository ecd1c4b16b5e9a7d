/*
 * Sender that AppLog.createSender builds from AppLog's header, pending entries, stop flag, send
 * config and current session; it supplies the shared header keys, the log and exception endpoints,
 * an empty extra URL and the same store singleton.
 */
package com.ss.android.sdk.common.applog;

import android.content.Context;

import com.ss.android.task.applog.BaseAppLog;
import com.ss.android.task.applog.BaseLogSender;
import com.ss.android.task.applog.BaseLogStore;
import com.ss.android.task.applog.LogEntries;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AppLogSender extends BaseLogSender {
    public AppLogSender(Context context, JSONObject header, LinkedList<LogEntries.Entry> pendingEntries, AtomicBoolean stopFlag, BaseAppLog.SendConfig sendConfig, LogEntries.Session session) {
        super(context, header, pendingEntries, stopFlag, sendConfig, session);
    }

    @Override
    protected String[] getHeaderKeys() {
        return AppLog.PARAM_NAMES;
    }

    @Override
    protected String getLogUrl() {
        return "https://applog-api.example/log/app_log/v1/";
    }

    @Override
    protected String getExceptionUrl() {
        return "https://applog-api.example/log/app_log_exception/v1/";
    }

    @Override
    protected String getExtraUrl() {
        return "";
    }

    /**
     * Returns the same AppLogStore singleton that AppLog.getLogStore returns, so sender and logger
     * work on one store.
     */
    @Override
    protected BaseLogStore getLogStore(Context context) {
        return AppLogStore.getInstance(context);
    }
}
