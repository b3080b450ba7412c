/*
 * Runs when the storage permission request started by a gallery share is refused. It records the
 * refusal for analytics, undims the activity's menu, and shows a short toast asking the user to
 * allow storage access.
 */
package com.calnefen.rydrawing.activity;

import android.widget.Toast;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;

import java.util.List;

class PermissionDeniedCallback implements com.yanzhenjie.permission.Action<List<String>> {
    final GalleryItemClickListener listener;

    PermissionDeniedCallback(GalleryItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAction(List<String> permissions) {
        AnalyticsTracker.requireInstance().trackRefuseStorage();
        listener.activity.setMenuDimmed(false);
        ToastUtils.makeToast(listener.activity, R.string.system_msg_open_storage_permission_android, Toast.LENGTH_SHORT).show();
    }
}
