/*
 * Keeps one zoom-and-pan matrix that the gesture callbacks change and onDraw applies to the whole
 * canvas before drawing the three layers. The scale detector handles pinches; the gesture detector
 * pans, double-taps and forwards single taps. Every change goes through limitTranslation, so the
 * page keeps covering the view, and the scale stays between 1 and MAX_SCALE. Scale is read from
 * the X entry only, which works because every scale applied is equal on both axes.
 */
package com.calnefen.rydrawing.widget.pinchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Zoomable note page: the paper background, the stamp image and the page's strokes (the image
 * bitmap) are drawn as one layer that can be pinched (1x to 4x), panned while zoomed and
 * double-tapped between 1x and 2x. A single tap is passed on as a click.
 */
public class PinchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    /**
     * Scratch matrix callers pass to getCurrentMatrix.
     */
    public final Matrix transform = new Matrix();

    private final Matrix zoomMatrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private Bitmap imageBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap stampBitmap;
    private Object extra;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // The factor is clamped so the resulting scale stays in range. At 3x, a pinch of
                // 1.5 is cut to 4/3, giving 4x; at 1.2x, a pinch of 0.5 is raised to 1/1.2, giving
                // 1x.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                limitTranslation();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At 1x, dragging pans nothing.
                if (getScale() > 1f) {
                    // Scroll distances are the previous position minus the current one, hence the
                    // sign flip, so the page follows the finger.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    limitTranslation();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1x goes straight back to 1x; at 1x the page doubles in size
                // around the tapped point.
                if (getScale() > 1f) {
                    zoomMatrix.reset();
                } else {
                    zoomMatrix.postScale(2f, 2f, e.getX(), e.getY());
                    limitTranslation();
                }
                invalidate();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is kept here because ImageView hands back only its Drawable.
        this.imageBitmap = bm;
        super.setImageBitmap(bm);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        this.backgroundBitmap = bitmap;
        invalidate();
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public void setStampBitmap(Bitmap bitmap) {
        this.stampBitmap = bitmap;
        invalidate();
    }

    public Bitmap getStampBitmap() {
        return stampBitmap;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * Copies the current zoom and pan into matrix and returns it.
     */
    public Matrix getCurrentMatrix(Matrix matrix) {
        matrix.set(zoomMatrix);
        return matrix;
    }

    /**
     * Back to 1x with no pan.
     */
    public void reset() {
        zoomMatrix.reset();
        invalidate();
    }

    private float getScale() {
        return ScaleHelper.getScale(zoomMatrix)[0];
    }

    /**
     * Keeps the zoomed page covering the view, so no empty border can be dragged in.
     */
    private void limitTranslation() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // The translation may range from w - w*s to 0. A 1000 px wide view at 2x may shift between
        // -1000 and 0, and at 1x the page is pinned at 0.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        float dx = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
        float dy = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
        zoomMatrix.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and the method always returns true, so the view keeps
        // receiving the rest of the gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed the page keeps the gesture, so the pager does not turn the page.
        if (getParent() != null) {
            // A second finger also blocks interception, so a pinch started at 1x is not taken by
            // the pager.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        // Everything drawn before the restore, ImageView's own image included, goes through the
        // zoom, so the layers move together.
        canvas.concat(zoomMatrix);
        bounds.set(0, 0, getWidth(), getHeight());
        // The null source rect stretches the whole bitmap over the view. Recycled bitmaps are
        // skipped because drawing one throws.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            canvas.drawBitmap(backgroundBitmap, null, bounds, paint);
        }
        if (stampBitmap != null && !stampBitmap.isRecycled()) {
            canvas.drawBitmap(stampBitmap, null, bounds, paint);
        }
        // ImageView draws the strokes last, over the background and stamp, using its own scale
        // type inside the zoomed canvas.
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    public static class ScaleHelper {
        /**
         * Horizontal and vertical scale of a matrix.
         */
        public static float[] getScale(Matrix matrix) {
            float[] values = new float[9];
            matrix.getValues(values);
            return new float[]{values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]};
        }
    }
}
