/*
 * Draws a gradient segment that sweeps left to right across the bar once per SWEEP_MS, using
 * onDraw as a frame loop while running is set. startProgress restarts the sweep at its beginning,
 * stopProgress clears the flag at once, and progressiveStop only sets stopping, so onDraw ends the
 * run between sweeps.
 */
package com.calnefen.rydrawing.widget.smoothlyprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Thin indeterminate bar (cloud sync): a gradient segment sweeps from left to right while
 * running. startProgress/stopProgress start and stop it at once; progressiveStop lets the
 * running sweep leave the bar first.
 */
public class SmoothProgressBar extends ProgressBar {
    private static final long SWEEP_MS = 1200;
    private static final int START_COLOR = 0xFF4896FF;
    private static final int END_COLOR = 0x004896FF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private boolean stopping;
    private long sweepStart;

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startProgress() {
        running = true;
        stopping = false;
        sweepStart = System.currentTimeMillis();
        invalidate();
    }

    public void stopProgress() {
        running = false;
        stopping = false;
        invalidate();
    }

    /**
     * Restarts when idle, or when a progressive stop is pending, which cancels that stop.
     */
    public void progressiveStart() {
        if (!running || stopping) {
            startProgress();
        }
    }

    public void progressiveStop() {
        if (running) {
            stopping = true;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (!running) {
            return;
        }
        int width = getWidth();
        // Position in the current sweep, from 0 up to but not reaching 1; for example, 1500 ms
        // elapsed gives 300 / 1200 = 0.25.
        float fraction = (System.currentTimeMillis() - sweepStart) % SWEEP_MS / (float) SWEEP_MS;
        // Stops only after one full sweep and in the first tenth of a later one, so the previous
        // segment has already left the right edge.
        if (stopping && System.currentTimeMillis() - sweepStart >= SWEEP_MS
                && fraction < 0.1f) {
            stopProgress();
            return;
        }
        float segment = width / 2f;
        // right runs from 0 to width + segment, so the segment enters wholly from the left and
        // leaves wholly to the right; width 400 at 0.25 gives right 150 and left -50, drawn from 0
        // to 150.
        float right = (width + segment) * fraction;
        float left = right - segment;
        paint.setShader(new LinearGradient(left, 0, right, 0, END_COLOR, START_COLOR, Shader.TileMode.CLAMP));
        canvas.drawRect(Math.max(0, left), 0, Math.min(width, right), getHeight(), paint);
        // Schedules the next frame; the returns above are what end the loop.
        postInvalidateOnAnimation();
    }
}
