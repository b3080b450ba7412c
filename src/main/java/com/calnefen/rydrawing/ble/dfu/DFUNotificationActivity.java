/*
 * Hands the inherited notification activity GalleryActivity as both its root activity and its
 * update-notify activity.
 */
package com.calnefen.rydrawing.ble.dfu;

import com.calnefen.drawinglib.update.NotificationActivity;
import com.calnefen.rydrawing.activity.GalleryActivity;

public class DFUNotificationActivity extends NotificationActivity {
    @Override protected Class getRootActivity() {
        return GalleryActivity.class;
    }

    @Override protected Class getUpdateNotifyActivity() {
        return GalleryActivity.class;
    }
}
