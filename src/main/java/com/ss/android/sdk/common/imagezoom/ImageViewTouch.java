/*
 * Draws the drawable through a matrix made of two parts. baseMatrix fits the image into the view,
 * either whole or by width. suppMatrix holds the user's zoom and pan on top of that. The scale and
 * gesture detectors change suppMatrix, and applyMatrix then combines both into drawMatrix, pulls
 * the image back against the view edges and sets the result. A new drawable, a size change or a
 * change of fit mode rebuilds baseMatrix and drops any zoom, so a getScale of 1 always means the
 * fitted size.
 */
package com.ss.android.sdk.common.imagezoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view (or its width) and can be zoomed with two fingers or a double tap,
 * and panned while zoomed. A single tap goes to the click listener.
 */
public class ImageViewTouch extends ImageView {

    public interface DoubleTapListener {
        void onDoubleTap();
    }

    /**
     * Pinch zoom stays between 1 and this value, measured against the fitted size.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch buffer for getScale, reused on every call.
     */
    private final float[] values = new float[9];
    private boolean fitToWidth = false;
    private OnClickListener clickListener;
    private DoubleTapListener doubleTapListener;
    private ValueAnimator animator;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles the zoom: any zoom above fitted goes back to 1, and fitted
                // goes to 2x, animated over 300 ms.
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, 300);
                if (doubleTapListener != null) {
                    doubleTapListener.onDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning only happens while zoomed in. The distances are how far the finger moved
                // since the last call, so negating them moves the image with the finger.
                if (getScale() > 1f) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The target is clamped, then turned into a relative factor about the pinch focus.
                // For example, at scale 2 with a detector factor of 3, the target 6 is clamped to
                // 4, so the factor applied is 4 / 2 = 2.
                float scale = Math.max(1f, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
                float factor = scale / getScale();
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
        resetMatrix();
    }

    public void setMyOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    /** Drops the image and any zoom. */
    public void clear() {
        // setImageDrawable below rebuilds both matrices, which is what removes the zoom.
        setImageDrawable(null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    public float getScale() {
        suppMatrix.getValues(values);
        // Only the X scale is read, because every postScale here uses the same factor on both
        // axes.
        return values[Matrix.MSCALE_X];
    }

    /** Zooms about the view's centre to scale (1 = fitted) over durationMs. */
    public void zoomTo(float scale, float durationMs) {
        if (animator != null) {
            // The previous animation is cancelled so two animators do not both scale suppMatrix.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(getScale(), scale);
        animator.setDuration((long) durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an absolute scale, so dividing by the current scale gives
                // the step still needed. For example, at scale 1.5 with an animated value of 1.6,
                // the step is about 1.067.
                float factor = (Float) animation.getAnimatedValue() / getScale();
                suppMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
                applyMatrix();
            }
        });
        animator.start();
    }

    /** Whether a zoomed image still has room to pan in the direction of dx. */
    public boolean canScroll(int dx) {
        RectF rect = getDisplayRect();
        if (rect == null || getScale() <= 1f) {
            return false;
        }
        // A positive dx needs part of the image hidden past the left edge; otherwise part must be
        // hidden past the right edge. The 1 px margin absorbs rounding, so an image lying flush
        // with an edge counts as being at its end.
        return dx > 0 ? rect.left < -1 : rect.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    private void resetMatrix() {
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        // Without a drawable, a laid-out size and a positive intrinsic size, the base stays the
        // identity matrix.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // Example: a 500x2000 drawable in a 500x800 view fits at min(1, 0.4) = 0.4. With
            // fitToWidth it gets scale 1 instead and stands 2000 px tall.
            float scale = fitToWidth ? vw / dw : Math.min(vw / dw, vh / dh);
            baseMatrix.postScale(scale, scale);
            // The image is centred horizontally. Vertically it is centred only when it is shorter
            // than the view; otherwise it is pinned to the top, so a tall fit-to-width image opens
            // at its start.
            baseMatrix.postTranslate((vw - dw * scale) / 2f, Math.max(0, (vh - dh * scale) / 2f));
        }
        applyMatrix();
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the zoomed image over the view (centred where it is smaller) and shows it. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = getDisplayRect();
        if (rect != null && getWidth() > 0) {
            // Per axis, an image no larger than the view is centred, and a larger one loses any
            // gap at either edge. For example, in a 500 px wide view, a 1000 px image with its
            // left edge at 20 gets dx = -20. The shift also goes into suppMatrix, so later
            // gestures start from the corrected position.
            float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2f - rect.left
                    : rect.left > 0 ? -rect.left : rect.right < getWidth() ? getWidth() - rect.right : 0;
            float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2f - rect.top
                    : rect.top > 0 ? -rect.top : rect.bottom < getHeight() ? getHeight() - rect.bottom : 0;
            suppMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }
}
