package com.ss.android.download.util;

import com.ss.android.task.BaseTask;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Takes tasks off the queue, highest priority first, and runs them; a task that throws does not
 * stop the worker.
 */
public class ApiWorker extends Thread {
    private final PriorityBlockingQueue<BaseTask> tasks;
    private volatile boolean quit = false;

    public ApiWorker(PriorityBlockingQueue<BaseTask> tasks) {
        super("ApiWorker");
        setDaemon(true);
        this.tasks = tasks;
    }

    @Override
    public void run() {
        // quit is checked only between tasks, so a task running when quit is called finishes
        // first.
        while (!quit) {
            BaseTask task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                // An interrupt ends the loop only once quit is set; otherwise the worker waits
                // again.
                continue;
            }
            try {
                task.run();
            } catch (Throwable t) {
                Logger.w("ApiWorker", "task " + task.getName() + " failed: " + t);
            }
        }
    }

    public void quit() {
        quit = true;
        interrupt();
    }
}
