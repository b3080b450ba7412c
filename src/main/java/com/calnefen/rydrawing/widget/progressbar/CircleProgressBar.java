/*
 * Keeps progress between 0 and max, and onDraw derives everything from those two numbers. It draws
 * a background ring, a clockwise arc whose sweep is the progress share of 360 degrees, and centred
 * text from the formatter. All three setters trigger a redraw.
 */
package com.calnefen.rydrawing.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a faint full ring with the progress drawn as an arc from 12
 * o'clock, and the formatter's text (by default "n%") in the middle. A null formatter shows no
 * text.
 */
public class CircleProgressBar extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress;
    private int max = 100;
    private ProgressFormatter progressFormatter = new ProgressFormatter() {
        @Override
        public CharSequence format(int progress, int max) {
            // The progress is scaled to 100 and the result truncated: 37 of 50 gives "74%", and 2
            // of 3 gives "66%".
            return (int) (100f * progress / max) + "%";
        }
    };

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(2 * density);
        backgroundPaint.setColor(0x334896FF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF4896FF);
        textPaint.setColor(0xFF4896FF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10 * density);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 120 with max 100 becomes 100, and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        // A max of zero or less falls back to 100, which keeps onDraw and the default formatter
        // from dividing by zero. Progress is lowered to fit a smaller max but never raised.
        this.max = max > 0 ? max : 100;
        this.progress = Math.min(this.progress, this.max);
        invalidate();
    }

    public void setProgressFormatter(ProgressFormatter progressFormatter) {
        this.progressFormatter = progressFormatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = progressPaint.getStrokeWidth() / 2f;
        // Insetting by half the stroke keeps the stroke inside the padded area; a view that is not
        // square gets an oval ring.
        arcRect.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(arcRect, 0, 360, false, backgroundPaint);
        // Starting at -90 degrees puts the start of the arc at 12 o'clock, and progress 25 of 100
        // sweeps 90 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / max, false, progressPaint);
        if (progressFormatter != null) {
            CharSequence text = progressFormatter.format(progress, max);
            if (text != null) {
                // Shifting the baseline by half of descent plus ascent centres the text vertically
                // in the ring.
                canvas.drawText(text.toString(), arcRect.centerX(),
                        arcRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }
}
