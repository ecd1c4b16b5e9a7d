/*
 * Sink for analytics events, timings and errors, with start/stop control and a string lookup by
 * key.
 */
package com.ss.android.task.lifecycle;

public interface EventLogger {
    String getCachedValue(String key);

    void logError(String event, long startTime, long duration, int code, String message, Throwable error);

    void logEvent(String event, int value, int extra);

    void logTiming(String event, int value, long duration);

    void start();

    void stop();
}
