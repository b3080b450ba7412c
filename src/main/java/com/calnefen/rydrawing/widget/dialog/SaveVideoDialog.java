/*
 * A progress dialog for saving a video that picks one of two layouts in onCreate, based on the
 * theme's layout attribute. Title text set before the first show is applied in onCreate, and
 * setProgress and show work on the progress bar found there. Whichever the layout has, the cancel
 * text or the clear button calls the CancelListener and then dismisses. Back presses and outside
 * touches do not close the dialog.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ClickThrottle;

public class SaveVideoDialog extends Dialog implements View.OnClickListener {

    private String title;

    private TextView cancelView;
    private TextView titleView;
    private Button clearButton;
    private ProgressBar progressBar;

    private CancelListener cancelListener;
    private Context context;

    public SaveVideoDialog(@NonNull Context context) {
        this(context, R.style.Dialog);
    }

    public SaveVideoDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    /**
     * Only stores the text; onCreate copies it to the view, so a call made after the first show
     * does not change what is displayed.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // Checked before the id test, so a throttled tap neither calls the listener nor dismisses.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.tv_cancel || v.getId() == R.id.btn_clear) {
            if (this.cancelListener != null) {
                this.cancelListener.onCancel();
            }
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads android:layout from the current theme. If the theme does not set it the result is
        // 0, which selects the centered layout.
        TypedArray typedArray = this.getContext().obtainStyledAttributes(new int[]{android.R
                .attr.layout});
        int theme = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        if (theme == R.layout.dialog_save_video) {
            this.setContentView(R.layout.dialog_save_video);
            this.getWindow().setWindowAnimations(R.style.AnimPopup);
            this.cancelView = findViewById(R.id.tv_cancel);
            this.cancelView.setOnClickListener(this);
        } else {
            setContentView(R.layout.note_dialog_save_video_incenter);
            clearButton = findViewById(R.id.btn_clear);
            clearButton.setOnClickListener(this);
        }
        this.titleView = this.findViewById(R.id.tv_title);
        this.progressBar = this.findViewById(R.id.progress_view);
        if (title != null) {
            titleView.setText(title);
        }
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void setOnCancelListener(CancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Needs onCreate to have run, because progressBar is null until the first show.
     */
    public void setProgress(int max, int progress) {
        this.progressBar.setMax(max);
        this.progressBar.setProgress(progress);
    }

    @Override
    public void show() {
        // progressBar is null on the first show, because onCreate runs inside super.show(). Only
        // later shows reset the bar to 0.
        if (progressBar != null) {
            this.progressBar.setProgress(0);
        }
        super.show();
    }

    public void setButtonsClickable(boolean clickable) {
        // Each layout has only one of these two views, so both are null-checked.
        if (clearButton != null) {
            clearButton.setClickable(clickable);
        }
        if (cancelView != null) {
            cancelView.setClickable(clickable);
        }
    }

    public interface CancelListener {
        void onCancel();
    }
}
