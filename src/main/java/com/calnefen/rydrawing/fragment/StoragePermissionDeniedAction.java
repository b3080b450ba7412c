/*
 * Runs when the user refuses storage access requested for sharing: it records the refusal, hides
 * the host fragment's mask and restores the status bar colour, then shows a short toast asking the
 * user to enable storage access.
 */
package com.calnefen.rydrawing.fragment;

import android.widget.Toast;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.StatusBarUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.yanzhenjie.permission.Action;

import java.util.List;

class StoragePermissionDeniedAction implements Action<List<String>> {
    final GalleryItemActionListener listener;

    StoragePermissionDeniedAction(GalleryItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAction(List<String> permissions) {
        AnalyticsTracker.requireInstance().trackRefuseStorage();

        listener.fragment.setHostMaskVisible(false);
        StatusBarUtils.setStatusBarColor(listener.fragment.getActivity(), R.color.alertview_bgColor_alert);

        ToastUtils.makeToast(listener.fragment.getActivity(), R.string.system_msg_open_storage_permission_android,
                Toast.LENGTH_SHORT).show();
    }
}
