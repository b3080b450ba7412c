/*
 * Handles the Cancel button of the split preview dialog by only dismissing it, so no split is
 * finished.
 */
package com.calnefen.rydrawing.activity;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ScreenshotPreviewConsumer consumer;

    CancelClickListener(ScreenshotPreviewConsumer consumer) {
        this.consumer = consumer;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
