package com.ss.android.download.util;

import android.content.Context;
import android.webkit.WebSettings;

public class WebCompat {

    /**
     * The platform's default WebView user agent (API 17+), or null where it can't be had.
     */
    public static String getUserAgent(Context context) {
        // getDefaultUserAgent exists only from API 17, so older platforms return null without
        // calling it.
        if (context == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return null;
        }
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
            return null;
        }
    }
}
