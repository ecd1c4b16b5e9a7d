package com.ss.android.download.util;

/**
 * Signals that a file to download is too large.
 */
@SuppressWarnings("serial")
public class DownloadTooLargeException extends java.io.IOException {
    final int maxSize;
    final long fileLength;

    /**
     * maxSize is the allowed limit and fileLength is the actual size, both included in the
     * message.
     */
    public DownloadTooLargeException(int maxSize, long fileLength) {
        super("Download file too large: " + maxSize + " " + fileLength);
        this.maxSize = maxSize;
        this.fileLength = fileLength;
    }
}
