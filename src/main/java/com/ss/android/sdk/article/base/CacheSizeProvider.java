package com.ss.android.sdk.article.base;

/**
 * Works out the size of the app's caches; called on a background thread.
 */
public interface CacheSizeProvider {
    /**
     * Implementations may do slow disk work, since the caller is already off the main thread.
     */
    long calculateCacheSize();
}
