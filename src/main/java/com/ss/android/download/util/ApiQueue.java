/*
 * Runs BaseTask work on background threads: enqueue puts each task into one of two priority
 * queues, and start creates one ApiDispatcher over both queues plus a fixed set of ApiWorker
 * threads over the normal queue. The queues outlive start and stop, so tasks added before start or
 * after stop stay queued for the next set of threads.
 */
package com.ss.android.download.util;

import com.ss.android.task.BaseTask;

import java.util.concurrent.PriorityBlockingQueue;

public class ApiQueue {

    /**
     * No comparator is given, so both queues order tasks by BaseTask's natural ordering.
     */
    private final PriorityBlockingQueue<BaseTask> cancelableTasks = new PriorityBlockingQueue<>();
    private final PriorityBlockingQueue<BaseTask> normalTasks = new PriorityBlockingQueue<>();

    private volatile boolean running = false;

    private ApiDispatcher dispatcher;
    private ApiWorker[] workers;

    public ApiQueue() {
        this(4);
    }

    /**
     * The array length fixes the worker count, and the default constructor passes 4; zero gives a
     * dispatcher with no workers.
     */
    public ApiQueue(int workerNum) {
        workers = new ApiWorker[workerNum];
    }

    public synchronized void enqueue(BaseTask task) {
        if (task == null) {
            return;
        }

        // Cancelable tasks go to cancelableTasks, which only the dispatcher reads; workers take from
        // normalTasks directly.
        if (task.isCancelable()) {
            cancelableTasks.add(task);
        } else {
            normalTasks.add(task);
        }

        if (!running) {
            Logger.w("ApiQueue", "ApiQueue not started " + task.getName());
        }
    }

    public synchronized void start() {
        // Calling stop first makes start restartable: a second call quits the previous dispatcher
        // and workers before new ones are created.
        stop();

        dispatcher = new ApiDispatcher(cancelableTasks, normalTasks);
        dispatcher.start();
        for (int i = 0; i < workers.length; i++) {
            final ApiWorker worker = new ApiWorker(normalTasks);
            workers[i] = worker;
            worker.start();
        }

        running = true;
    }

    public synchronized void stop() {
        running = false;

        if (dispatcher != null) {
            dispatcher.quit();
        }

        for (int i = 0; i < workers.length; i++) {
            if (workers[i] != null) {
                workers[i].quit();
                workers[i] = null;
            }
        }
    }
}
