/*
 * Process-wide static slots holding a single context listener, lifecycle listener and
 * activity-result handler. Each setter replaces whatever was stored before, and passing null
 * clears the slot. Getters return the current value, which may be null, so callers must check
 * before use. getResultHandler returns resultHandler, which starts as null. The fields are plain
 * statics with no synchronization.
 */
package com.ss.android.task.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ListenerRegistry {
    private static ContextListener contextListener = null;
    private static LifecycleListener lifecycleListener = null;
    private static ActivityResultHandler resultHandler = null;

    public interface ActivityResultHandler {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    public interface ContextListener {
        void onContextReady(Context context);
    }

    public interface LifecycleListener {
        void onActivityPause(Activity activity);

        void onActivityResume(Activity activity);
    }

    public static void setContextListener(ContextListener listener) {
        contextListener = listener;
    }

    public static ContextListener getContextListener() {
        return contextListener;
    }

    public static void setLifecycleListener(LifecycleListener listener) {
        lifecycleListener = listener;
    }

    public static LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    public static ActivityResultHandler getResultHandler() {
        return resultHandler;
    }
}
