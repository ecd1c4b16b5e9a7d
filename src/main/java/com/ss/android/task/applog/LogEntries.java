package com.ss.android.task.applog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * What the app log records: entries (events, session ends, crashes) and the session they belong
 * to.
 */
public class LogEntries {
    public static final String EVENT = "event";
    public static final String TERMINATE = "terminate";
    public static final String CRASH = "crash";

    public static String datetime(long time) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII. The time zone is the device default.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static class Entry {
        /** Row id in the BaseLogStore; 0 until stored. */
        public long id;
        public final String type;
        public final JSONObject data;

        public Entry(long id, String type, JSONObject data) {
            this.id = id;
            this.type = type;
            this.data = data;
        }
    }

    /**
     * A run of use without a pause longer than BaseAppLog.SESSION_GAP. Its launch goes out with the
     * first batch sent in it.
     */
    public static class Session {
        /**
         * Sent as session_id with the launch.
         */
        public final String id = UUID.randomUUID().toString();
        public final long startTime;
        public long pauseTime;
        /**
         * Written by the sending thread once the launch is delivered, and read from other threads.
         */
        public volatile boolean launchSent;

        public Session(long startTime) {
            this.startTime = startTime;
        }
    }
}
