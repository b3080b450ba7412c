/*
 * Previews the current brush. In pen mode it draws an S-shaped cubic curve across the centre with
 * the pen paint; in eraser mode it draws a single dot at the centre, sized by the eraser paint's
 * stroke width. onLayout places the curve's points from the view size, and the setters change
 * whichever paint the current mode uses.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.PaintUtils;

public class PenIndicatorView extends View {

    private float startX;
    private float startY;
    private float control1X;
    private float control1Y;
    private float control2X;
    private float control2Y;
    private float endX;
    private float endY;
    private Paint penPaint;
    private Paint eraserPaint;
    private Path path;

    /**
     * Selects which paint onDraw and setPaintWidth use; alpha and colour changes are ignored while
     * it is set.
     */
    private boolean eraserMode;

    private int centerX;
    private int centerY;

    public PenIndicatorView(Context context) {
        this(context, null);
    }

    public PenIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * The pen starts as a 5 px black stroke; the eraser starts as a filled 60 px dot.
     */
    private void initPaints() {
        penPaint = PaintUtils.newPaint();
        PaintUtils.applyStrokeStyle(penPaint);
        penPaint.setColor(Color.BLACK);
        penPaint.setStrokeWidth(5);

        path = new Path();

        eraserPaint = PaintUtils.newPaint();
        PaintUtils.applyFillStyle(eraserPaint);
        eraserPaint.setColor(Color.BLACK);
        eraserPaint.setStrokeWidth(60);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (eraserMode) {
            canvas.drawPoint(centerX, centerY, eraserPaint);
        } else {
            // rewind clears the path but keeps its internal storage, so the same Path is rebuilt
            // each frame for reuse.
            path.rewind();
            path.moveTo(startX, startY);
            path.cubicTo(control1X, control1Y, control2X, control2Y, endX, endY);
            canvas.drawPath(path, penPaint);
        }
    }

    /**
     * The endpoints sit x200 left and right of centre. The control points are pulled x20 towards
     * the centre and moved x70 up on the left and x70 down on the right, which gives the S shape.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        centerX = getMeasuredWidth() / 2;
        centerY = getMeasuredHeight() / 2;

        startX = centerX - getResources().getDimension(R.dimen.x200);
        startY = centerY;

        endX = centerX + getResources().getDimension(R.dimen.x200);
        endY = centerY;

        control1X = centerX - getResources().getDimension(R.dimen.x20);
        control1Y = centerY - getResources().getDimension(R.dimen.x70);

        control2X = centerX + getResources().getDimension(R.dimen.x20);
        control2Y = centerY + getResources().getDimension(R.dimen.x70);
    }

    public void setPaintAlpha(int alpha) {
        if (eraserMode) {
            return;
        }

        penPaint.setAlpha(alpha);
        invalidate();
    }


    /**
     * Only stores the mode and does not redraw, so the change shows on the next invalidate, such
     * as the one from setPaintWidth.
     */
    public void setIsEraser(boolean isEraser) {
        this.eraserMode = isEraser;
    }

    public void setPaintWidth(float width) {
        if (eraserMode) {
            eraserPaint.setStrokeWidth(width);
        } else {
            penPaint.setStrokeWidth(width);
        }
        invalidate();
    }

    public void setPaintColor(int color) {
        if (eraserMode) {
            return;
        }
        penPaint.setColor(color);
        invalidate();
    }

}
