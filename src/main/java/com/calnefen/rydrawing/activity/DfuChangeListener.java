/*
 * Relays the board's switch into firmware-update (DFU) mode to the update screen. It reaches that
 * screen and the downloaded package through the download listener it holds. When the switch
 * starts, the updating tip appears with the bar at 0 of 100. An error shows a toast and re-enables
 * back, and a ready DFU device starts flashing.
 */
package com.calnefen.rydrawing.activity;

import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import com.calnefen.drawinglib.interfaces.IUpdateListener;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtils;

class DfuChangeListener implements IUpdateListener {

    final DfuDownloadListener downloadListener;

    DfuChangeListener(DfuDownloadListener listener) {
        downloadListener = listener;
    }

    @Override
    public void onStartChangeToDFUMode() {
        downloadListener.activity.progressTipsView.setText(R.string.board_settings_dfu_view_updating);
        downloadListener.activity.updateProgress(100, 0);
    }

    @Override
    public void onError(int err) {
        ToastUtils.makeToast(downloadListener.activity, R.string.board_settings_dfu_view_update_failed, Toast.LENGTH_SHORT).show();
        downloadListener.activity.enableBackButton();
    }

    @Override
    public void onEndChangeToDFUMode() {

    }

    @Override
    public void onDFUDeviceReady(BluetoothDevice device) {
        // The file is the one the finished download wrote to, so flashing reads that same package.
        downloadListener.activity.startDfu(device, downloadListener.file);
    }
}
