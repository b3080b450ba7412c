/*
 * Handles taps on the edit, share and delete entries of a gallery item's menu, telling them apart
 * by each view's string tag. Edit opens the editor for the item's note or category, delete hands
 * the item to the fragment's confirmation, and share either shares at once or first asks for
 * storage permission. The permission result actions keep a reference to this listener and read its
 * fragment and item.
 */
package com.calnefen.rydrawing.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calnefen.rydrawing.activity.EditorActivity;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.AndPermission;

class GalleryItemActionListener implements View.OnClickListener {
    final GalleryFragment fragment;
    final GalleryItem item;

    GalleryItemActionListener(GalleryFragment fragment, GalleryItem galleryItem) {
        this.fragment = fragment;
        this.item = galleryItem;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().equals("TAG_EDIT")) {
            fragment.dismissMenu(false);
            Intent intent = new Intent(fragment.getContext(), EditorActivity.class);
            // KEY_TYPE tells the editor how to read NOTE_DATA: 0 with a note's uuid, 1 with a
            // category's uuid for any other item type.
            if (item.getType() == GalleryItem.TYPE_NOTE) {
                intent.putExtra("KEY_TYPE", 0);
                intent.putExtra("NOTE_DATA", item.getNote().getUuid());
            } else {
                intent.putExtra("KEY_TYPE", 1);
                intent.putExtra("NOTE_DATA", item.getCategory().getUuid());
            }
            fragment.startActivity(intent);
            fragment.getActivity().overridePendingTransition(
                    R.anim.note_down_slide_in, R.anim.note_empty);
        } else if (v.getTag().equals("TAG_SHARE")) {
            fragment.dismissMenu(true);
            // Shares straight away when storage access is already granted; otherwise the granted
            // and denied actions below finish or abandon the share.
            if (AndPermission.hasPermissions(fragment.getContext(), LanguageUtils.getStoragePermissions())) {
                fragment.shareItem(item);
            } else {
                AndPermission.with(fragment.getContext()).runtime()
                        .permission(LanguageUtils.getStoragePermissions())
                        .onGranted(new StoragePermissionGrantedAction(this))
                        .onDenied(new StoragePermissionDeniedAction(this))
                        .start();
            }
        } else if (v.getTag().equals("TAG_DELETE")) {
            fragment.dismissMenu(false);
            fragment.confirmDelete(item);
            // Only note deletions are recorded as an analytics event; the confirmation is shown
            // for every item type.
            if (item.getType() == GalleryItem.TYPE_NOTE) {
                MobclickAgent.onEvent(fragment.getContext(), "tap_delete");
            }
        }
    }
}
