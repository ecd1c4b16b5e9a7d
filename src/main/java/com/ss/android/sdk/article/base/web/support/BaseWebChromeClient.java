/*
 * Connects a page's file input to the hosting fragment. onShowFileChooser keeps the WebView's
 * callback and starts the chooser intent through the fragment. The fragment must pass its
 * onActivityResult here so the picked Uris, or null when nothing was picked, reach the page. Only
 * one callback is held at a time.
 */
package com.ss.android.sdk.article.base.web.support;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebChromeClient that lets a page's file input pick a file through the hosting fragment.
 */
public class BaseWebChromeClient extends WebChromeClient {
    private static final int REQUEST_FILE_CHOOSER = 0x2301;

    private final Fragment fragment;
    private ValueCallback<Uri[]> filePathCallback;

    public BaseWebChromeClient(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // A chooser still waiting for an answer gets null first, so the earlier request from the
        // page is not left open.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        try {
            fragment.startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            // When the intent cannot be started, the callback is dropped, and false tells WebView
            // the chooser did not open.
            filePathCallback = null;
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        // Cleared so a later result with the same request code is not delivered to a page that
        // already has its answer.
        filePathCallback = null;
    }
}
