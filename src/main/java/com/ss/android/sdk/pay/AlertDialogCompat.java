/*
 * Creates AlertDialog builders that use a Holo theme on API 11 and later, dark when fullscreen is
 * requested and light otherwise, and use the default builder on older versions.
 */
package com.ss.android.sdk.pay;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class AlertDialogCompat {

    /**
     * The public entry always asks for the light theme.
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        return createBuilder(context, false);
    }

    static AlertDialog.Builder createBuilder(Context context, boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new CompatBuilder(context, fullscreen);
        }
        return new AlertDialog.Builder(context);
    }

    static class CompatBuilder extends AlertDialog.Builder {
        @TargetApi(11)
        public CompatBuilder(Context context, boolean fullscreen) {
            super(context, fullscreen ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        }
    }
}
