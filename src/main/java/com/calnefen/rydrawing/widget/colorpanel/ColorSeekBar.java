/*
 * Draws a seek bar and handles its touches itself instead of using the platform seek bar: a
 * rounded gradient track and a drawable thumb. updateLayout rebuilds both from the measured size
 * whenever the layout bounds change. Progress is kept in this class's own field. Both setProgress
 * and touch input go through setProgressInternal, which clamps to 0..max, ignores unchanged
 * values, moves the thumb, calls the single stored listener and invalidates. A drag starts only
 * when the down event lands on the thumb. Gradient colors are remembered so a track rebuilt on
 * re-layout gets them again.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnefen.rydrawing.note.R;

public class ColorSeekBar extends AppCompatSeekBar {

    private static final String TAG = "ColorSeekBar";

    /**
     * The only listener. setOnSeekBarChangeListener stores it here without passing it to the
     * superclass, so every callback comes from this class's own methods.
     */
    private SeekBar.OnSeekBarChangeListener progressListener;
    private GradientTrack gradientTrack;
    private ThumbDrawable thumbDrawable;

    /**
     * True between startTracking and stopTracking; move events change nothing while it is false.
     */
    private boolean tracking;
    /**
     * viewWidth and the paddings are set by updateLayout and map a touch x to a fraction. They are
     * zero until the first sized layout.
     */
    private int viewWidth;
    private int leftPadding;
    private int rightPadding;
    /**
     * Shadows the superclass progress, and getProgress returns this field instead.
     */
    private int progress;

    /**
     * Kept so updateLayout can reapply them to a newly built track.
     */
    private int startColor;
    private int endColor;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateLayout() {
        int width = getMeasuredWidth();
        viewWidth = width;
        int height = getMeasuredHeight();
        if (width > 0 && height > 0) {
            // Both paddings use the same dimension, so the track and the touch mapping are
            // symmetric.
            leftPadding = getResources().getDimensionPixelOffset(R.dimen.custom_palette_thumb_padding_horizontal);
            rightPadding = leftPadding;

            gradientTrack = new GradientTrack(width, height);
            // Both colors zero is treated as unset, which leaves the green fill from the
            // GradientTrack constructor.
            if (startColor != 0 || endColor != 0) {
                gradientTrack.setGradient(startColor, endColor);
            }
            // The thumb is built after the track and places itself from the current progress, so a
            // re-layout keeps its position.
            thumbDrawable = new ThumbDrawable(width, height);
        }
    }

    private boolean shouldDelayChildPressedState() {
        for (ViewParent parent = getParent(); parent != null && parent instanceof ViewGroup; parent = parent.getParent()) {
            if (((ViewGroup) parent).shouldDelayChildPressedState()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateLayout();
        }
    }

    /**
     * super.onDraw is not called, so the platform progress drawable and thumb never appear.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawTrack(canvas);
        drawThumb(canvas);
    }

    private void drawTrack(Canvas canvas) {
        if (gradientTrack != null) {
            gradientTrack.draw(canvas);
        }
    }

    private void drawThumb(Canvas canvas) {
        if (thumbDrawable != null) {
            thumbDrawable.draw(canvas);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down event off the thumb gives up the rest of the gesture,
                // so a tap on the bare track does not move the thumb.
                return handleTouchDown(event);
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    updateProgressFromTouch(event);
                    stopTracking();
                } else {
                    startTracking();
                    updateProgressFromTouch(event);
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
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    updateProgressFromTouch(event);
                }
                break;
        }
        return true;
    }

    private boolean handleTouchDown(MotionEvent event) {
        if (thumbDrawable != null && thumbDrawable.contains(((int) event.getX()), ((int) event.getY()))) {
            startTracking();
            updateProgressFromTouch(event);
            // Stops scrolling parents from intercepting the following moves, which would otherwise
            // cancel the drag.
            disallowParentIntercept();
            return true;
        }
        return false;
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void updateProgressFromTouch(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());

        int width = viewWidth;
        // A touch left of the left padding maps to 0 and one right of the right padding maps to 1;
        // between them x is scaled over the padded span. With width 500 and 20 px paddings, x 250
        // gives 230/460 = 0.5, and a max of 100 makes progress 50.
        float fraction = x < leftPadding ? 0 : x > width - rightPadding ? 1 : (float) (x - leftPadding) / (float) (width - leftPadding - rightPadding);
        int max = getMax();
        int progress = Math.round(fraction * max);
        // Touch updates report fromUser true, while setProgress reports false, so a listener can
        // tell drags from programmatic changes.
        setProgressInternal(progress, true, false);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.progressListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        setProgressInternal(progress, false, false);
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }

    void startTracking() {
        tracking = true;
        if (progressListener != null) {
            progressListener.onStartTrackingTouch(this);
        }
    }

    void stopTracking() {
        tracking = false;
        if (progressListener != null) {
            progressListener.onStopTrackingTouch(this);
        }
    }

    void notifyProgressChanged(int progress, boolean fromUser) {
        if (progressListener != null) {
            progressListener.onProgressChanged(this, progress, fromUser);
        }
    }

    synchronized boolean setProgressInternal(int progress, boolean fromUser, boolean byUser) {
        int max = getMax();
        if (progress > max) {
            progress = max;
        }
        if (progress < 0) {
            progress = 0;
        }
        // An unchanged value returns false before the thumb, the listener or a redraw is touched.
        // Because the field starts at 0, setting 0 on a new bar sends no callback.
        if (progress == this.progress) {
            return false;
        }

        this.progress = progress;

        // Progress 30 of max 100 gives a thumb fraction of 0.3.
        float fraction = progress / (float) max;
        if (thumbDrawable != null) {
            thumbDrawable.updatePosition(fraction);
        }

        notifyProgressChanged(progress, fromUser);
        invalidate();

        return true;
    }

    public void setGradientColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;

        if (gradientTrack != null) {
            gradientTrack.setGradient(startColor, endColor);
        }
    }

    /**
     * Pre-renders the track into a bitmap the size of the view, so draw only copies it at the
     * origin. The track spans the padded width and is centred vertically, with a height taken from
     * a dimension. The inner rect is inset by 1 px so that the outline paint shows as a thin
     * border once a shader is applied.
     */
    class GradientTrack {
        private Bitmap buffer;
        private Canvas bufferCanvas;
        private Paint fillPaint = new Paint();
        private Paint outlinePaint;
        private int cornerRadius;
        private RectF trackRect;
        private int innerCornerRadius;
        private RectF innerRect;

        public GradientTrack(int width, int height) {
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            outlinePaint = new Paint(fillPaint);
            outlinePaint.setColor(getResources().getColor(R.color.hsv_seek_bar_outline));

            int trackWidth = width - leftPadding - rightPadding;
            int trackHeight = getResources().getDimensionPixelOffset(R.dimen.x30);
            int left = leftPadding;
            int top = (height - trackHeight) / 2;

            // The offsets are clamped to zero, so a track taller than the view starts at the top
            // edge instead of above it.
            left = left > 0 ? left : 0;
            top = top > 0 ? top : 0;

            trackRect = new RectF(left, top, left + trackWidth, top + trackHeight);
            // Half the height gives fully rounded ends; a track 30 px tall gets a 15 px radius.
            cornerRadius = (int) (trackRect.height() / 2);

            innerRect = new RectF(trackRect.left + 1,
                    trackRect.top + 1,
                    trackRect.right - 1,
                    trackRect.bottom - 1);
            innerCornerRadius = (int) (innerRect.height() / 2);

            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            // The track stays plain green until setGradient is called; setFillColor draws no
            // outline.
            setFillColor(Color.GREEN);
        }

        public int getHeight() {
            return (int) trackRect.height();
        }

        public int getWidth() {
            return (int) trackRect.width();
        }

        public void setFillColor(int color) {
            fillPaint.setColor(color);
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bufferCanvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, fillPaint);
        }

        public void applyShader(Shader shader) {
            fillPaint.setShader(shader);
            // The steps are clear, then the outline rect, then the inner rect on top, so the
            // outline survives only in the 1 px ring the inner rect leaves uncovered.
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bufferCanvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, outlinePaint);
            bufferCanvas.drawRoundRect(innerRect, innerCornerRadius, innerCornerRadius, fillPaint);
            invalidate();
        }

        public void setGradient(int startColor, int endColor) {
            float left = innerRect.left;
            // The gradient runs horizontally along the inner rect's vertical midline, from its
            // left edge to its right edge.
            float top = innerRect.top + innerRect.height() / 2;
            float right = left + innerRect.width();

            Shader shader = new LinearGradient(left, top, right, top,
                    startColor, endColor, Shader.TileMode.MIRROR);
            applyShader(shader);
        }

        public void draw(Canvas canvas) {
            if (buffer != null) {
                canvas.drawBitmap(buffer, 0, 0, null);
            }
        }
    }

    /**
     * A square thumb whose side comes from a dimension. It always sits at the top edge of the view
     * and moves only horizontally. Its bounds also serve as the touch target that starts a drag.
     */
    class ThumbDrawable {
        private Paint paint;
        private int thumbWidth, thumbHeight;
        private int trackWidth;
        private Rect bounds;
        private Drawable drawable;

        public ThumbDrawable(int width, int height) {
            trackWidth = width;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            thumbWidth = getResources().getDimensionPixelOffset(R.dimen.custom_palette_seek_bar_height);
            thumbHeight = thumbWidth;
            Rect rect = new Rect(0, 0, thumbWidth, thumbHeight);
            bounds = new Rect(rect);

            drawable = getResources().getDrawable(R.drawable.hsv_progress_bar_thumb, null);
            drawable.setBounds(rect);

            int max = getMax();
            float fraction = progress / (float) max;
            updatePosition(fraction);
        }

        public int getThumbHeight() {
            return thumbHeight;
        }

        public int getThumbWidth() {
            return thumbWidth;
        }

        public Rect updatePosition(float fraction) {
            // The position spans the whole view width, not the padded track. With width 500 and a
            // 40 px thumb, fraction 0.5 puts left at 230 and fraction 1 puts it at 460.
            int left = (int) (fraction * (trackWidth - getThumbWidth()));

            bounds.left = left;
            bounds.top = 0;
            bounds.right = left + getThumbWidth();
            bounds.bottom = bounds.top + getThumbHeight();
            // The same Rect is reused and handed to the drawable each time, so contains always
            // tests the latest position.
            drawable.setBounds(bounds);
            return bounds;
        }

        public boolean contains(int x, int y) {
            return bounds.contains(x, y);
        }

        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
