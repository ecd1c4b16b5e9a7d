package com.ss.android.sdk.article.base.image;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Stops a page that is being left for good, so its sound and scripts don't run on.
 */
public class BrowserHelper {

    public static void onPause(Activity activity, WebView webView) {
        // Only when the activity is finishing; a plain pause leaves the page as it is.
        if (activity != null && activity.isFinishing() && webView != null) {
            webView.stopLoading();
            // A blank page replaces the old one, ending its scripts and media.
            webView.loadUrl("about:blank");
        }
    }
}
