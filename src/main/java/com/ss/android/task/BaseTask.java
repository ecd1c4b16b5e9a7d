/*
 * Base for prioritised background work that is handed to one shared, lazily started ApiQueue.
 * Calling enqueue stamps each task with a global sequence number, and compareTo uses that number
 * with the task's Priority to decide ordering. The class also offers static helpers for reading
 * success and flag values from server JSON replies.
 */
package com.ss.android.task;

import com.ss.android.download.util.ApiQueue;
import com.ss.android.download.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class BaseTask implements Comparable, Runnable {
    private static ApiQueue scheduler;
    private static AtomicBoolean schedulerStarted;
    /**
     * Global counter. Each successful enqueue takes the next value, so later tasks get larger
     * order numbers.
     */
    private static AtomicInteger sequenceCounter;
    protected final AtomicBoolean done;
    private final String name;
    /**
     * Set once in enqueue. It breaks ties between tasks of equal priority.
     */
    private int order;
    protected final Priority priority;
    protected final AtomicBoolean queued;

    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    static {
        scheduler = new ApiQueue();
        sequenceCounter = new AtomicInteger();
        schedulerStarted = new AtomicBoolean(false);
    }

    protected BaseTask() {
        this(null, Priority.NORMAL);
    }

    protected BaseTask(String name, Priority priority) {
        this.queued = new AtomicBoolean(false);
        this.done = new AtomicBoolean(false);
        this.priority = priority;
        // A null or empty name falls back to the concrete class's simple name.
        if (StringUtils.isEmpty(name)) {
            name = getClass().getSimpleName();
        }
        this.name = name;
    }

    public void run() {
    }

    public boolean isDone() {
        return this.done.get();
    }

    public String getName() {
        return this.name;
    }

    public boolean isCancelable() {
        return false;
    }

    public boolean isNetworkRequired() {
        return false;
    }

    public final void enqueue() {
        // Only the first call on an instance takes an order number and enters the queue. Repeat
        // calls do nothing.
        if (this.queued.compareAndSet(false, true)) {
            this.order = sequenceCounter.incrementAndGet();
            // Starts the shared scheduler exactly once, on the first enqueue across all tasks.
            if (schedulerStarted.compareAndSet(false, true)) {
                scheduler.start();
            }
            scheduler.enqueue(this);
        }
    }

    public Priority getPriority() {
        return this.priority;
    }

    // Higher priority first; equal priorities keep enqueue order.
    public int comparePriority(BaseTask other) {
        Priority own = getPriority();
        Priority others = other.getPriority();
        if (own == null) {
            own = Priority.NORMAL;
        }
        if (others == null) {
            others = Priority.NORMAL;
        }
        // Example: own HIGH (ordinal 2) against others LOW (0) gives 0-2=-2, so this task sorts
        // first. With equal priorities and orders 3 and 5, the result is -2, so the earlier task
        // goes first. A null priority counts as NORMAL.
        return own == others ? this.order - other.order : others.ordinal() - own.ordinal();
    }

    public int compareTo(Object obj) {
        return comparePriority((BaseTask) obj);
    }

    public static boolean isSuccess(JSONObject jsonObject) {
        // True only when the "message" field equals "success". A null object gives false.
        return jsonObject != null && "success".equals(jsonObject.optString("message"));
    }

    public static boolean getFlag(JSONObject jsonObject, String key, boolean defaultValue) {
        if (jsonObject == null || jsonObject.isNull(key)) {
            return defaultValue;
        }
        // Example: 1 or the string "1" gives true, and 0 gives false. A value such as "true",
        // which is not an int, makes optInt return -1, so optBoolean decides.
        int intValue = jsonObject.optInt(key, -1);
        if (intValue >= 1) {
            return true;
        }
        return intValue == 0 ? false : jsonObject.optBoolean(key, defaultValue);
    }
}
