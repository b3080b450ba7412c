/*
 * Runs when storage access is granted after a share request: it records the grant and resumes the
 * share for the item held by the listener that asked.
 */
package com.calnefen.rydrawing.fragment;

import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.yanzhenjie.permission.Action;

import java.util.List;

class StoragePermissionGrantedAction implements Action<List<String>> {
    final GalleryItemActionListener listener;

    StoragePermissionGrantedAction(GalleryItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAction(List<String> permissions) {
        AnalyticsTracker.requireInstance().trackAllowStorage();

        listener.fragment.shareItem(listener.item);
    }
}
