package com.ss.android.download.util;

import android.content.Context;
import android.view.View;

/**
 * View helpers shared by the SDK's screens.
 */
public class UIUtils {

    public static void showToast(Context context, int resId) {
        ToastUtils.showToast(context, resId);
    }

    public static float dip2Px(Context context, float dip) {
        // 10 dip at density 2.0 gives 20.0 px, not rounded.
        return dip * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets a drawable resource as background and keeps the view's padding, which a nine-patch
     * background would otherwise replace.
     */
    public static void setViewBackground(View view, int resId) {
        if (view == null) {
            return;
        }
        // Padding is read before setBackgroundResource, which may replace it.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }
}
