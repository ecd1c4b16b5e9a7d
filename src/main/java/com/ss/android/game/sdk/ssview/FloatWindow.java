/*
 * Wraps WindowManager for one overlay view. The subclass supplies LayoutParams once, and
 * attachView, updatePosition and detachView add, move and remove the view with those same params.
 * The attached flag gates each call: update and detach do nothing before a successful attach, and
 * a second attach does nothing. WindowManager exceptions are swallowed and leave attached as it
 * was.
 */
package com.ss.android.game.sdk.ssview;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

public abstract class FloatWindow {

    protected Context context;
    private View floatView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private boolean attached;
    /**
     * Shared by attach and detach. Example: an attach accepted at 1000 ms makes a detach at 1010
     * ms return without removing the view.
     */
    private long lastActionTime;

    /**
     * This calls the subclass's initLayoutParams() before any subclass field is set, so the
     * override may use only context.
     */
    public FloatWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = initLayoutParams();
        if (layoutParams == null) {
            throw new NullPointerException("initLayoutParams() can't return null");
        }
    }

    public WindowManager.LayoutParams getLayoutParams(){
        return layoutParams;
    }

    protected abstract WindowManager.LayoutParams initLayoutParams();

    boolean isAttached() {
        return attached;
    }

    // true when called again within 20 ms of the last accepted call
    private boolean isThrottled() {
        long now = System.currentTimeMillis();

        if (now - lastActionTime < 20) {
            return true;
        }

        lastActionTime = now;
        return false;
    }

    /**
     * The token is replaced only when a new one is given. x and y are written into layoutParams
     * even if addView then throws.
     */
    public void attachView(View view, int x, int y, IBinder windowToken) {
        if (attached) {
            return;
        }

        if (isThrottled()) {
            return;
        }

        floatView = view;
        if (windowManager == null) {
            return;
        }

        if (floatView == null) {
            return;
        }

        try {
            if ( windowToken!=null ) {
                layoutParams.token = windowToken;
            }
            layoutParams.x = x;
            layoutParams.y = y;

            windowManager.addView(floatView, layoutParams);
            attached = true;
        } catch (Exception e) {

        }
    }

    public void detachView() {
        if (!attached) {
            return;
        }

        if (isThrottled()) {
            return;
        }

        if (windowManager == null) {
            return;
        }

        if (floatView == null) {
            return;
        }

        try {
            windowManager.removeViewImmediate(floatView);
            attached = false;
        } catch (Exception e) {

        }
    }

    /**
     * Unlike attach and detach, this is not throttled.
     */
    public void updatePosition(int x, int y) {
        if (!attached) {
            return;
        }

        if (windowManager == null) {
            return;
        }

        if (floatView == null) {
            return;
        }

        try {
            layoutParams.x = x;
            layoutParams.y = y;
            windowManager.updateViewLayout(floatView, layoutParams);
        } catch (Exception e) {

        }
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

}
