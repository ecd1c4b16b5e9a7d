/*
 * One-way cancellation flag. It is volatile so that a cancel made on one thread is seen by threads
 * polling isCancelled.
 */
package com.ss.android.download.util;

public class CancelToken {

    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

}
