/*
 * Draws a horizontal row of circleCount circles and a filled marker circle for the current page,
 * as a MagicIndicator pager navigator. On each layout, updateCirclePoints rebuilds the circle
 * centres in centerPoints, and onDraw paints those centres and then the marker at indicatorX. The
 * page callbacks move indicatorX: with followTouch, onPageScrolled slides it between neighbouring
 * centres, and without it, onPageSelected jumps it to the selected centre. A tap that stays within
 * the touch slop is reported to the click listener as the index of the nearest circle. Radius and
 * spacing setters recompute the centres at once, while a new count waits for the next layout or
 * notifyDataSetChanged.
 */
package com.calnefen.rydrawing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.calnefen.rydrawing.R;

import java.util.ArrayList;
import java.util.List;

public class CustomCircleNavigator extends View implements net.lucode.hackware.magicindicator.abs.IPagerNavigator {
    /**
     * Circle centres in left-to-right order, rebuilt by updateCirclePoints. The list stays empty
     * until a layout runs with circleCount above zero, and drawing, scrolling and tap handling all
     * read it.
     */
    private List<PointF> centerPoints = new ArrayList<>();
    private int circleCount;
    private OnCircleClickListener circleClickListener;
    private int circleSpacing;
    private boolean followTouch;
    /**
     * X of the marker's centre. The marker's Y is always the vertical middle of the view.
     */
    private float indicatorX;
    private int normalColor = -2565928;
    private Paint normalPaint;
    private int radius;
    private int selectedColor = -16745729;
    private Paint selectedPaint;
    /**
     * When set, onPageSelected leaves the marker where it is for the last position, and layout
     * puts it on the second-to-last circle instead.
     */
    private boolean skipLast;
    /**
     * Maps the scroll offset (0 to 1) to the fraction of the gap the marker has travelled. The
     * setter replaces null with a linear interpolator, so this field is never null.
     */
    private Interpolator startInterpolator = new LinearInterpolator();
    private int currentIndex;
    /**
     * Only when this is set does a down event get consumed, which is what makes the matching up
     * event reach this view.
     */
    private boolean touchable;
    private int touchSlop;
    private float downX;
    private float downY;

    public interface OnCircleClickListener {
        void onCircleClick(int index);
    }

    /**
     * Creates both fill paints from the current colour fields. Reads the scaled touch slop, and
     * the default radius and spacing in pixels, from resources. The constructor calls this, so the
     * paints exist before any setter touches them.
     */
    private void init(Context context) {
        Resources resources = context.getResources();
        // ANTI_ALIAS_FLAG smooths the circle edges.
        this.selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectedPaint.setStyle(Paint.Style.FILL);
        this.selectedPaint.setColor(this.selectedColor);
        this.normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.normalPaint.setStyle(Paint.Style.FILL);
        this.normalPaint.setColor(this.normalColor);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.radius = resources.getDimensionPixelOffset(R.dimen.x10);
        this.circleSpacing = resources.getDimensionPixelOffset(R.dimen.x45);
    }

    /**
     * Paints every centre with the normal paint. onDraw draws the marker afterwards, so it sits on
     * top.
     */
    private void drawCircles(Canvas canvas) {
        int size = this.centerPoints.size();
        for (int i = 0; i < size; i++) {
            PointF pointF = this.centerPoints.get(i);
            canvas.drawCircle(pointF.x, pointF.y, (float) this.radius, this.normalPaint);
        }
    }

    private void drawSelectedCircle(Canvas canvas) {
        if (this.centerPoints.size() > 0) {
            // Uses the same rounded half-height formula as updateCirclePoints, so the marker lines
            // up exactly with the row.
            canvas.drawCircle(this.indicatorX, (float) ((int) ((((float) getHeight()) / 2.0f) + 0.5f)), (float) this.radius, this.selectedPaint);
        }
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // AT_MOST and UNSPECIFIED both get the natural height, one diameter plus padding, which
        // is not clamped to the offered size.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            return (this.radius * 2) + getPaddingTop() + getPaddingBottom();
        }
        // EXACTLY uses the parent's size.
        return mode != MeasureSpec.EXACTLY ? 0 : size;
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            // Natural width is N diameters plus N-1 gaps plus padding. For example, 3 circles with
            // radius 10 and spacing 45 give 3*20 + 2*45 = 150 px before padding.
            return ((getPaddingLeft() + ((this.circleCount * (this.radius * 2)) + ((this.circleCount - 1) * this.circleSpacing))) + getPaddingRight());
        }
        return mode != MeasureSpec.EXACTLY ? 0 : size;
    }


    public boolean isFollowTouch() {
        return this.followTouch;
    }

    public boolean isTouchable() {
        return this.touchable;
    }

    public OnCircleClickListener getCircleClickListener() {
        return this.circleClickListener;
    }

    public int getCircleCount() {
        return this.circleCount;
    }

    public int getCircleSpacing() {
        return this.circleSpacing;
    }

    public int getNormalColor() {
        return this.normalColor;
    }

    public int getRadius() {
        return this.radius;
    }

    public int getSelectedColor() {
        return this.selectedColor;
    }

    public Interpolator getStartInterpolator() {
        return this.startInterpolator;
    }

    protected void onDraw(Canvas canvas) {
        // Reapplies normalColor to the paint on every draw, so the circles always use the current
        // field value.
        this.normalPaint.setColor(this.normalColor);
        drawCircles(canvas);
        drawSelectedCircle(canvas);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The centres depend on the view's height and left padding, so they are rebuilt on every
        // layout pass.
        updateCirclePoints();
    }

    private void updateCirclePoints() {
        this.centerPoints.clear();
        if (this.circleCount > 0) {
            // Rounds half the height to the nearest pixel. For example, a height of 41 gives 20.5
            // + 0.5 = 21.
            int centerY = (int) ((((float) getHeight()) / 2.0f) + 0.5f);
            // Distance between adjacent centres. With radius 10 and spacing 45 the step is 65, so
            // centres sit at paddingLeft+10, +75, +140, and so on.
            int step = (this.radius * 2) + this.circleSpacing;
            int centerX = getPaddingLeft() + this.radius;
            for (int index = 0; index < this.circleCount; index++) {
                this.centerPoints.add(new PointF((float) centerX, (float) centerY));
                centerX += step;
            }
            // currentIndex must be below circleCount here, or get throws
            // IndexOutOfBoundsException.
            this.indicatorX = this.centerPoints.get(this.currentIndex).x;
            // When the last page is skipped, keep the indicator on the one before it
            if (this.skipLast && this.currentIndex > 0 && this.currentIndex >= this.circleCount - 1) {
                this.indicatorX = this.centerPoints.get(this.currentIndex - 1).x;
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (this.followTouch) {
            if (this.centerPoints.isEmpty()) {
                return;
            }
            // Both indices are clamped to the last centre. On the last page the current and next
            // points coincide, so the marker does not move.
            PointF currentPoint = this.centerPoints.get(Math.min(this.centerPoints.size() - 1, position));
            PointF nextPoint = this.centerPoints.get(Math.min(this.centerPoints.size() - 1, position + 1));
            // Linear example: with centres at 10 and 75 and an offset of 0.4, the marker goes to
            // 10 + 65*0.4 = 36.
            this.indicatorX = currentPoint.x + ((nextPoint.x - currentPoint.x) * this.startInterpolator.getInterpolation(positionOffset));
            invalidate();
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageSelected(int position) {
        // currentIndex is recorded even with followTouch, so the next layout places the marker on
        // the right circle.
        this.currentIndex = position;
        if (!this.followTouch) {
            if (this.centerPoints.isEmpty()) {
                return;
            }
            if (!this.skipLast || position < this.circleCount - 1) {
                this.indicatorX = this.centerPoints.get(this.currentIndex).x;
                invalidate();
            }
        }
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        int action = motionEvent.getAction();
        // Only down and up events are acted on. Move, cancel and other actions go straight to
        // super.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP && this.circleClickListener != null) {
                // Counts as a tap only if the finger moved no more than touchSlop on both axes
                // since the down event.
                if (Math.abs(x - this.downX) <= ((float) this.touchSlop) && Math.abs(y - this.downY) <= ((float) this.touchSlop)) {
                    // Report the circle nearest to the tap
                    int nearestIndex = 0;
                    float minDistance = Float.MAX_VALUE;
                    for (int index = 0; index < this.centerPoints.size(); index++) {
                        // Only horizontal distance counts, because every centre shares the same Y.
                        // If there are no centres, the loop never runs and index 0 is reported.
                        float distance = Math.abs(this.centerPoints.get(index).x - x);
                        if (distance < minDistance) {
                            nearestIndex = index;
                            minDistance = distance;
                        }
                    }
                    this.circleClickListener.onCircleClick(nearestIndex);
                }
            }
        } else if (this.touchable) {
            this.downX = x;
            this.downY = y;
            return true;
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the centres from the current count and height, then redraws. No new measure is
        // requested here.
        updateCirclePoints();
        invalidate();
    }

    @Override
    public void onAttachToMagicIndicator() {
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }

    public void setCircleClickListener(OnCircleClickListener onCircleClickListener) {
        // Setting a listener also turns touch handling on, so taps are delivered without a
        // separate setTouchable(true) call.
        if (!this.touchable) {
            this.touchable = true;
        }
        this.circleClickListener = onCircleClickListener;
    }

    public void setCircleCount(int count) {
        // The new count is used on the next layout or call to updateCirclePoints(). Measured size
        // is not requested again here.
        this.circleCount = count;
    }

    public void setCircleSpacing(int circleSpacing) {
        this.circleSpacing = circleSpacing;
        // Recomputes the centres with the existing height. No new measure is requested, so the
        // measured width stays as last computed.
        updateCirclePoints();
        invalidate();
    }

    public void setFollowTouch(boolean followTouch) {
        this.followTouch = followTouch;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        // Updates the paint so the change shows at once. onDraw also copies normalColor into the
        // paint.
        this.normalPaint.setColor(normalColor);
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        // The centres shift right away, and so does the marker on the next layout. No new measure
        // is requested here.
        updateCirclePoints();
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        this.selectedPaint.setColor(selectedColor);
        invalidate();
    }

    public void setSkipLast(boolean skipLast) {
        // Takes effect on the next page selection or layout.
        this.skipLast = skipLast;
    }

    public void setStartInterpolator(Interpolator interpolator) {
        this.startInterpolator = interpolator;
        if (interpolator == null) {
            this.startInterpolator = new LinearInterpolator();
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public CustomCircleNavigator(Context context) {
        super(context);
        init(context);
    }
}
