/*
 * Builds an HSV color picker from an inflated layout with a hue control, saturation and value
 * ColorSeekBars, and a ColorPreview. setColor records the starting color as both the initial and
 * the current color, splits it into hue, saturation and value, and refreshes every control without
 * calling the listener. A user move on a control rewrites one HSV component, rebuilds the color,
 * refreshes everything and then reports the color through the ColorChangeListener. The preview
 * shows the current color above the initial one.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.calnefen.rydrawing.note.R;

public class CustomPalette extends RelativeLayout implements ColorPanel {

    private static final String TAG = "CustomPalette";

    private ColorPreview preview;
    private HueCircleView hueView;
    private ColorSeekBar saturationBar;
    private ColorSeekBar valueBar;

    private ColorChangeListener colorChangeListener;

    /**
     * initialColor stays fixed between setColor calls and fills the lower half of the preview,
     * while color is the live choice.
     */
    private int initialColor;
    private int color;
    /**
     * The HSV components are in the form Color.colorToHSV gives them: hue in degrees, saturation
     * and value as fractions of 1.
     */
    private float hue;
    private float saturation;
    private float value;

    public CustomPalette(Context context) {
        this(context, null);
    }

    public CustomPalette(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPalette(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CustomPalette(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.note_layout_custom_palette, this, true);
        preview = view.findViewById(R.id.cp_preview);
        hueView = view.findViewById(R.id.hcv_hue);
        saturationBar = view.findViewById(R.id.sb_saturation);
        valueBar = view.findViewById(R.id.sb_value);

        // One shared listener serves all three controls and tells them apart by reference.
        hueView.setOnSeekBarChangeListener(seekBarListener);
        saturationBar.setOnSeekBarChangeListener(seekBarListener);
        valueBar.setOnSeekBarChangeListener(seekBarListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    /**
     * set the initial color for the panel.
     */
    @Override
    public void setColor(int color, int panelMode) {
        this.initialColor = color;
        this.color = color;
        float[] colors = new float[3];

        Color.colorToHSV(color, colors);

        hue = colors[0];
        saturation = colors[1];
        value = colors[2];

        notifyColorChanged(false);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // On the ColorSeekBars, the setProgress calls made during a refresh arrive with
            // fromUser false, so returning here keeps a refresh from feeding back into the color.
            if (!fromUser) {
                return;
            }

            // Saturation and value take the progress fraction, so 50 of 100 gives 0.5. Hue takes
            // the raw progress as degrees, so progress 120 at full saturation and value gives pure
            // green.
            float fraction = progress / (float) seekBar.getMax();
            if (seekBar == saturationBar) {
                saturation = fraction;
            } else if (seekBar == valueBar) {
                value = fraction;
            } else if (seekBar == hueView) {
                hue = progress;
            }

            float[] colors = {hue, saturation, value};
            color = Color.HSVToColor(colors);

            notifyColorChanged(true);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void notifyColorChanged(boolean btnClicked) {
        // Hue is synced first because the saturation and value bars build their gradients from the
        // current hue.
        syncHueView();
        updateSaturationBar();
        updateValueBar();
        updatePreview();
        // Only user-driven changes reach the listener; setColor refreshes without notifying it.
        if (colorChangeListener != null && btnClicked) {
            colorChangeListener.onColorChanged(color, 1);
        }
    }

    private void updatePreview() {
        preview.setColors(color, initialColor);
    }

    private void syncHueView() {
        hueView.setProgress((int) hue);
    }

    private void updateSaturationBar() {
        // The saturation gradient runs from white to the fully saturated hue, always at full value
        // whatever the current value is.
        float[] startColors = {hue, 0, 1};
        float[] endColors = {hue, 1, 1};

        int startColor = Color.HSVToColor(startColors);
        int endColor = Color.HSVToColor(endColors);

        int max = saturationBar.getMax();
        // Truncation can shift the bar slightly: saturation 0.337 with max 100 sets progress 33.
        saturationBar.setProgress((int) (saturation * max));
        saturationBar.setGradientColors(startColor, endColor);
    }

    private void updateValueBar() {
        // The value gradient runs from black to the hue at full saturation.
        float[] startColors = {hue, 1, 0};
        float[] endColors = {hue, 1, 1};
        int startColor = Color.HSVToColor(startColors);
        int endColor = Color.HSVToColor(endColors);

        int max = valueBar.getMax();
        valueBar.setProgress((int) (value * max));
        valueBar.setGradientColors(startColor, endColor);
    }

    @Override
    public void setColorChangeListener(ColorChangeListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        // does nothing
    }

    /**
     * Returns the currently selected color.
     *
     * @return The color picker's currently selected color.
     */
    @Override
    public int getColor() {
        return color;
    }
}
