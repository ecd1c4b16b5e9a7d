/*
 * Copies text to the system clipboard, choosing once at class load between the ClipData API on API
 * level 11 and above and the older text clipboard below it. copyText does nothing when any
 * argument is null, and it swallows any failure from the chosen implementation.
 */
package com.ss.android.download.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

public class ClipboardUtils {
    /**
     * Assigned only in the static block below, so every copyText call uses the implementation
     * picked when the class loads.
     */
    static ClipboardImpl impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            impl = new HoneycombClipboard();
        } else {
            impl = new LegacyClipboard();
        }
    }

    public static void copyText(Context context, CharSequence label, CharSequence text) {
        if (null != context && null != label && null != text) {
            try {
                impl.copyText(context, label, text);
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    interface ClipboardImpl {
        void copyText(Context context, CharSequence label, CharSequence text);
    }

    static class LegacyClipboard implements ClipboardImpl {
        @Override
        public void copyText(Context context, CharSequence label, CharSequence text) {
            // The old clipboard service accepts only the text, so the label is dropped on this
            // path.
            final android.text.ClipboardManager clipboard =
                    (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }

    static class HoneycombClipboard implements ClipboardImpl {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void copyText(Context context, CharSequence label, CharSequence text) {
            final android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // newPlainText attaches the label to the clip; setPrimaryClip then replaces whatever
            // the clipboard held before.
            ClipData clipData = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clipData);
        }
    }
}
