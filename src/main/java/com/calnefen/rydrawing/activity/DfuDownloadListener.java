/*
 * Mirrors firmware download progress onto the update screen's bar. Once a report says the download
 * is done, it asks the drawing manager to switch the board into DFU mode, passing a
 * DfuChangeListener that carries the screen and file onward.
 */
package com.calnefen.rydrawing.activity;

import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.update.download.DownloadProgressListener;

import java.io.File;

class DfuDownloadListener implements DownloadProgressListener {

    final UpdateActivity activity;
    final File file;

    DfuDownloadListener(UpdateActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void update(long bytesRead, long contentLength, boolean done) {
        activity.updateProgress((int) contentLength, (int) bytesRead);
        if (done) {
            BleManager.requireInstance().getDrawingManager().switchToDFUMode(new DfuChangeListener(this));
        }
    }
}
