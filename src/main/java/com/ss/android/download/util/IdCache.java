/*
 * load replaces the contents by splitting the saved string on commas, trimming each id, dropping
 * blanks and repeats, and keeping only the last maxSize. serialize joins them back with commas.
 * Both methods lock the instance.
 */
package com.ss.android.download.util;

import java.util.LinkedList;

/**
 * The most recent ids, at most maxSize, oldest first; kept in preferences as one comma-separated
 * string (load / serialize).
 */
public class IdCache {
    private final int maxSize;
    private final LinkedList<String> ids = new LinkedList<String>();

    public IdCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void load(String saved) {
        ids.clear();
        if (StringUtils.isEmpty(saved)) {
            return;
        }
        for (String id : saved.split(",")) {
            id = id.trim();
            // A repeated id keeps its first position.
            if (id.length() > 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
        // With maxSize 2, "a, b,a,,c" loads as [a, b, c], and dropping a leaves [b, c], which
        // serializes as "b,c".
        while (ids.size() > maxSize) {
            ids.removeFirst();
        }
    }

    public synchronized String serialize() {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }
}
