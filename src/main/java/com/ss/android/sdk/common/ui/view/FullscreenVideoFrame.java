/*
 * Consumes the back key while a listener is set and reports it once per press, on key release, so
 * the holder can close the full-screen video.
 */
package com.ss.android.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Holds a page's full-screen video; the back key closes it.
 */
public class FullscreenVideoFrame extends FrameLayout {

    public interface BackKeyListener {
        void onBack();
    }

    private BackKeyListener listener;

    public FullscreenVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(BackKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && listener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                listener.onBack();
            }
            // The key-down is consumed too, so neither half of the press reaches the activity's
            // own back handling.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
