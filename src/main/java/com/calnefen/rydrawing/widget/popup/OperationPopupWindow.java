/*
 * Shows a row of note actions that forward to an OperationListener and then close the popup;
 * cancel only closes it. The star button also flips a local starred flag and its icon before
 * reporting the new value.
 */
package com.calnefen.rydrawing.widget.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnefen.rydrawing.note.R;

public class OperationPopupWindow extends BasePopupWindow implements View.OnClickListener {
    private boolean starred;
    private ImageView starIcon;
    private OperationListener listener;

    public OperationPopupWindow(Context context) {
        super(context);
        setOutsideTouchable(false);
        setFocusable(true);
    }

    @Override
    protected void initContentView() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        getContentView().findViewById(R.id.tv_cancel).setOnClickListener(this);
        getContentView().findViewById(R.id.iv_reset_pen).setOnClickListener(this);
        getContentView().findViewById(R.id.iv_split).setOnClickListener(this);
        getContentView().findViewById(R.id.iv_move_to).setOnClickListener(this);
        getContentView().findViewById(R.id.ll_delete).setOnClickListener(this);
        getContentView().findViewById(R.id.iv_note_memo).setOnClickListener(this);
        starIcon = getContentView().findViewById(R.id.iv_star);
        starIcon.setOnClickListener(this);
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Apart from cancel, each known button calls a listener method, so setOperationListener
        // must be called before the popup is shown. Any click other than cancel ends with dismiss,
        // including a click from a view whose id is not listed.
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
        } else {
            if (v.getId() == R.id.iv_star) {
                starred = !starred;
                starIcon.setBackgroundResource(starred ? R.drawable.note_star_checked : R.drawable.note_star_uncheck);
                listener.onStarChanged(starred);
            } else if (v.getId() == R.id.iv_reset_pen) {
                listener.onResetPen();
            } else if (v.getId() == R.id.iv_split) {
                listener.onSplit();
            } else if (v.getId() == R.id.iv_move_to) {
                listener.onMoveTo();
            } else if (v.getId() == R.id.ll_delete) {
                listener.onDelete();
            } else if (v.getId() == R.id.iv_note_memo){
                listener.onMemo();
            }
            dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_operation;
    }

    /**
     * Sets the flag and the icon from outside without notifying the listener, so the next star tap
     * flips from this value. starIcon is already set because the base constructor ran
     * initContentView.
     */
    public void setStarred(boolean starred) {
        this.starred = starred;
        this.starIcon.setBackgroundResource(starred ? R.drawable.note_star_checked : R.drawable.note_star_uncheck);
    }

    public interface OperationListener {
        void onStarChanged(boolean starred);

        void onResetPen();

        void onSplit();

        void onMoveTo();

        void onDelete();

        void onMemo();
    }
}
