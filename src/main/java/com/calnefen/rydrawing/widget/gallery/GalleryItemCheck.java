/*
 * Draws a circular check mark sized to the view. It is filled with the selection number or left as
 * an empty ring, and it is redrawn whenever setCheckNo changes the number.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round selection mark of a gallery item in batch mode. checkNo -1 draws an empty ring; a
 * selection index n draws a filled circle with the number n + 1.
 */
public class GalleryItemCheck extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int checkNo = -1;

    public GalleryItemCheck(Context context) {
        this(context, null);
    }

    public GalleryItemCheck(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryItemCheck(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.5f * density);
        ringPaint.setColor(Color.WHITE);
        fillPaint.setColor(0xFF4896FF);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCheckNo(int checkNo) {
        this.checkNo = checkNo;
        // Any value of 0 or more counts as selected; -1 and anything lower show the empty ring.
        setSelected(checkNo > -1);
        invalidate();
    }

    public int getCheckNo() {
        return checkNo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke width is subtracted so the ring stays inside the view: a 24 px square with a
        // 3 px stroke gives radius 9.
        float r = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        // A view too small for the ring draws nothing.
        if (r <= 0) {
            return;
        }
        if (checkNo > -1) {
            canvas.drawCircle(cx, cy, r, fillPaint);
            // The text size equals the radius. Offsetting the baseline by half of descent plus
            // ascent centres the digits vertically, and index 0 shows "1".
            textPaint.setTextSize(r);
            canvas.drawText(String.valueOf(checkNo + 1), cx,
                    cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
        // The ring is drawn last so it stays on top of the fill.
        canvas.drawCircle(cx, cy, r, ringPaint);
    }
}
