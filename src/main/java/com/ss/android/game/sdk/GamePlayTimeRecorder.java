/*
 * Measures game play periods on a dedicated looper thread, driven by activity start and stop
 * callbacks and a self-rescheduling tick. startRecord creates the single recorder and starts its
 * thread. run then builds the static handler and posts a reset message, and after that every
 * message reschedules a record tick every 15 s (5 s before Ice Cream Sandwich). The first started
 * activity posts a reset and the last stopped one posts an immediate record tick; each tick
 * reports the period to GamePeriodManager. Background ticks track elapsed time, and after an hour
 * the recorder stops itself through stopRecord, whose stopped flag all scheduling methods respect.
 */
package com.ss.android.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.WeakHandler;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background thread that runs its own Looper and measures play time with two self-rescheduling
 * messages. What 0 resets a play period and 1 records a period. Create it through startRecord so that
 * only one instance exists.
 */
public class GamePlayTimeRecorder extends Thread implements WeakHandler.MessageListener {

    /**
     * Cleared by stopRecord so that a later startRecord builds a fresh recorder.
     */
    private static GamePlayTimeRecorder instance;
    /**
     * Static and created on the recorder thread in run; until it exists, every scheduling call and
     * stopRecord return without doing anything.
     */
    private static WeakHandler handler;
    private Context appContext;
    private ActivityManager mActivityManager;
    /**
     * Incremented on each start and decremented on each stop by the lifecycle callbacks, and read
     * from the recorder thread in isAppInForeground, hence volatile.
     */
    private volatile int startedActivityCount = 0;
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Zero means no background tick has been timed yet; it is set by the first background tick and
     * cleared by every reset message.
     */
    private long playStartTime;

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStopped(Activity activity) {
            // Checked before the decrement: a count of 1 means the last visible activity is
            // stopping, so a record tick is posted with no delay.
            if (startedActivityCount == 1) {
                scheduleRecord(0);
            }
            startedActivityCount--;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Checked before the increment: a count of 0 means the app is coming to the
            // foreground, so a reset message is posted at once.
            if (startedActivityCount == 0) {
                scheduleStopCheck(0);
            }
            startedActivityCount++;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    };

    private GamePlayTimeRecorder(Context context) {
        appContext = context.getApplicationContext();
        mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Lifecycle callbacks exist only from Ice Cream Sandwich on, and only an Application
        // context can register them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (appContext instanceof Application) {
                ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    private static GamePlayTimeRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (GamePlayTimeRecorder.class) {
                if (instance == null) {
                    instance = new GamePlayTimeRecorder(context);
                }
            }
        }
        return instance;
    }

    public static synchronized void startRecord(Context context) {
        GamePlayTimeRecorder recorder = getInstance(context);
        // A thread can be started only once, so a recorder that has already started is left as it
        // is rather than started again.
        if (recorder.getState() == State.NEW) {
            recorder.start();
        }
    }

    /**
     * The looper is quit only after stopped is set. Any later scheduling call then returns early
     * instead of posting to a dead handler. Clearing instance lets a later startRecord build a new
     * recorder, and the lifecycle callbacks are unregistered so the old one is not kept.
     */
    public void stopRecord() {
        if (handler != null) {
            try {
                stopped.compareAndSet(false, true);
                handler.getLooper().quit();
                instance = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && appContext instanceof Application) {
                    ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void run() {
        // Order matters: the looper must be prepared before the handler is built on it, and
        // scheduleStopCheck needs that handler to post its message.
        installCrashHandler();
        Looper.prepare();
        handler = new WeakHandler(Looper.myLooper(), this);
        GamePeriodManager.getInstance().init(appContext);
        scheduleStopCheck(0);
        Looper.loop();
    }

    private void installCrashHandler() {
        // An uncaught exception on this thread stops recording and unregisters the callbacks
        // before it is logged.
        setUncaughtExceptionHandler(
                new UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        stopRecord();
                        Logger.debugThrowable("GamePlayTimeRecorder", ex.getMessage(), ex);
                    }
                });
    }

    @Override
    public void onMessage(Message msg) {
        if (msg == null) {
            return;
        }
        // Exceptions are swallowed; one thrown before the reschedule ends the tick chain until a
        // lifecycle callback posts again.
        try {
            switch (msg.what) {
                // Reset: clears the background timer, records a non-final period and starts the
                // periodic record ticks.
                case 0:
                    playStartTime = 0;
                    GamePeriodManager.getInstance().recordGamePeriod(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        scheduleRecord(15 * 1000);
                    } else {
                        scheduleRecord(5 * 1000);
                    }
                    break;
                case 1:
                    // Foreground ticks record an ongoing period; background ticks record with true
                    // and advance the one-hour timer.
                    if (isAppInForeground()) {
                        GamePeriodManager.getInstance().recordGamePeriod(false);
                    } else {
                        Log.d("lchj", "time:" + msg.obj);
                        GamePeriodManager.getInstance().recordGamePeriod(true);
                        checkPlayTimeout();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        scheduleRecord(15 * 1000);
                    } else {
                        scheduleRecord(5 * 1000);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void checkPlayTimeout() {
        long curTime = System.currentTimeMillis();
        // Example: the first background tick at time T stores T; with ticks every 15000 ms, the
        // tick at or after T+3,600,000 stops the recorder, unless a reset message has cleared
        // playStartTime in the meantime.
        if (playStartTime == 0) {
            playStartTime = curTime;
        } else if (curTime - playStartTime >= 60 * 60 * 1000) {
            stopRecord();
        }
    }

    private void scheduleStopCheck(long delay) {
        if (handler == null) {
            return;
        }
        if (stopped.get()) {
            return;
        }
        // Both message kinds are removed first, so at most one tick is pending at a time and a new
        // message replaces whichever was queued.
        handler.removeMessages(0);
        handler.removeMessages(1);
        Message msg = handler.obtainMessage();
        msg.what = 0;
        handler.sendMessageDelayed(msg, delay);
    }

    private void scheduleRecord(long delay) {
        if (handler == null) {
            return;
        }
        if (stopped.get()) {
            return;
        }
        handler.removeMessages(0);
        handler.removeMessages(1);
        Message msg = handler.obtainMessage();
        msg.what = 1;
        handler.sendMessageDelayed(msg, delay);
    }

    private boolean isAppInForeground() {
        try {
            // Above Ice Cream Sandwich the callback counter decides; otherwise the package of the
            // top running task is compared with this app's, and an empty task list or a null
            // component throws and yields false.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return startedActivityCount > 0;
            }
            final List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
            final ComponentName topActivity = tasks.get(0).topActivity;
            final String currentPackageName = topActivity.getPackageName();
            final String ourPackageName = appContext.getPackageName();
            if (currentPackageName != null && currentPackageName.equals(ourPackageName)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
