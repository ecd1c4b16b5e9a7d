/*
 * An EventLogger whose methods all do nothing, except getCachedValue, which hands its argument
 * back unchanged.
 */
package com.ss.android.sdk.common;

import com.ss.android.task.lifecycle.EventLogger;

public class NoOpStatsReporter implements EventLogger {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void logEvent(String name, int status, int sample) {
    }

    @Override
    public void logTiming(String name, int status, long duration) {
    }

    @Override
    public void logError(String tag, long timeStart, long timeEnd, int errorCode, String errInfo,
                         Throwable e) {
    }

    @Override
    public String getCachedValue(String tag) {
        // Returning the key lets callers that rewrite URLs through this lookup keep the original
        // URL.
        return tag;
    }
}
