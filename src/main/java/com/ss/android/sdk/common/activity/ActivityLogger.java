/*
 * Base activity that reports its resume and pause to AppLog through the logOnResume and logOnPause
 * hooks, each only while enableMobClick returns true.
 */
package com.ss.android.sdk.common.activity;

import com.ss.android.sdk.common.applog.AppLog;

public abstract class ActivityLogger extends BaseActivity {
    @Override
    protected void logOnResume() {
        if (enableMobClick()) {
            AppLog.onActivityResumed(this);
        }
    }

    @Override
    protected void logOnPause() {
        if (enableMobClick()) {
            AppLog.onActivityPaused(this);
        }
    }
}
