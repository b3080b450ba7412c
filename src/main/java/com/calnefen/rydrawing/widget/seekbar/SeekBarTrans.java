/*
 * A transparency slider on a 0 to 255 scale, with a helper that blends two resource colours. The
 * base constructor already runs setupSeekBar and this constructor runs it again; both runs leave
 * the SeekBar max at MAX_ALPHA and read the same colours.
 */
package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.Logger;

public class SeekBarTrans extends BaseSeekBar {

    private static final int MAX_ALPHA = 255;
    private int startColor;
    private int endColor;

    public SeekBarTrans(Context context) {
        this(context, null);
    }

    public SeekBarTrans(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarTrans(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupSeekBar(context);
    }


    @Override
    protected void setupSeekBar(Context context) {
        // The base call sets max 100 and registers the listener; the max is then replaced with
        // 255.
        super.setupSeekBar(context);
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.setMax(MAX_ALPHA);
        startColor = context.getResources().getColor(R.color.progress_start_color);
        endColor = context.getResources().getColor(R.color.progress_end_color);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.note_layout_seekbar_trans;
    }

    @Override
    protected void bindViews(View view) {
        seekBar = (AppCompatSeekBar) view.findViewById(R.id.seekbar);
        thumbView = view.findViewById(R.id.iv_thumb);
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger.error("seekbar","mseekbar");
        if (null != progressListener) {
            // Unlike the size slider, progress is reported with no offset added, from 0 to 255.
            progressListener.onProgress(this, progress, fromUser || tracking);
        }
    }

    /**
     * Takes a value on the 0 to 255 scale. For example, 127.5 gives fraction 0.5, the thumb
     * centred on the track's middle and progress (int)(0.5 * 255) = 127.
     */
    public void setProgress(float progress) {
        progressFraction = progress / MAX_ALPHA;
        thumbView.setX(seekBar.getX() + progressFraction * seekBar.getWidth() - thumbWidth * 0.5f);
        seekBar.setProgress((int) (progressFraction * seekBar.getMax()));
        invalidate();
    }

    /**
     * Blends each RGB channel linearly from the start colour to the end colour by fraction,
     * rounding by adding 0.5 before truncation; alpha stays 255. For example, red going from 0 to
     * 255 at 0.5 gives (int)(127.5 + 0.5) = 128.
     */
    public int  getGradientColor(float fraction) {
        final int startRed = Color.red(startColor);
        final int startBlue = Color.blue(startColor);
        final int startGreen = Color.green(startColor);
        final int endRed = Color.red(endColor);
        final int endBlue = Color.blue(endColor);
        final int endGreen = Color.green(endColor);
        int alpha = MAX_ALPHA;
        final int red = (int) (startRed + ((endRed - startRed) * fraction + 0.5));
        final int green = (int) (startGreen + ((endGreen - startGreen) * fraction + 0.5));
        final int blue = (int) (startBlue + ((endBlue - startBlue) * fraction + 0.5));
        return Color.argb(alpha, red, green, blue);
    }
}
