/*
 * Checks BaseTask's run order and its JSON helpers, using Probe tasks that record their names and
 * count down a latch. An ApiQueue built with 1 is filled before start, so the run order reflects
 * only priority and then enqueue order. After that, BaseTask.enqueue is used without a queue of
 * the test's own. The JSON test pins how isSuccess reads "message" and how getFlag turns numbers,
 * booleans, strings and nulls into a boolean.
 */
package com.ss.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ss.android.download.util.ApiQueue;
import com.ss.android.download.util.BackgroundTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

    /**
     * Appends its name to the shared list and counts the latch down, so a test can wait for the
     * runs and then read their order.
     */
    static class Probe extends BaseTask {
        final List<String> ran;
        final CountDownLatch latch;

        Probe(String name, Priority priority, List<String> ran, CountDownLatch latch) {
            super(name, priority);
            this.ran = ran;
            this.latch = latch;
        }

        @Override
        public void run() {
            ran.add(getName());
            latch.countDown();
        }
    }

    @Test
    public void backgroundTaskRunsOnTheSharedQueue() throws Exception {
        CountDownLatch latch = new CountDownLatch(2);
        // The true and false arguments are the only difference between the two tasks; both must
        // run and count down within five seconds.
        new BackgroundTask(latch::countDown, "cancelable", true).start();
        new BackgroundTask(latch::countDown, "plain", false).start();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void queueRunsHigherPrioritiesFirstThenInEnqueueOrder() throws Exception {
        // Synchronized because Probes append from the queue's threads while the test thread later
        // reads the list.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch latch = new CountDownLatch(4);
        ApiQueue queue = new ApiQueue(1);
        queue.enqueue(new Probe("low", BaseTask.Priority.LOW, ran, latch));
        queue.enqueue(new Probe("normal", BaseTask.Priority.NORMAL, ran, latch));
        queue.enqueue(new Probe("immediate", BaseTask.Priority.IMMEDIATE, ran, latch));
        queue.enqueue(new Probe("high", BaseTask.Priority.HIGH, ran, latch));
        // Started only after all four are queued, so none can run before the ordering is settled.
        queue.start();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        queue.stop();
        // IMMEDIATE runs before HIGH, HIGH before NORMAL, and NORMAL before LOW, whatever order
        // they were enqueued in.
        assertEquals(Arrays.asList("immediate", "high", "normal", "low"), ran);

        CountDownLatch done = new CountDownLatch(2);
        Probe first = new Probe("first", null, ran, done);
        Probe second = new Probe("second", BaseTask.Priority.NORMAL, ran, done);
        // These go through BaseTask.enqueue rather than the stopped queue, and append to ran after
        // the four names already there.
        first.enqueue();
        second.enqueue();
        assertTrue("a null priority counts as NORMAL, then enqueue order", first.compareTo(second) < 0);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void successAndFlagsAreReadFromJson() throws Exception {
        assertTrue(BaseTask.isSuccess(new JSONObject("{\"message\":\"success\"}")));
        assertFalse(BaseTask.isSuccess(new JSONObject("{\"message\":\"error\"}")));
        // A null object reads as failure rather than throwing.
        assertFalse(BaseTask.isSuccess(null));
        JSONObject flags = new JSONObject("{\"two\":2,\"zero\":0,\"yes\":true,\"no\":\"false\",\"nil\":null}");
        // Numbers read as true unless zero, the string "false" reads false, and an explicit null
        // or a missing key both give the default.
        assertTrue(BaseTask.getFlag(flags, "two", false));
        assertFalse(BaseTask.getFlag(flags, "zero", true));
        assertTrue(BaseTask.getFlag(flags, "yes", false));
        assertFalse(BaseTask.getFlag(flags, "no", true));
        assertTrue(BaseTask.getFlag(flags, "nil", true));
        assertTrue(BaseTask.getFlag(flags, "missing", true));
    }
}
