/*
 * Points the inherited notification screen at GalleryActivity for both its root activity and its
 * update-notification target.
 */
package com.calnefen.rydrawing.activity;

import com.calnefen.drawinglib.update.NotificationActivity;

public class RyNotificationActivity extends NotificationActivity {
    @Override
    protected Class getRootActivity() {
        return GalleryActivity.class;
    }

    @Override
    protected Class getUpdateNotifyActivity() {
        return GalleryActivity.class;
    }
}
