// Stand-in for MagicIndicator CircleNavigator: a row of page dots, the current one filled, that follows the pager.
package net.lucode.hackware.magicindicator.buildins.circlenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;

public class CircleNavigator extends View implements IPagerNavigator {
    private final int mRadius;
    private final int mCircleSpacing;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCircleColor;
    private int mCircleCount;
    private int mCurrentIndex;
    private float mIndicatorX;
    private OnCircleClickListener mCircleClickListener;

    public CircleNavigator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Radius and spacing stay at these defaults because this stub has no setters for them,
        // unlike the library's navigator.
        mRadius = (int) (3 * density);
        mCircleSpacing = (int) (8 * density);
        mPaint.setStrokeWidth(density);
    }

    private float circleX(int index) {
        float total = mCircleCount * mRadius * 2 + (mCircleCount - 1) * mCircleSpacing;
        return (getWidth() - total) / 2 + mRadius + index * (mRadius * 2 + mCircleSpacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(mCircleColor);
        mPaint.setStyle(Paint.Style.STROKE);
        float y = getHeight() / 2f;
        for (int i = 0; i < mCircleCount; i++) {
            canvas.drawCircle(circleX(i), y, mRadius, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        if (mCircleCount > 0) {
            canvas.drawCircle(mIndicatorX == 0 ? circleX(mCurrentIndex) : mIndicatorX, y, mRadius, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Here any ACTION_UP counts as a click on the nearest dot, even after a drag, while the
        // library's navigator reports one only when the finger moved no more than the touch slop
        // since ACTION_DOWN.
        if (event.getAction() == MotionEvent.ACTION_UP && mCircleClickListener != null) {
            int nearest = 0;
            for (int i = 1; i < mCircleCount; i++) {
                if (Math.abs(circleX(i) - event.getX()) < Math.abs(circleX(nearest) - event.getX())) {
                    nearest = i;
                }
            }
            mCircleClickListener.onClick(nearest);
            return true;
        }
        return mCircleClickListener != null || super.onTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mCircleCount == 0) {
            return;
        }
        int current = Math.min(mCircleCount - 1, position);
        int next = Math.min(mCircleCount - 1, position + 1);
        mIndicatorX = circleX(current) + (circleX(next) - circleX(current)) * positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentIndex = position;
        mIndicatorX = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onAttachToMagicIndicator() {
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setCircleCount(int count) {
        mCircleCount = count;
        invalidate();
    }

    public void setCircleColor(int circleColor) {
        mCircleColor = circleColor;
        invalidate();
    }

    public void setCircleClickListener(OnCircleClickListener circleClickListener) {
        mCircleClickListener = circleClickListener;
    }

    public interface OnCircleClickListener {
        void onClick(int index);
    }
}
