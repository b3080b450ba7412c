/*
 * A progress bar that appears only after a show() has stayed uncancelled for 500 ms and, once
 * visible, stays at least 500 ms before hide() takes effect. startTime is -1 while the bar has not
 * been made visible, and the pending flags keep show() and hide() from posting their runnable
 * again while one is still waiting.
 */
package com.calnefen.rydrawing.widget.smoothlyprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ContentLoadingSmoothProgressBar extends SmoothProgressBar {

    private static final int MIN_SHOW_TIME_MS = 500;
    private static final int SHOW_DELAY_MS = 500;
    private long startTime = -1;
    private boolean showPending;
    private boolean hidden;
    private boolean hidePending;



    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidePending = false;
            startTime = -1;
            setVisibility(View.GONE);
        }
    };

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showPending = false;
            // hidden is set by hide(), which stops a late-running show from making the bar
            // visible.
            if (!hidden) {
                startTime = System.currentTimeMillis();
                setVisibility(View.VISIBLE);
            }
        }
    };


    public ContentLoadingSmoothProgressBar(Context context) {
        this(context, null);
    }

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    private void cancelPendingRunnables() {
        removeCallbacks(hideRunnable);
        removeCallbacks(showRunnable);
    }

    public void hide() {
        hidden = true;
        removeCallbacks(showRunnable);
        showPending = false;
        long diff = System.currentTimeMillis() - startTime;
        // For example, a bar visible for 200 ms gets its hide posted 300 ms later. If it was never
        // made visible, startTime is -1 and it is hidden at once.
        if (diff >= MIN_SHOW_TIME_MS || startTime == -1) {

            setVisibility(View.GONE);
        } else {
            if (!hidePending) {
                hidePending = true;
                postDelayed(hideRunnable, MIN_SHOW_TIME_MS - diff);
            }
        }
    }

    public void show() {

        // Resetting startTime means a hide() that comes before the delayed show runs takes effect
        // immediately.
        startTime = -1;
        hidden = false;
        removeCallbacks(hideRunnable);
        hidePending = false;
        if (!showPending) {
            showPending = true;
            postDelayed(showRunnable, SHOW_DELAY_MS);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        cancelPendingRunnables();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelPendingRunnables();
    }
}
