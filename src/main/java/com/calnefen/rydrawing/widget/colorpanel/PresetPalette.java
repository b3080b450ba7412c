/*
 * Hosts a PresetColorView inflated from a layout and forwards color get and set, listener
 * registration and corner style to it; it has no page indicator.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;

public class PresetPalette extends RelativeLayout implements ColorPanel {
    private PresetColorView colorView;

    public PresetPalette(Context context) {
        this(context, null);
    }

    public PresetPalette(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PresetPalette(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The four-argument RelativeLayout constructor requires API level 21.
     */
    public PresetPalette(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.note_layout_preset_palette, this, true);

        // The cast requires the view with this id in the inflated layout to be a PresetColorView;
        // every other method relies on it.
        this.colorView = (PresetColorView) view.findViewById(R.id.pcv_colors);
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        // no indicator
    }

    @Override
    public int getColor() {
        return colorView.getColor();
    }

    @Override
    public void setColor(int color, int panelMode) {
        // Any panelMode other than 0 clears the grid's highlight.
        colorView.setColor(color, panelMode);
    }

    @Override
    public void setColorChangeListener(ColorChangeListener listener) {
        this.colorView.setColorChangeListener(listener);
    }

    public void useSquareCorners() {
        colorView.useSquareCorners();
    }
}
