package com.ss.android.download.util;

/**
 * Progress of a job on one item: percent done and the item it concerns (NetworkUtils.downloadFile
 * reports a download's progress with its extra).
 */
public interface IndexedCallback<T> {
    void onProgress(int progress, T item);
}
