/*
 * A bounded newest-first queue plus a count of running requests, all guarded by the loader's
 * monitor. enqueue pushes to the front and trims the back; schedule starts requests from the front
 * while not paused, not stopped and below maxThreads. Each Request runs doInBackground on the
 * pool, then finished frees its slot and schedules the next, and onLoaded is posted to the main
 * thread unless the loader was stopped by then.
 */
package com.ss.android.download.loader;

import android.os.Handler;
import android.os.Looper;

import com.ss.android.download.util.NamedThreadFactory;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a worker on up to maxThreads background threads. Waiting requests are served newest first;
 * beyond maxQueue the oldest is dropped. Results are handed to the worker on the main thread.
 */
public class AsyncLoader<K, T, E, P, R> {

    public interface Worker<K, T, E, P, R> {
        R doInBackground(K key, T param1, E param2);

        void onLoaded(K key, T param1, E param2, P param3, R result);
    }

    private final int maxThreads;
    private final int maxQueue;
    private final Worker<K, T, E, P, R> worker;
    private final LinkedList<Request> pending = new LinkedList<Request>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The cached pool adds threads on demand; running is what holds them to maxThreads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("AsyncLoader"));
    private int running = 0;
    private boolean paused = false;
    /**
     * Volatile because the posted runnable reads it on the main thread without the lock.
     */
    private volatile boolean stopped = false;

    public AsyncLoader(int maxThreads, int maxQueue, Worker<K, T, E, P, R> worker) {
        this.maxThreads = maxThreads;
        this.maxQueue = maxQueue;
        this.worker = worker;
    }

    public synchronized void enqueue(K key, T param1, E param2, P param3) {
        if (stopped) {
            return;
        }
        // With maxQueue 2 while paused, enqueuing A, B, C gives [C, B, A], and A is dropped to
        // leave [C, B].
        pending.addFirst(new Request(key, param1, param2, param3));
        if (pending.size() > maxQueue) {
            pending.removeLast();
        }
        schedule();
    }

    /**
     * Only stops new starts; running requests finish and still deliver.
     */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        schedule();
    }

    public synchronized void stop() {
        stopped = true;
        pending.clear();
        // shutdown lets running requests finish, but their results are dropped by the stopped
        // check.
        executor.shutdown();
    }

    private synchronized void schedule() {
        while (!paused && !stopped && running < maxThreads && !pending.isEmpty()) {
            running++;
            executor.execute(pending.removeFirst());
        }
    }

    private synchronized void finished() {
        running--;
        schedule();
    }

    class Request implements Runnable {
        final K key;
        final T param1;
        final E param2;
        final P param3;

        Request(K key, T param1, E param2, P param3) {
            this.key = key;
            this.param1 = param1;
            this.param2 = param2;
            this.param3 = param3;
        }

        @Override
        public void run() {
            final R result;
            try {
                result = worker.doInBackground(key, param1, param2);
            } finally {
                // In finally so the slot is freed even when doInBackground throws; the exception
                // then propagates and no onLoaded is posted.
                finished();
            }
            // Posted after the slot is freed, so the next request may start before this result is
            // delivered.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        worker.onLoaded(key, param1, param2, param3, result);
                    }
                }
            });
        }
    }
}
