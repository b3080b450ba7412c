/*
 * Receives push events from the writing board. Button, timeout-disconnect and note-info events
 * become PushEvent records posted on RxManager, while new-page, low-power and storage events show
 * toasts. Each alert toast is throttled by a timestamp kept on BleManager, which BleManager zeroes
 * on connection changes, so the first alert after a change shows at once. Button B schedules a
 * DelayedToastTask, and onCreateNewPageEvent sets newPageFromDevice so that the task stays silent.
 */
package com.calnefen.rydrawing.ble;

import android.widget.Toast;

import com.calnefen.drawinglib.adapter.PushEventListenerAdapter;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.model2.PushEvent;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.ToastUtils;

/**
 * Handles push events from the writing board.
 */

class PushEventHandler extends PushEventListenerAdapter {

    final BleManager manager;

    /**
     * Set by a create-new-page push and cleared only by DelayedToastTask when it runs.
     */
    boolean newPageFromDevice;
    long lastNewPageTime;

    PushEventHandler(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onButtonAClick() {
        Logger.logInfo(BleManager.LOG_TAG, "onButtonAClick:");
        PushEvent event = new PushEvent();
        event.type = 1;
        RxManager.getInstance().post(event);
    }

    @Override
    public void onButtonBClick() {
        Logger.logInfo(BleManager.LOG_TAG, "onButtonBClick:");

        PushEvent event = new PushEvent();
        event.type = 2;
        RxManager.getInstance().post(event);

        // The 300 ms delay gives a create-new-page push time to arrive and set newPageFromDevice
        // first.
        BaseApplication.mainHandler.postDelayed(new DelayedToastTask(this), 300);
    }

    @Override
    public void onClearPageEvent(int index) {
    }

    @Override
    public void onCreateNewPageEvent(int pageID, int objSize) {
        // this flag is used to let the delayed 'ButtonBClick' toast be skipped
        newPageFromDevice = true;

        // The flag is set before this check, so even a suppressed event still silences the delayed
        // button toast. The toast shows at most once per 1000 ms.
        long current = System.currentTimeMillis();
        if (current - lastNewPageTime < 1000) {
            return;
        }
        lastNewPageTime = current;

        if (BleManager.requireInstance().isConnected()) {
            if (!BleManager.requireInstance().isNormalWorkMode()) {
                ToastUtils.makeToast(AppHolder.getAppContext(), R.string.write_board_state_new_page_success_in_device, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFormatFlashDone() {
    }

    @Override
    public void onLowPowerEvent(int remainPower) {
        long current = System.currentTimeMillis();
        // 1800000 ms is 30 minutes. After a reset the stored time is 0, so the first alert passes,
        // and repeats within 30 minutes are dropped.
        if (current - manager.lowPowerAlertTime < 1800000L) {
            return;
        }
        manager.lowPowerAlertTime = current;

        ToastUtils.makeToast(AppHolder.getAppContext(), R.string.write_board_state_low_power, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNoteInfoPushEvent(int objCount, int oprType, Object objList) {
        Logger.logInfo(BleManager.LOG_TAG, "onNoteInfoPushEvent:");
        // Only oprType 1 posts an event; other operation types are only logged.
        if (oprType == 1) {
            PushEvent event = new PushEvent();
            event.type = 6;
            RxManager.getInstance().post(event);
        }
    }

    @Override
    public void onSavePageEvent(int index, int size) {
    }

    @Override
    public void onStorageFullEvent() {
        long current = System.currentTimeMillis();
        if (current - manager.storageFullAlertTime < 1800000L) {
            return;
        }
        manager.storageFullAlertTime = current;

        ToastUtils.makeToast(AppHolder.getAppContext(), R.string.write_board_state_disk_full, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStorageLowEvent(int totalSize, int freeSize, int threshold) {
        long current = System.currentTimeMillis();
        if (current - manager.storageLowAlertTime < 1800000L) {
            return;
        }
        manager.storageLowAlertTime = current;

        ToastUtils.makeToast(AppHolder.getAppContext(), R.string.write_board_state_out_of_disk, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTimeOutDisconnected() {
        PushEvent event = new PushEvent();
        event.type = 4;

        if (AppConfig.isDebugMode()) {
            Toast.makeText(AppHolder.getAppContext(), "访客校验超时断开", Toast.LENGTH_SHORT).show();
            Logger.logInfo(BleManager.LOG_TAG, "onTimeOutDisconnected");
        }

        RxManager.getInstance().post(event);
    }
}
