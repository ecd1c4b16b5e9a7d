package com.ss.android.download.util;

import com.ss.android.task.BaseTask;

/**
 * Runs a Runnable once on the shared ApiQueue. A cancelable task passes through the queue's
 * dispatcher, which drops it if it is already done; others go straight to the workers.
 */
public class BackgroundTask extends BaseTask {
    private final Runnable runnable;
    private final boolean cancelable;

    public BackgroundTask(Runnable runnable, String name, boolean cancelable) {
        super(name, Priority.NORMAL);
        this.runnable = runnable;
        this.cancelable = cancelable;
    }

    @Override
    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public void run() {
        // done flips only once, so a second run does nothing. A null runnable leaves done false.
        if (runnable != null && done.compareAndSet(false, true)) {
            runnable.run();
        }
    }

    public void start() {
        enqueue();
    }
}
