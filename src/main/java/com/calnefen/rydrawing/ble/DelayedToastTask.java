/*
 * Runs 300 ms after the board's button B event. It shows the new-page toast only if no
 * create-new-page push came first; when one did, it clears that flag and stays silent.
 */
package com.calnefen.rydrawing.ble;

import android.widget.Toast;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtils;

/**
 * A runnable to show toast in demand.
 */

class DelayedToastTask implements Runnable {

    final PushEventHandler handler;

    DelayedToastTask(PushEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (handler.newPageFromDevice) {
            handler.newPageFromDevice = false;
            return;
        }

        // The toast also needs a live connection and a work mode other than 0.
        if (BleManager.requireInstance().isConnected() && !BleManager.requireInstance().isNormalWorkMode()) {
            ToastUtils.makeToast(AppHolder.getAppContext(), R.string.write_board_state_already_new_page_in_device, Toast.LENGTH_SHORT).show();
        }
    }
}
