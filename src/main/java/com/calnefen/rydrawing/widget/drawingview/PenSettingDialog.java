/*
 * Dialog with a size seekbar, a transparency seekbar, their labels and a preview indicator,
 * keeping the chosen width and alpha in fields. show() goes through setEraserMode, which calls
 * Dialog.show() first so that onCreate has bound the views before they are touched. In eraser mode
 * the transparency controls are hidden and transparency input is ignored. An erase-all text is
 * shown instead; clicking it dismisses the dialog and calls the OnConfirmListener. Width and alpha
 * come either from user drags in onProgress or from the apply methods, whose updateCache flag
 * decides whether the cached fields change.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.seekbar.BaseSeekBar;
import com.calnefen.rydrawing.widget.seekbar.SeekBarSize;
import com.calnefen.rydrawing.widget.seekbar.SeekBarTrans;

public class PenSettingDialog extends Dialog implements BaseSeekBar.OnProgressChangeListener, View.OnClickListener {
    protected TextView transText;
    protected TextView sizeText;
    protected Context context;
    protected PenIndicatorView indicatorView;
    protected SeekBarSize sizeSeekBar;
    protected SeekBarTrans transSeekBar;
    private boolean eraser;
    /**
     * Label formats are loaded in setEraserMode, so onProgress needs that method to have run
     * first.
     */
    private String sizeFormat;
    private String transFormat;
    private float penWidth;
    private int alpha;
    /**
     * The seekbar the user last dragged; programmatic progress updates refresh only that bar's
     * label.
     */
    private int currentSeekBarId = R.id.seekbar_size;
    private OnConfirmListener listener;
    private TextView eraseAllText;

    public PenSettingDialog(@NonNull Context context) {
        // Uses R.style.Dialog and delegates to the two-argument constructor, which stores the
        // context.
        this(context, R.style.Dialog);
    }

    public void setEraserMode(boolean isEraser) {
        // Shows the dialog before touching any view; the first show runs onCreate, which binds the
        // views used below.
        super.show();
        this.eraser = isEraser;
        indicatorView.setIsEraser(isEraser);
        if (isEraser) {
            sizeFormat = context.getString(R.string.drawboard_rubber_size);
            eraseAllText.setVisibility(View.VISIBLE);
            transText.setVisibility(View.GONE);
            transSeekBar.setVisibility(View.GONE);
        } else {
            sizeFormat = context.getString(R.string.drawboard_set_pen_line_width_android);
            eraseAllText.setVisibility(View.GONE);
            transText.setVisibility(View.VISIBLE);
            transSeekBar.setVisibility(View.VISIBLE);
        }
        transFormat = context.getString(R.string.drawboard_set_pen_line_alpha_android);

        // The width label truncates, so 3.7 shows as 3. Alpha from 0 to 255 becomes a percentage:
        // 128 / 255 * 100 = 50.19 shows as 50%.
        sizeText.setText(String.format(sizeFormat, String.valueOf((int) penWidth)));
        transText.setText(String.format(transFormat, ((int) (alpha / 255f * 100)) + "%"));
    }

    public void setColor(int color) {
        indicatorView.setPaintColor(color);
    }

    @Override
    public void onClick(View v) {
        // Without a confirm listener the click does nothing, not even dismiss.
        if (listener != null) {
            dismiss();
            listener.onConfirm();
        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_layout_adjust_pen);
        eraseAllText = findViewById(R.id.tv_erase_all);
        indicatorView = findViewById(R.id.pen_indicator_view);
        sizeSeekBar = findViewById(R.id.seekbar_size);
        transSeekBar = findViewById(R.id.seekbar_trans);
        sizeText = findViewById(R.id.tv_size);
        transText = findViewById(R.id.tv_trans);
        sizeSeekBar.setOnProgressChangeListener(this);
        transSeekBar.setOnProgressChangeListener(this);
        // Only the erase-all text uses this click handler.
        eraseAllText.setOnClickListener(this);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void show() {
        // Opens in pen mode; an override of setEraserMode in a subclass is reached from here too.
        setEraserMode(false);
    }

    public PenSettingDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
    }


    public float getPenWidth() {
        return penWidth;
    }


    @Override
    public void onProgress(View seekBar, float progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekbar_size) {
            // A user drag updates the cached width and takes over the label. A programmatic change
            // rewrites the label only if this bar was the last one dragged. The indicator follows
            // in both cases.
            if (fromUser) {
                currentSeekBarId = seekBar.getId();
                penWidth = progress;
                sizeText.setText(String.format(sizeFormat, String.valueOf((int) progress)));
            } else if (currentSeekBarId == R.id.seekbar_size) {
                sizeText.setText(String.format(sizeFormat, String.valueOf((int) progress)));
            }
            indicatorView.setPaintWidth(progress);
        } else if (seekBar.getId() == R.id.seekbar_trans) {
            // In eraser mode transparency changes are dropped entirely, including the indicator.
            if (eraser) {
                return;
            }
            if (fromUser) {
                currentSeekBarId = seekBar.getId();
                alpha = (int) progress;
                transText.setText(String.format(transFormat, ((int) (progress / 255f * 100)) + "%"));
            } else if (currentSeekBarId == R.id.seekbar_trans) {
                transText.setText(String.format(transFormat, ((int) (progress / 255f * 100)) + "%"));
            }
            indicatorView.setPaintAlpha((int) progress);
        }
    }

    public void setPenWidth(float width, int maxWidth, int minWidth) {
        applyPenWidth(width, maxWidth, minWidth, true);
    }

    /**
     * With updateCache false the indicator and seekbar show the width but penWidth keeps its
     * value, as animation frames need.
     */
    public void applyPenWidth(float width, int maxWidth, int minWidth, boolean updateCache) {
        if (updateCache) {
            penWidth = width;
        }
        indicatorView.setPaintWidth(width);
        sizeSeekBar.setProgressRange(width, maxWidth, minWidth);
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int alpha) {
        applyAlpha(alpha, true);
    }

    /**
     * Same as applyPenWidth for alpha: false updates only the indicator and seekbar.
     */
    public void applyAlpha(int alpha, boolean updateCache) {
        if (updateCache) {
            this.alpha = alpha;
        }
        indicatorView.setPaintAlpha(alpha);
        transSeekBar.setProgress(alpha);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}
