package com.ss.android.sdk.article.base.web.support;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Sets a browser WebView up: scripts and DOM storage on, pinch zoom without the zoom buttons, pages
 * fitted to the screen, and a software layer when hardware acceleration is off.
 */
public class WebViewConfigurator {
    private boolean hardwareAccelerated = true;

    /**
     * Each call returns a new configurator, with hardware acceleration on by default.
     */
    public static WebViewConfigurator with(Context context) {
        return new WebViewConfigurator();
    }

    public WebViewConfigurator setHardwareAccelerated(boolean hardwareAccelerated) {
        this.hardwareAccelerated = hardwareAccelerated;
        return this;
    }

    public void apply(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays on; only the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Only ever switches to software; true leaves the view's current layer type as it is.
        if (!hardwareAccelerated) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
