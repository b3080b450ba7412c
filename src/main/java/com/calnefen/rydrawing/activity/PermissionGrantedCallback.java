/*
 * Runs when the storage permission request for sharing is granted. It records the grant for
 * analytics, then shares the listener's bound item through its activity, finishing the share that
 * the click had deferred.
 */
package com.calnefen.rydrawing.activity;

import com.calnefen.rydrawing.cache.AnalyticsTracker;

import java.util.List;

class PermissionGrantedCallback implements com.yanzhenjie.permission.Action<List<String>> {
    final GalleryItemClickListener listener;

    PermissionGrantedCallback(GalleryItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAction(List<String> permissions) {
        AnalyticsTracker.requireInstance().trackAllowStorage();
        this.listener.activity.shareNote(this.listener.item);
    }
}
