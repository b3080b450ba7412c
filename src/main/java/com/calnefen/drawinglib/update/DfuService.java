package com.calnefen.drawinglib.update;

import android.app.Activity;

import com.calnefen.rydrawing.ble.dfu.DFUNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The firmware update service started by DfuServiceInitiator. The notification opens the app's
 * update notice.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DFUNotificationActivity.class;
    }
}
