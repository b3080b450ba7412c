/*
 * Draws the same three layers as PinchImageView's page, without any zoom, so the preview matches
 * the zoomable page at 1x.
 */
package com.calnefen.rydrawing.widget.pinchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Still preview of a note page: the paper background, then the stamp image, then the page's
 * strokes (the image bitmap) on top, all fitted to the view.
 */
public class PreImageView extends ImageView {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private Bitmap backgroundBitmap;
    private Bitmap stampBitmap;

    public PreImageView(Context context) {
        super(context);
    }

    public PreImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        this.backgroundBitmap = bitmap;
        invalidate();
    }

    public void setStampBitmap(Bitmap bitmap) {
        this.stampBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background and stamp are stretched to the full view by a null source rect, ignoring
        // their aspect ratio and the scale type. Recycled bitmaps are skipped because drawing one
        // throws.
        bounds.set(0, 0, getWidth(), getHeight());
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            canvas.drawBitmap(backgroundBitmap, null, bounds, paint);
        }
        if (stampBitmap != null && !stampBitmap.isRecycled()) {
            canvas.drawBitmap(stampBitmap, null, bounds, paint);
        }
        // ImageView draws its image last, so the strokes sit on top.
        super.onDraw(canvas);
    }
}
