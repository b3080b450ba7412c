/*
 * Receives the split bitmaps and shows them in a preview dialog on SalonActivity. The notes, note
 * list, progress dialog and timestamp it holds are read back by ConfirmClickListener when the user
 * confirms, and used to call SalonActivity.finishSplit.
 */
package com.calnefen.rydrawing.activity;

import android.graphics.Bitmap;

import com.calnefen.rydrawing.event.LabelEvent;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.dialog.SplitPreviewDialog;

import io.reactivex.functions.Consumer;

import java.util.List;

class ScreenshotPreviewConsumer implements Consumer<List<Bitmap>> {
    final SalonActivity activity;
    final CustomDialog.ProgressDialog2 progressDialog;
    final Note firstNote;
    final Note secondNote;
    final Note thirdNote;
    final List noteList;
    final long timestamp;
    ScreenshotPreviewConsumer(SalonActivity activity, CustomDialog.ProgressDialog2 progressDialog, Note firstNote, Note secondNote, Note thirdNote, List noteList,long timestamp) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.firstNote = firstNote;
        this.secondNote = secondNote;
        this.thirdNote = thirdNote;
        this.noteList = noteList;
        this.timestamp = timestamp;
    }

    /**
     * Dismisses the waiting dialog, then stores a new preview dialog in
     * activity.splitPreviewDialog and shows it.
     */
    @Override
    public void accept(List<Bitmap> bitmaps) {
        LabelEvent event=new LabelEvent();
        // Four bitmaps give result code 10000; any other count gives -10000.
        event.resultCode=4==bitmaps.size()?10000:-10000;

        progressDialog.dismiss();
        // Only the first two bitmaps are shown, but the whole list goes to ConfirmClickListener;
        // because the dialog cannot be cancelled, it closes only through its two buttons.
        activity.splitPreviewDialog = new SplitPreviewDialog.SplitPreviewBuilder(activity)
                .setCancelable(false)
                .setFrontBitmap(bitmaps.get(0))
                .setAfterBitmap(bitmaps.get(1))
                .setNegativeButton(activity.getString(R.string.common_cancel), new CancelClickListener(this))
                .setPositiveButton(activity.getString(R.string.common_ok), new ConfirmClickListener(this, bitmaps, event))
                .create();
        activity.splitPreviewDialog.show();

    }
}
