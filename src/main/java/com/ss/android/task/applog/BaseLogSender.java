/*
 * Subclasses supply the header keys, the endpoints and the store, and send() runs one round on
 * whatever thread calls it. The round drains the shared pending list into the store, posts stored
 * crashes until none are left, then posts events and session ends, with the session's launch
 * riding along. The pending list, stop flag and session come from the creator and are shared with
 * it, so the list is copied and cleared under its own lock. A failed post ends the round at once
 * and leaves the failed batch and everything after it in the store.
 */
package com.ss.android.task.applog;

import android.content.Context;

import com.ss.android.download.util.Logger;
import com.ss.android.download.util.NetworkUtils;
import com.ss.android.task.BaseTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One round of sending: moves the pending entries into the store, then posts what the store holds
 * in batches of SendConfig.batchSize as gzipped JSON {"header", "launch", "event", "terminate"} to
 * the log URL, crashes as {"header", "data"} to the exception URL. A batch leaves the store only
 * once the server answered "success"; a failed batch waits for the next round.
 */
public abstract class BaseLogSender {
    protected final Context context;
    protected final JSONObject header;
    /**
     * Shared with the code that records entries; every access must synchronize on this list
     * itself.
     */
    protected final LinkedList<LogEntries.Entry> pendingEntries;
    /**
     * Checked before each batch, so setting it ends the round after the batch in flight, with the
     * rest still stored.
     */
    protected final AtomicBoolean stopFlag;
    protected final BaseAppLog.SendConfig sendConfig;
    /**
     * May be null, in which case no launch is ever added.
     */
    protected final LogEntries.Session session;

    public BaseLogSender(Context context, JSONObject header, LinkedList<LogEntries.Entry> pendingEntries,
                         AtomicBoolean stopFlag, BaseAppLog.SendConfig sendConfig, LogEntries.Session session) {
        this.context = context;
        this.header = header;
        this.pendingEntries = pendingEntries;
        this.stopFlag = stopFlag;
        this.sendConfig = sendConfig;
        this.session = session;
    }

    /**
     * The fields of the shared header that are copied into every request body.
     */
    protected abstract String[] getHeaderKeys();

    protected abstract String getLogUrl();

    protected abstract String getExceptionUrl();

    /** A further endpoint, "" for none; nothing is sent there yet. */
    protected abstract String getExtraUrl();

    protected abstract BaseLogStore getLogStore(Context context);

    /**
     * Returns false when a batch could not be delivered.
     */
    public boolean send() {
        // Only a JSONException from building a body lands here; network failures already come back
        // from post() as false.
        try {
            return sendStored();
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean sendStored() throws JSONException {
        BaseLogStore store = getLogStore(context);
        List<LogEntries.Entry> pending;
        // Copy-and-clear holds the lock only briefly, and the entries reach disk before any
        // network call, so a crash mid-send loses nothing.
        synchronized (pendingEntries) {
            pending = new ArrayList<LogEntries.Entry>(pendingEntries);
            pendingEntries.clear();
        }
        // save() gives each entry its row id, which is what delete() later matches on.
        store.save(pending);
        int limit = sendConfig.batchSize;
        while (!stopFlag.get()) {
            // Crashes go first and in full; a failed crash batch returns before any event is sent.
            List<LogEntries.Entry> crashes = store.load(LogEntries.CRASH, limit);
            if (crashes.isEmpty()) {
                break;
            }
            if (!post(getExceptionUrl(), body().put("data", toArray(crashes)))) {
                return false;
            }
            store.delete(crashes);
        }
        while (!stopFlag.get()) {
            List<LogEntries.Entry> events = store.load(LogEntries.EVENT, limit);
            // Events and session ends are each capped at limit, so with a batchSize of 50 one body
            // can carry up to 50 of each.
            List<LogEntries.Entry> ends = store.load(LogEntries.TERMINATE, limit);
            boolean launch = session != null && !session.launchSent;
            // A launch that hasn't been sent keeps the loop going even with nothing stored, so it
            // goes out alone in a body with empty arrays.
            if (events.isEmpty() && ends.isEmpty() && !launch) {
                break;
            }
            JSONObject body = body().put("event", toArray(events)).put("terminate", toArray(ends));
            if (launch) {
                body.put("launch", new JSONArray().put(new JSONObject().put("session_id", session.id)
                        .put("datetime", LogEntries.datetime(session.startTime))));
            }
            if (!post(getLogUrl(), body)) {
                return false;
            }
            // Rows are removed only after the server confirmed; on failure the same rows are
            // loaded again next round.
            store.delete(events);
            store.delete(ends);
            if (launch) {
                // Set only after a confirmed post, so a failed launch is resent with the next
                // batch.
                session.launchSent = true;
            }
        }
        return true;
    }

    private JSONObject body() throws JSONException {
        // The header is picked anew for every body, so changes to it show up in the next batch.
        return new JSONObject().put("header", BaseLogStore.pick(header, getHeaderKeys()));
    }

    private static JSONArray toArray(List<LogEntries.Entry> entries) {
        JSONArray array = new JSONArray();
        for (LogEntries.Entry entry : entries) {
            array.put(entry.data);
        }
        return array;
    }

    /** Posts the body as gzipped JSON; returns the server's answer. */
    static String postJson(String url, JSONObject body) throws Exception {
        return NetworkUtils.httpPostBytes(-1, url, body.toString().getBytes("UTF-8"),
                NetworkUtils.CompressionType.GZIP, "application/json; charset=utf-8");
    }

    private static boolean post(String url, JSONObject body) {
        try {
            String response = postJson(url, body);
            // A null answer counts as a failure just like a non-success one; any exception, from
            // the network or from parsing the answer, is logged and also counts as a failure.
            return response != null && BaseTask.isSuccess(new JSONObject(response));
        } catch (Exception e) {
            Logger.warn("AppLog", "send to " + url + " failed: " + e);
            return false;
        }
    }
}
