/*
 * An image view that keeps the normal sizing, layout and input handling of an image view but never
 * paints its image drawable.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Item view of the color panel; draws nothing itself.
 */
public class ColorItemView extends AppCompatImageView {

    public ColorItemView(Context context) {
        super(context);
    }

    public ColorItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * View.draw paints the background before onDraw is called, so only the image content is
     * suppressed.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // do nothing
    }
}
