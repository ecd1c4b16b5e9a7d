package com.ss.android.download.util;

import android.content.Context;
import android.webkit.WebSettings;

public class WebCompat {

    /**
     * The platform's default WebView user agent (API 17+), or null where it can't be had.
     */
    public static String getUserAgent(Context context) {
        if (context == null || android.os.Build.VERSION.SDK_INT < 17) {
            return null;
        }
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
            return null;
        }
    }
}
