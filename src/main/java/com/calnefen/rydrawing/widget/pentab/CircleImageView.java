/*
 * Draws a round color swatch as a plain View: a filled circle in a configurable color, an optional
 * white inner disc while selected, and an optional ring border. Color, selection radius, border
 * width and border color come from XML attributes read once in the constructor chain. Callers
 * change the color through setColor and toggle the highlight with select and deselect. Each change
 * calls invalidate, so the next onDraw repaints with the current state.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;

public class CircleImageView extends View {

    private int color;
    private Paint fillPaint;
    private float selectRadius;
    private Paint strokePaint;
    private boolean selected;
    private float borderSize;
    private int borderColor;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    /**
     * Both paints are created before the attributes are read, so onDraw can reuse them without
     * allocating. Missing attributes give a transparent color and border and zero sizes, and a
     * zero size turns off its effect in onDraw.
     */
    private void initAttributes(AttributeSet attrs) {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.CircleImageView);
        color = typedArray.getColor(R.styleable.CircleImageView_color, Color.TRANSPARENT);
        selectRadius = typedArray.getDimensionPixelSize(
                R.styleable.CircleImageView_select_radius, 0);
        borderSize = typedArray.getDimensionPixelSize(
                R.styleable.CircleImageView_border_size, 0);
        borderColor = typedArray.getColor(R.styleable.CircleImageView_border_color, Color.TRANSPARENT);
        typedArray.recycle();
    }

    public void deselect() {
        selected = false;

        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        fillPaint.setColor(color);
        // Half the width is used as both the x center and the outer radius. For a 40-pixel-wide
        // view with borderSize 4, the fill is centered at x 20 with radius 16.
        float radius = getMeasuredWidth() * 0.5f;
        float centerY = getMeasuredHeight() * 0.5f;
        canvas.drawCircle(radius, centerY, radius - borderSize, fillPaint);

        // The white disc is drawn after the fill and before the border, so it covers the swatch
        // center but not the ring; a selectRadius of 0 disables it.
        if (0 < selectRadius && selected) {
            // 画选中效果背景
            fillPaint.setColor(Color.WHITE);
            canvas.drawCircle(radius, centerY, selectRadius, fillPaint);
        }

        if (borderSize > 0) {
            strokePaint.setColor(borderColor);
            strokePaint.setStrokeWidth(borderSize);
            // The stroke is centered on the fill's edge, so in the 40-pixel example a 4-pixel
            // border covers radii 14 to 18.
            canvas.drawCircle(radius, centerY, radius - borderSize, strokePaint);
        }
    }

    public void setColor(int color) {
        // An unchanged color returns early, so no redraw is requested.
        if (color == this.color) {
            return;
        }

        this.color = color;

        invalidate();
    }

    public void select() {
        selected = true;

        invalidate();
    }
}
