/*
 * A size slider that reports progress shifted by an offset, so callers can map a range from offset
 * to max onto a SeekBar that starts at zero.
 */
package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.Logger;

public class SeekBarSize extends BaseSeekBar {

    public SeekBarSize(Context context) {
        this(context, null);
    }

    public SeekBarSize(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.note_layout_seekbar_size;
    }

    @Override
    protected void bindViews(View view) {
        seekBar = view.findViewById(R.id.seekbar);
        seekBar.setPadding(0, 0, 0, 0);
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
            // Drags set progress through seekBar.setProgress, where fromUser is false, so the
            // tracking flag is what marks them as user input.
            progressListener.onProgress(this, progress + progressOffset, fromUser || tracking);
        }
    }

    /**
     * For example, progress 30, max 50 and offset 10 give fraction 20/40 = 0.5, SeekBar max 40 and
     * progress 20, which the listener receives back as 30. A max not above the offset leaves
     * everything unchanged.
     */
    public void setProgressRange(float progress, int max, int offset) {
        if (max <= offset) {
            return;
        }

        progressFraction = (progress <= offset) ? 0.f : (progress - offset) / (max - offset);
        thumbView.setX(seekBar.getX() + progressFraction * seekBar.getWidth() - thumbWidth * 0.5f);
        seekBar.setMax(max - offset);
        // Stored before setProgress so any callback that call fires already adds the new offset.
        progressOffset = offset;
        seekBar.setProgress((int) (progress - offset));
        invalidate();
    }
}
