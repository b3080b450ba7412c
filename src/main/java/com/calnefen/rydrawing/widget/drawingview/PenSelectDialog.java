/*
 * Extends the pen setting dialog with a pen list for switching between pens. Each pen is a Pen
 * from setPens, with its width range from setMinWidths and setMaxWidths; all three are indexed by
 * pen index and must be set before a pen is selected. Switching pens animates the size and
 * transparency preview from the old pen's values to the new pen's stored values, in 20 steps
 * posted 5 ms apart on animHandler; the colour changes at once. User drags on the seekbars write
 * the width or alpha straight into the current Pen and report its index to the
 * OnPenChangeListener.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.pentab.DialogPenListView;
import com.calnefen.rydrawing.widget.pentab.PenTabListener;

import java.util.List;

/**
 * 自定义类似调色板的画笔控制
 *
 */
public class PenSelectDialog extends PenSettingDialog {
    /**
     * Per-pen width limits, indexed like pens; they are cast to int whenever they are passed to
     * the width controls.
     */
    private float[] minWidths;
    private float[] maxWidths;
    private int initialIndex;
    /**
     * The pen that edits and animation frames apply to; setInitialIndex sets it together with
     * initialIndex.
     */
    private int currentIndex;
    private DialogPenListView penListView;
    private View adjustView;
    private DialogInterface.OnDismissListener dismissListener;
    private OnPenChangeListener penChangeListener;
    private int startAlpha;
    private int targetAlpha;
    private List<Pen> pens;
    private static final int MSG_ANIMATE = 1;
    /**
     * Animation state written by onPenTypeChanged and read by animHandler; animStep counts frames
     * from 0 up to ANIMATION_STEPS.
     */
    private int animStep;
    private static final int ANIMATION_STEPS = 20;
    private float animStartWidth;
    private float widthStep;
    private float alphaStep;
    private float targetWidth;
    private PenTabListener penTabListener = new PenTabListener() {

        @Override
        public void onTabVisibilityChanged(boolean isVisible) {

        }

        @Override
        public void onPenTypeChanged(int type) {
            // Reselecting the current pen starts no animation and sends no notification.
            if (type == currentIndex) {
                return;
            }
            animStep = 0;
            // Cancels any unfinished animation before its fields are overwritten.
            animHandler.removeMessages(MSG_ANIMATE);
            // start anim
            Pen pen = getPen(currentIndex);
            float currentMinWidth = minWidths[currentIndex];
            float currentMaxWidth = maxWidths[currentIndex];
            // The old pen's relative position within its own range, so the animation starts at the
            // same relative slider position in the new range. Example: old range 1 to 11 with
            // width 6 gives 0.5. With a new range of 2 to 22, animStartWidth becomes 0.5 * 20 + 2
            // = 12. A target width of 4 then gives widthStep (4 - 12) / 20 = -0.4.
            float startPercent = (pen.getLineWidth() - currentMinWidth) / (currentMaxWidth - currentMinWidth);

            // Switched only after the old pen's values are read; everything below reads the new
            // pen.
            currentIndex = type;

            Pen nextPen = getPen(currentIndex);
            float nextMinWidth = minWidths[currentIndex];
            float nextMaxWidth = maxWidths[currentIndex];
            notifyPenChanged(currentIndex);
            setColor(nextPen.getLineColor());
            animStartWidth = startPercent * (nextMaxWidth - nextMinWidth) +
                    nextMinWidth;
            startAlpha = pen.getAlpha();

            targetWidth = nextPen.getLineWidth();
            targetAlpha = nextPen.getAlpha();
            widthStep = (targetWidth - animStartWidth) / (float) ANIMATION_STEPS;
            // Example: going from alpha 255 to 128 gives alphaStep -6.35 per frame.
            alphaStep = (float) (targetAlpha - startAlpha) / (float) ANIMATION_STEPS;
            animHandler.sendEmptyMessage(MSG_ANIMATE);
        }

        @Override
        public void onPenSelected(int penIndex) {

        }

        @Override
        public void onColorChanged(int penIndex, int colorIndex) {
        }
    };
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * dialog, so frames run on that thread.
     */
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_ANIMATE == msg.what) {
                // Incremented before use, so frames 1 to 19 show interpolated values and the 20th
                // lands exactly on the target instead of a computed value.
                animStep++;
                if (animStep < ANIMATION_STEPS) {
                    float currentWidth = (animStartWidth) + (widthStep) * (animStep);
                    // Intermediate frames pass updateCache false, so getPenWidth and getAlpha keep
                    // their old values until the final frame.
                    applyPenWidth(currentWidth, (int) maxWidths[currentIndex], (int) minWidths[currentIndex], false);
                    int currentAlpha = (int) (startAlpha + alphaStep * animStep);
                    applyAlpha(currentAlpha, false);
                    sendEmptyMessageDelayed(MSG_ANIMATE, 5);
                } else {
                    removeMessages(MSG_ANIMATE);
                    // The final frame stores the target width and alpha as the dialog's cached
                    // values.
                    applyPenWidth(targetWidth, (int) maxWidths[currentIndex], (int) minWidths[currentIndex], true);
                    applyAlpha(targetAlpha, true);
                }
            }
        }
    };

    public PenSelectDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adjustView = findViewById(R.id.adjust_dialog);
        penListView = findViewById(R.id.plv_pens);
        penListView.setVisibility(View.VISIBLE);
        penListView.setPenTabListener(penTabListener);
        // Highlights the first pen here; setEraserMode later selects currentIndex.
        penListView.selectPenAndShow(0);
        // setOnDismissListener is overridden to only store the caller's listener, so this internal
        // hook stays registered. It stops any running animation before forwarding the dismiss.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                animHandler.removeMessages(MSG_ANIMATE);
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });
        int halfHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.select_pen_dialog_half_height);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) adjustView.getLayoutParams();
        // Sets the adjust panel's height to twice the half-height dimension.
        layoutParams.height = halfHeight * 2;
    }

    @Override
    public void setOnDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public PenSelectDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public void setOnPenChangeListener(OnPenChangeListener penChangeListener) {
        this.penChangeListener = penChangeListener;
    }

    public interface OnPenChangeListener {
        void onPenSelected(int index);
    }

    /**
     * Loads the pen's colour, alpha and width with cache updates, so getAlpha and getPenWidth
     * match the pen afterwards.
     */
    private void applyPenAt(int index) {
        Pen pen = getPen(index);
        setColor(pen.getLineColor());
        setAlpha(pen.getAlpha());
        setPenWidth(pen.getLineWidth(), (int) maxWidths[index], (int) minWidths[index]);
    }

    private void notifyPenChanged(int index) {
        if (penChangeListener != null) {
            penChangeListener.onPenSelected(index);

        }
    }

    /**
     * The superclass runs first, so getPenWidth and getAlpha already hold the dragged value when
     * it is copied into the Pen. Programmatic changes stop after the superclass update. A user
     * drag cancels any running animation so a later frame cannot overwrite the new value.
     */
    @Override
    public void onProgress(View seekbar, float progress, boolean fromUser) {
        super.onProgress(seekbar, progress, fromUser);
        if (!fromUser) {
            return;
        }
        animHandler.removeMessages(MSG_ANIMATE);
        Pen pen = getPen(currentIndex);
        if (seekbar.getId() == R.id.seekbar_size) {
            pen.setLineWidth(getPenWidth());
            notifyPenChanged(currentIndex);

        } else if (seekbar.getId() == R.id.seekbar_trans) {
            pen.setAlpha(getAlpha());
            notifyPenChanged(currentIndex);
        }
    }

    public void setMinWidths(float[] minWidths) {
        this.minWidths = minWidths;
    }

    public int getInitialIndex() {
        return initialIndex;
    }

    public void setInitialIndex(int initialIndex) {
        this.initialIndex = initialIndex;
        currentIndex = initialIndex;
    }

    /**
     * The index must lie within pens; List.get throws otherwise.
     */
    public Pen getPen(int index) {
        return pens.get(index);
    }

    /**
     * The superclass shows the dialog first, which creates the views; then the list and controls
     * are synced to currentIndex. show() also ends up here, because the superclass calls
     * setEraserMode(false).
     */
    @Override
    public void setEraserMode(boolean isEraser) {
        super.setEraserMode(isEraser);
        penListView.selectPenAndShow(currentIndex);
        applyPenAt(currentIndex);
    }

    public void setPens(List<Pen> pens) {
        this.pens = pens;
    }

    public void setMaxWidths(float[] maxWidths) {
        this.maxWidths = maxWidths;
    }
}
