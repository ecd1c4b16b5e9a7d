package com.ss.android.game.sdk.ssview;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * A view that floats in its own window: the subclass builds the view and the window, and this class
 * shows, moves, hides and removes it through the FloatWindow.
 */
public abstract class FloatViewBase implements View.OnTouchListener {

    protected ViewGroup rootView;
    protected FloatWindow floatWindow;

    /**
     * Builds the view first and the window second, before the subclass constructor body runs.
     */
    public FloatViewBase() {
        // Runs from the base constructor, so subclass fields are not yet assigned when
        // createRootView runs; it must not rely on them.
        rootView = createRootView();
        // Made after rootView, so createFloatWindow may already use it.
        floatWindow = createFloatWindow();
    }

    public abstract ViewGroup createRootView();

    public abstract FloatWindow createFloatWindow();

    /**
     * Hook for window events; subclasses filter the ones they ignore before calling up.
     */
    public void handleEvent(int event) {
    }

    protected void moveTo(int x, int y) {
        floatWindow.updatePosition(x, y);
    }

    public WindowManager getWindowManager() {
        return floatWindow.getWindowManager();
    }

    public boolean isShowing() {
        return floatWindow.isAttached();
    }

    /**
     * Shows the view at (x, y) when it is not showing, otherwise moves it there.
     */
    public void updatePosition(int x, int y) {
        if (!isShowing()) {
            floatWindow.attachView(rootView, x, y, null);
        } else {
            moveTo(x, y);
        }
    }

    public void hide() {
        floatWindow.detachView();
    }

    /**
     * Does the same as hide(): both detach the view, and a later updatePosition attaches it again.
     */
    public void dismiss() {
        floatWindow.detachView();
    }
}
