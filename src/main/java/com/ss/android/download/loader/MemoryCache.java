package com.ss.android.download.loader;

import android.support.v4.util.LruCache;

/**
 * A small in-memory cache that keeps the most recently used entries.
 */
public class MemoryCache<K, V> extends LruCache<K, V> {

    public MemoryCache() {
        // LruCache's default sizeOf counts each entry as 1, so this holds 8 entries.
        super(8);
    }
}
