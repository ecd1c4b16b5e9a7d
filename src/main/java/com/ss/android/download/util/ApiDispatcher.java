/*
 * A daemon thread linking two priority queues shared with other code. It blocks on the cancelable
 * queue and forwards each task not yet done to the normal queue that workers take from. quit sets
 * the flag and interrupts the blocking take so the loop ends.
 */
package com.ss.android.download.util;

import com.ss.android.task.BaseTask;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Moves cancelable tasks, in priority order, onto the workers' queue; a task already done is
 * dropped.
 */
public class ApiDispatcher extends Thread {
    private final PriorityBlockingQueue<BaseTask> cancelableTasks;
    private final PriorityBlockingQueue<BaseTask> normalTasks;
    /**
     * Volatile because quit is called from another thread.
     */
    private volatile boolean quit = false;

    public ApiDispatcher(PriorityBlockingQueue<BaseTask> cancelableTasks, PriorityBlockingQueue<BaseTask> normalTasks) {
        super("ApiDispatcher");
        setDaemon(true);
        this.cancelableTasks = cancelableTasks;
        this.normalTasks = normalTasks;
    }

    @Override
    public void run() {
        // An interrupt without quit only returns to waiting, since the flag is checked again.
        while (!quit) {
            try {
                BaseTask task = cancelableTasks.take();
                // Checked only at transfer; a task that becomes done afterwards still reaches the
                // workers.
                if (!task.isDone()) {
                    normalTasks.add(task);
                }
            } catch (InterruptedException e) {
                // quit() interrupts the wait
            }
        }
    }

    public void quit() {
        quit = true;
        interrupt();
    }
}
