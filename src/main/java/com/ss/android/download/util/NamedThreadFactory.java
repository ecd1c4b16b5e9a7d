/*
 * Creates threads named prefix-N, with N counting up from 1 for each factory instance, such as
 * "dl-1" and then "dl-2". The atomic counter keeps names unique when a pool creates threads
 * concurrently.
 */
package com.ss.android.download.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private String prefix;
    private AtomicInteger counter;

    public NamedThreadFactory(String prefix) {
        this.counter = new AtomicInteger();
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        final int id = counter.incrementAndGet();
        final String name = prefix + "-" + id;
        return new Thread(runnable, name);
    }

}
