/*
 * Each method compares the static level with the android.util.Log priority for its kind, from
 * VERBOSE (2) to ERROR (6), and forwards only when the level is at or below it. d, w and isDebug
 * are aliases of debug, warn and isDebugEnabled.
 */
package com.ss.android.download.util;

import android.util.Log;

/**
 * android.util.Log behind one process-wide level: a message below the level is dropped. The level
 * starts at INFO; debug builds lower it to VERBOSE (AbsSdk.init).
 */
public class Logger {
    /**
     * At INFO (4), debug (3) is dropped and warn (5) passes.
     */
    private static int level = Log.INFO;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static boolean isDebugEnabled() {
        // True only for VERBOSE or DEBUG levels.
        return level <= Log.DEBUG;
    }

    public static boolean isDebug() {
        return isDebugEnabled();
    }

    public static void verbose(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debugThrowable(String tag, String msg, Throwable t) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, t);
        }
    }

    public static void info(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    /**
     * Passes unless the level is set above ERROR, for example ASSERT (7), which silences every
     * method.
     */
    public static void errorThrowable(String tag, String msg, Throwable t) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg, t);
        }
    }
}
