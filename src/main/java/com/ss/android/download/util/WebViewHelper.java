package com.ss.android.download.util;

import android.webkit.WebView;

/**
 * Pauses and resumes a WebView with its host; a null WebView is ignored.
 */
public class WebViewHelper {

    public static void resumeWebView(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }

    public static void pauseWebView(WebView webView) {
        if (webView != null) {
            // Pauses only this view; the timers shared by all WebViews keep running.
            webView.onPause();
        }
    }
}
