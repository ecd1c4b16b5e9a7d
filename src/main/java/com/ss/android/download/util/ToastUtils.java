package com.ss.android.download.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread: off the main thread the toast is posted to it. A null context, an empty
 * text or a 0 resource id shows nothing.
 */
public class ToastUtils {

    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void showToast(Context context, int resId, int duration) {
        // resId 0 is dropped before getString, which would throw for it.
        if (context != null && resId != 0) {
            show(context, context.getString(resId), duration);
        }
    }

    public static void showToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static void show(final Context context, final String text, final int duration) {
        if (context == null || StringUtils.isEmpty(text)) {
            return;
        }
        // The check is against the main looper, so a background thread with its own looper still
        // posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            // The context is held until the posted toast runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
