/*
 * Starts an AsyncTask through the pool executor on API level 11 and above, and through plain
 * execute below it; the executor is chosen once when the class loads.
 */
package com.ss.android.download.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskCompat {
    static DefaultExecutor executor;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executor = new HoneycombExecutor();
        } else {
            executor = new DefaultExecutor();
        }
    }

    public static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
        executor.executeTask(task, params);
    }

    private static class DefaultExecutor {
        public <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
            try {
                // Any Throwable from execute is swallowed, for example when the same task is
                // started twice, so callers get no signal that the task did not start.
                task.execute(params);
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class HoneycombExecutor extends DefaultExecutor {
        @Override
        public <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
            try {
                // Passing THREAD_POOL_EXECUTOR explicitly lets tasks started here run side by side
                // instead of going through execute().
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } catch (Throwable e) {
                // ignored
            }
        }
    }
}
