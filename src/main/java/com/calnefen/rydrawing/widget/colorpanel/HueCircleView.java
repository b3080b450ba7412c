/*
 * Replaces a seek bar's track with a circular hue ring: progress runs from 0 to 360 and maps
 * one-to-one to degrees, counterclockwise from the right of the center. onLayout finds the view
 * center, stretches the ring drawable over the view and places a HueThumb on the ring at the
 * current progress. A gesture is only taken when ACTION_DOWN lands on the thumb; move and up
 * events then convert the touch point to an angle, and updateProgress clamps it, moves the thumb,
 * calls the listener and redraws. Tracking state and the listener are held here instead of in the
 * base seek bar, so all callbacks come from this class.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnefen.rydrawing.note.R;

public class HueCircleView extends AppCompatSeekBar {
    private Paint blackPaint;
    private Paint whitePaint;
    private Drawable ringDrawable;
    private HueThumb thumb;
    /**
     * Own progress, separate from the base seek bar's, kept in 0..360 by updateProgress.
     */
    private int progress;
    private int centerX;
    private int centerY;
    /**
     * Distance from the view center to the thumb's center.
     */
    private int ringRadius;
    private OnSeekBarChangeListener seekBarListener;
    /**
     * True between startTracking and stopTracking; move events are ignored while it is false.
     */
    private boolean tracking;

    public HueCircleView(Context context) {
        this(context, null);
    }

    public HueCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HueCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        blackPaint = new Paint();
        blackPaint.setAntiAlias(true);
        blackPaint.setColor(0xFF000000);
        blackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        blackPaint.setStrokeWidth(2f);

        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(0xFFFFFFFF);
        whitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Converts the touch point to an angle measured counterclockwise from the positive x axis. For
     * example, a point 10 px left of and 10 px below the center gives atan(1) = π/4, plus π, which
     * is 5π/4, so progress is 225.
     */
    private void setProgressFromTouch(MotionEvent ev) {
        int x = Math.round(ev.getX());
        int y = Math.round(ev.getY());
        float xDiff = x - centerX;
        // Negated because screen y grows downward, while the angle is measured with y pointing up.
        float yDiff = -(y - centerY);

        // A touch exactly on the center leaves the angle at 0, which selects progress 0.
        double angle = 0;
        if (Float.compare(xDiff, 0) == 0
                && Float.compare(yDiff, 0) != 0) {
            if (Float.compare(yDiff, 0) > 0) {
                angle = Math.PI / 2;
            } else {
                angle = 3 * Math.PI / 2;
            }
        } else if (Float.compare(yDiff, 0) == 0
                && Float.compare(xDiff, 0) != 0) {
            if (Float.compare(xDiff, 0) > 0) {
                angle = 0;
            } else {
                angle = Math.PI;
            }
        } else if (Float.compare(yDiff, 0) != 0
                && Float.compare(xDiff, 0) != 0) {
            // atan covers only (-π/2, π/2); adding π moves left-half points into the opposite
            // quadrants. Right-half points below the axis stay negative and are wrapped later.
            angle = Math.atan(yDiff / xDiff);

            if (xDiff < 0) {
                angle += Math.PI;
            }
        }


        int max = getMax();
        float progress = (float) (angle / 2 / Math.PI * max);
        // Wraps negative angles; for example, -π/4 becomes -45, then 315.
        if (progress < 0) {
            progress += max;
        }
        // % max folds a full turn back to 0 before rounding, but 359.6 still rounds to 360, which
        // updateProgress accepts as the top of the range.
        updateProgress(Math.round(progress % max), true, false);
    }

    /**
     * Stops ancestors such as scrolling containers from intercepting the rest of the drag.
     */
    private void disallowParentIntercept() {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Rebuilt on every layout from the measured size, so the center and the ring follow size
     * changes; the thumb is recreated at the current progress.
     */
    private void initRing() {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        centerX = width / 2;
        centerY = height / 2;
        ringDrawable = getResources().getDrawable(R.drawable.hsv_hue_ring, null);
        ringDrawable.setBounds(0, 0, width, height);

        ringRadius = getResources().getDimensionPixelOffset(R.dimen.custom_palette_color_ring_radius);

        thumb = new HueThumb(centerX, centerY, ringRadius);
        // Passing progress as an angle works because max is 360, so one unit is one degree.
        thumb.positionAt(progress);
    }

    private boolean shouldDelayPressedState() {
        ViewParent parent = getParent();
        while (parent != null && parent instanceof ViewGroup) {
            if (((ViewGroup) parent).shouldDelayChildPressedState()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Fixed at 360 regardless of any setMax call, which is what makes progress units equal
     * degrees.
     */
    @Override
    public synchronized int getMax() {
        return 360;
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring and the thumb are painted over whatever the base seek bar draws.
        super.onDraw(canvas);
        if (ringDrawable != null) {
            ringDrawable.draw(canvas);
        }
        if (thumb != null) {
            thumb.draw(canvas);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        initRing();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when the thumb is missed makes the view decline the rest of the
                // gesture.
                return handleTouchDown(ev);
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    setProgressFromTouch(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    setProgressFromTouch(ev);
                    stopTracking();
                } else {
                    startTracking();
                    setProgressFromTouch(ev);
                    stopTracking();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    stopTracking();
                }
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Stored locally, so the base seek bar never calls this listener; all callbacks come from
        // startTracking, stopTracking and notifyProgressChanged.
        seekBarListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Programmatic changes are clamped the same way but reported with fromUser false.
        updateProgress(progress, false, false);
    }

    private boolean handleTouchDown(MotionEvent ev) {
        // Before the first layout the thumb is null, so every touch down is rejected.
        if (thumb != null && thumb.hitTest((int) ev.getX(), (int) ev.getY())) {
            startTracking();

            setProgressFromTouch(ev);

            disallowParentIntercept();
            return true;
        }
        return false;
    }

    void stopTracking() {
        tracking = false;

        if (seekBarListener != null) {
            seekBarListener.onStopTrackingTouch(this);
        }
    }

    void startTracking() {
        tracking = true;

        if (seekBarListener != null) {
            seekBarListener.onStartTrackingTouch(this);
        }
    }

    void notifyProgressChanged(int progress, boolean fromUser) {
        if (seekBarListener != null) {
            seekBarListener.onProgressChanged(HueCircleView.this, progress, fromUser);
        }
    }

    /**
     * Clamps to 0..max and returns false without a callback or redraw when the value is unchanged.
     * For example, 400 becomes 360 and -5 becomes 0.
     */
    synchronized boolean updateProgress(int progress, boolean fromUser, boolean callBackToApp) {
        final int range = getMax();

        progress = progress > range ? range : progress;
        progress = progress < 0 ? 0 : progress;

        if (progress == this.progress) {
            // No change from current.
            return false;
        }

        this.progress = progress;
        // Because the range is 360, the angle equals the progress value.
        final float scale = (float) this.progress / range;
        float angle = scale * 360;
        if (thumb != null) {
            thumb.positionAt(angle);
        }
        notifyProgressChanged(this.progress, fromUser);

        invalidate();

        return true;
    }

    /**
     * Square thumb drawable centered on the point of the ring at the given angle.
     */
    class HueThumb {
        private int centerX, centerY;
        private int radius;
        private Drawable thumbDrawable;
        private Rect bounds;
        private int thumbWidth;
        private int thumbHeight;
        private int thumbHalfWidth;
        private int thumbHalfHeight;

        public HueThumb(int centerX, int centerY, int radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            thumbDrawable = getResources().getDrawable(R.drawable.hsv_hue_thumb, null);

            // The thumb is square, with its side taken from this dimension.
            thumbHeight = getResources().getDimensionPixelOffset(R.dimen.custom_palette_color_ring2_radius);
            thumbWidth = thumbHeight;
            thumbHalfWidth = thumbWidth / 2;
            thumbHalfHeight = thumbWidth / 2;
            bounds = new Rect();
        }

        /**
         * Takes degrees. For example, 90° gives x = 0 and y = radius, so the thumb is centered
         * radius pixels above the view center.
         */
        public void positionAt(float angle) {
            double radians = angle * Math.PI / 180;

            double y = radius * Math.sin(radians);
            double x = radius * Math.cos(radians);

            bounds.left = (int) (centerX + (float) x - thumbHalfWidth);
            // y is subtracted because screen coordinates grow downward.
            bounds.top = (int) (centerY - (float) y - thumbHalfHeight);
            bounds.right = bounds.left + thumbWidth;
            bounds.bottom = bounds.top + thumbHeight;

            thumbDrawable.setBounds(bounds);
        }

        /**
         * Tests against the bounds from the last positionAt call, in view coordinates.
         */
        public boolean hitTest(int x, int y) {
            return bounds.contains(x, y);
        }

        public void draw(Canvas canvas) {
            thumbDrawable.draw(canvas);
        }
    }
}
