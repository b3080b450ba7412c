/*
 * A RelativeLayout that wraps an inflated SeekBar and a separate thumb view, and moves that thumb
 * itself in response to touch. Subclasses supply the layout and must assign seekBar and thumbView
 * in bindViews, which the constructor calls before setupSeekBar registers this class as the
 * SeekBar's listener. A drag updates progressFraction, moves the thumb and pushes a rounded
 * progress into the SeekBar, whose callback then reaches the subclass; the tracking flag lets
 * subclasses treat those updates as user input.
 */
package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public abstract class BaseSeekBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    public static final int MAX_PROGRESS = 100;
    protected AppCompatSeekBar seekBar;
    protected View thumbView;
    protected OnProgressChangeListener progressListener;
    /**
     * Thumb position as a fraction of the track, from 0 to 1, kept so onLayout can place the thumb
     * again.
     */
    protected float progressFraction;
    protected boolean tracking;
    protected int progressOffset;
    protected int thumbWidth;

    public BaseSeekBar(Context context) {
        this(context, null);
    }

    public BaseSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // bindViews runs here during construction, before any subclass field initializer, so
        // subclasses cannot rely on their own initialized fields inside it.
        View contentView = View.inflate(context, getLayoutResId(), null);
        addView(contentView);
        bindViews(contentView);
        setupSeekBar(context);
    }

    protected void setupSeekBar(Context context) {
        seekBar.setMax(MAX_PROGRESS);
        seekBar.setOnSeekBarChangeListener(this);
    }


    protected abstract int getLayoutResId();

    protected abstract void bindViews(View view);


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only when the layout changed. For example, width 300, thumb width 20 and fraction
        // 0.5 give x = 0.5 * 280 = 140.
        if (changed) {
            thumbWidth = thumbView.getMeasuredWidth();
            thumbView.setX(progressFraction * (getMeasuredWidth() - thumbWidth));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionType = event.getAction();
        switch (actionType) {
            case MotionEvent.ACTION_DOWN:
                final float eventX = event.getX();
                final float eventY = event.getY();
                // A down starts tracking only when it lands strictly inside the thumb's bounds.
                // The event is consumed either way, so later moves still reach this method.
                if (eventX > thumbView.getX() && eventX < thumbView.getX() + thumbWidth &&
                        eventY > thumbView.getY() && eventY < thumbView.getY() + thumbView.getMeasuredHeight()) {
                    tracking = true;
                    onStartTrackingTouch(seekBar);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return super.onTouchEvent(event);
                }
                final float xMove = event.getX();
                if (xMove >= seekBar.getX() + seekBar.getWidth()) {
                    progressFraction = 1.0f;
                    thumbView.setX(seekBar.getX() + seekBar.getWidth() - thumbWidth * 0.5f);
                } else if (xMove <= seekBar.getX()) {
                    progressFraction = 0;
                    thumbView.setX(seekBar.getX() - thumbWidth * 0.5f);
                } else {
                    // For example, track x 10, width 200 and a finger at 110 give 0.5; with max
                    // 100 this sets progress 50, and the thumb is centred on the finger.
                    progressFraction = (xMove - seekBar.getX()) / seekBar.getWidth();
                    thumbView.setX(xMove - thumbWidth * 0.5f);
                }

                seekBar.setProgress(Math.round(seekBar.getMax() * progressFraction));
                return true;
            case MotionEvent.ACTION_UP:
            // Up and any other action value, cancel included, end the drag and notify the
            // subclass, even if no drag had started.
            default:
                onStopTrackingTouch(seekBar);
                tracking = false;
                break;
        }
        return true;
    }


    public void setOnProgressChangeListener(OnProgressChangeListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface OnProgressChangeListener {

        void onProgress(View view, float progress, boolean userInput);
    }
}
