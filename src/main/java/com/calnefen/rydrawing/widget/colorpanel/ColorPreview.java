/*
 * Paints a round color swatch that shows either one color or two colors in stacked halves.
 * setColor and setColors both go through updatePreview. It records the colors and, once onLayout
 * has allocated colorBitmap at the measured size, fills that bitmap and makes previewBitmap by
 * masking it to a circle. onDraw only copies previewBitmap to the canvas. Colors set before the
 * first sized layout are kept in the fields and applied when onLayout creates the bitmap, so
 * callers may set colors before or after layout.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calnefen.rydrawing.util.BitmapUtils;

public class ColorPreview extends AppCompatImageView {

    private Paint paint;
    private Paint drawPaint;
    private int firstColor;
    private int secondColor;

    /**
     * colorBitmap holds the unmasked fill and is redrawn in place, while previewBitmap is a new
     * circular copy made on each update and is what onDraw shows.
     */
    private Bitmap colorBitmap;
    private Bitmap previewBitmap;

    public ColorPreview(Context context) {
        this(context, null);
    }

    public ColorPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        drawPaint = BitmapUtils.createDefaultPaint();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The bitmap is rebuilt only when the bounds change, so a re-layout at the same bounds
        // keeps the current preview.
        if (!changed) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // A zero-size layout creates no bitmap, and the stored colors wait for a later layout with
        // a positive size.
        if (width > 0 && height > 0) {
            colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            updatePreview(firstColor, secondColor, colorBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (previewBitmap != null) {
            canvas.drawBitmap(previewBitmap, 0, 0, drawPaint);
        }
    }

    /**
     * set one color for the preview.
     *
     * @param color The preview will show this color.
     */
    public void setColor(int color) {
        setColors(color, color);
    }

    /**
     * set two colors for the preview.
     *
     * @param firstColor  color of the upper half when the colors differ.
     * @param secondColor color of the lower half when the colors differ.
     */
    public void setColors(int firstColor, int secondColor) {
        updatePreview(firstColor, secondColor, colorBitmap);
    }

    private void updatePreview(int firstColor, int secondColor, Bitmap colorBitmap) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        // Before the first sized layout colorBitmap is null, so only the fields change and nothing
        // is redrawn.
        if (colorBitmap != null) {
            paintColors(firstColor, secondColor, colorBitmap);
            previewBitmap = createCircleMask(colorBitmap);
            invalidate();
        }
    }

    private void paintColors(int firstColor, int secondColor, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        // CLEAR wipes the previous colors so the same bitmap can be reused across updates.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Equal colors fill the whole area, and setColor always lands here because it passes the
        // same value twice.
        if (firstColor == secondColor) {
            paint.setColor(firstColor);
            Rect rect = new Rect(0, 0, width, height);
            canvas.drawRect(rect, paint);
        } else {
            // Integer division gives any odd remainder row to the lower half: a height of 41 puts
            // rows 0–19 in the first color and rows 20–40 in the second.
            int rectHeight = height / 2;
            Rect topRect = new Rect(0, 0, width, rectHeight);
            Rect bottomRect = new Rect(0, rectHeight, width, height);

            paint.setColor(firstColor);
            canvas.drawRect(topRect, paint);

            paint.setColor(secondColor);
            canvas.drawRect(bottomRect, paint);
        }
    }

    private Bitmap createCircleMask(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff424242);

        // The circle uses the shorter side and sits in the top-left corner, not the centre. A
        // 60×40 bitmap gives diameter 40, radius 20 and centre (20,20), leaving the right 20
        // columns empty. The division is integer, so a diameter of 41 gives radius 20.0.
        int diameter = width < height ? width : height;
        float roundPx = (float) (diameter / 2);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the opaque circle was drawn, so the grey circle
        // color never shows and everything outside the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        return output;
    }
}
