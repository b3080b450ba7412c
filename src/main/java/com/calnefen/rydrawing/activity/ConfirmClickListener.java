/*
 * Handles the OK button of the split preview. It dismisses the preview, shows the shared progress
 * dialog again and passes the bitmaps and LabelEvent, along with the notes, note list and
 * timestamp held by the ScreenshotPreviewConsumer, to SalonActivity.finishSplit.
 */
package com.calnefen.rydrawing.activity;

import android.content.DialogInterface;

import com.calnefen.rydrawing.event.LabelEvent;

import java.util.List;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ScreenshotPreviewConsumer consumer;
    final List bitmaps;
    final LabelEvent labelEvent;

    ConfirmClickListener(ScreenshotPreviewConsumer consumer, List bitmaps, LabelEvent labelEvent) {
        this.consumer = consumer;
        this.bitmaps = bitmaps;
        this.labelEvent = labelEvent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The progress dialog is the same one dismissed when the preview opened; it is shown again
        // before finishSplit so it stays up while the split is finished.
        consumer.progressDialog.show();
        consumer.activity.finishSplit(consumer.firstNote, consumer.secondNote, consumer.thirdNote, consumer.noteList, bitmaps, consumer.progressDialog, labelEvent, consumer.timestamp);
    }

}
