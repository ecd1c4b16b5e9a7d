package com.ss.android.download.common.message;

/**
 * Told when new data for the app has arrived.
 */
public interface MessageSender {
    /**
     * Carries no data; what changed must be read elsewhere.
     */
    void onUpdate();
}
