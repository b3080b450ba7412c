/*
 * Receives the split step count, sets it as the progress view's maximum, attaches a
 * SplitDragSeekListener built for that count and then dismisses the waiting dialog.
 */
package com.calnefen.rydrawing.activity;

import com.calnefen.rydrawing.widget.dialog.CustomDialog;

import io.reactivex.functions.Consumer;

class SplitProgressConsumer implements Consumer<Integer> {
    final SalonActivity activity;
    final CustomDialog.ProgressDialog2 dialog;

    SplitProgressConsumer(SalonActivity activity, CustomDialog.ProgressDialog2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void accept(Integer stepCount) throws Exception {
        activity.displayProgressView.setMaxSplitProgress(stepCount);
        // The listener keeps this consumer to reach the activity's display view and OK button
        // during drags.
        activity.displayProgressView.enableSplitDrag(new SplitDragSeekListener(this, stepCount));
        dialog.dismiss();
    }
}
