/*
 * Blocks actions on notes or categories while cloud sync is running on them, asking SyncingTracker
 * by uuid and showing a short toast when one is busy. Each check returns true when the action may
 * go ahead.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.widget.Toast;

import com.calnefen.rydrawing.cloud.SyncingTracker;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtils;

import java.util.List;

public class SyncGuard {

    /**
     * Stops at the first syncing item, so at most one toast appears. An empty list returns true.
     */
    public static boolean checkItemsNotSyncing(final Context context, List<GalleryItem> items) {
        boolean result = true;
        for (int i = 0 ; i < items.size() ; i ++) {
            if (!checkItemNotSyncing(context, items.get(i))) {
                result = false;
                break;
            }
        }
        return result;
    }

    public static boolean checkItemNotSyncing(final Context context, GalleryItem item) {
        // type 1 is a note, anything else a category
        String uuid = item.getType() == GalleryItem.TYPE_NOTE ? item.getNote().getUuid() : item.getCategory().getUuid();
        if (SyncingTracker.isSyncing(uuid)) {
            ToastUtils.makeToast(context, R.string.cloud_storage_sync_content14, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Same check as for a gallery item, applied directly to a Note's uuid.
     */
    public static boolean checkNoteNotSyncing(final Context context, Note note) {
        if (SyncingTracker.isSyncing(note.getUuid())) {
            ToastUtils.makeToast(context, R.string.cloud_storage_sync_content14, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
