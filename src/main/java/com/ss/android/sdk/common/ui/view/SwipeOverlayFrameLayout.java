/*
 * Passes every touch bound for its children through a fling detector. A fling that is long enough
 * and mostly horizontal is offered to the listener. The listener's answer sets swiped, and while
 * swiped is true onInterceptTouchEvent takes the rest of the gesture from the children. swiped is
 * reset at each ACTION_DOWN, so each gesture starts undecided.
 */
package com.ss.android.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that watches its children's touches for a quick horizontal swipe and reports it to the
 * listener; a handled swipe takes the gesture over.
 */
public class SwipeOverlayFrameLayout extends FrameLayout {

    public interface OnSwipeListener {
        boolean onSwipeRight();

        boolean onSwipeLeft();
    }

    private OnSwipeListener listener;
    private boolean swipeEnabled = true;
    private boolean swiped = false;
    private final GestureDetector detector;

    public SwipeOverlayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 80 dp in pixels, for example 240 px at density 3.
        final float minDistance = 80 * context.getResources().getDisplayMetrics().density;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector did not see the gesture's down event.
                if (e1 == null || !swipeEnabled || listener == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A swipe must travel at least minDistance and move at least twice as far sideways
                // as vertically. For example, dx 300 with dy 160 is rejected because 300 < 320.
                if (Math.abs(dx) < minDistance || Math.abs(dx) < 2 * Math.abs(dy)) {
                    return false;
                }
                swiped = dx > 0 ? listener.onSwipeRight() : listener.onSwipeLeft();
                return swiped;
            }
        });
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            swiped = false;
        }
        detector.onTouchEvent(ev);
        return swiped || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        // Returning true keeps the later events of an intercepted gesture coming here, so the
        // detector goes on seeing them.
        return true;
    }
}
