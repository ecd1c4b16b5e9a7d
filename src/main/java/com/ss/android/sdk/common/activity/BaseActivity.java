package com.ss.android.sdk.common.activity;

import android.support.v4.app.FragmentActivity;

import com.ss.android.task.lifecycle.ListenerRegistry;

/**
 * Base of the SDK's activities: while resumed it is active, and it hands resume and pause on to the
 * logging hooks and to ListenerRegistry's lifecycle listener (the SDK's app data, which saves its
 * settings on pause).
 */
public abstract class BaseActivity extends FragmentActivity {
    private boolean active;

    protected boolean enableMobClick() {
        return true;
    }

    protected void logOnResume() {
    }

    protected void logOnPause() {
    }

    public boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the hooks run, so they already see the activity as active.
        active = true;
        logOnResume();
        // Looked up on every resume, so a listener set later is still called. With none set,
        // nothing is forwarded.
        ListenerRegistry.LifecycleListener listener = ListenerRegistry.getLifecycleListener();
        if (listener != null) {
            listener.onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the pause hooks, so isActive is false inside them.
        active = false;
        logOnPause();
        ListenerRegistry.LifecycleListener listener = ListenerRegistry.getLifecycleListener();
        if (listener != null) {
            listener.onActivityPause(this);
        }
    }
}
