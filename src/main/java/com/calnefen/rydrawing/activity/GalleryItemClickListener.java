/*
 * Handles clicks on a gallery item's floating menu buttons and picks the action from the clicked
 * view's tag. Edit opens EditorActivity for the note, share sends the item through the activity
 * once storage permissions are held, and delete asks the activity to confirm removal. Each
 * listener is bound to one activity and one item. The permission callbacks read both fields back
 * from it, so sharing can finish after the request returns.
 */
package com.calnefen.rydrawing.activity;

import android.content.Intent;
import android.view.View;

import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.yanzhenjie.permission.AndPermission;

class GalleryItemClickListener implements View.OnClickListener {

    final NoteGalleryActivity activity;
    final GalleryItem item;

    GalleryItemClickListener(NoteGalleryActivity activity, GalleryItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if ("TAG_EDIT" == v.getTag()) {
            activity.closeFloatingMenu(false);
            Intent intent = new Intent(activity, EditorActivity.class);
            intent.putExtra("KEY_TYPE", EditorActivity.TYPE_NOTE);
            // The editor receives only the note's UUID under NOTE_DATA, not the note object
            // itself.
            intent.putExtra("NOTE_DATA", item.getNote().getUuid());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.note_down_slide_in, R.anim.note_empty);
        } else if ("TAG_SHARE" == v.getTag()) {
            activity.closeFloatingMenu(true);
            // Shares at once if storage permissions are already held. Otherwise the runtime
            // request hands this listener to both callbacks, which either complete the share or
            // report the refusal.
            if (AndPermission.hasPermissions(activity, LanguageUtils.getStoragePermissions())) {
                activity.shareNote(item);
            } else {
                // Ask for storage permissions before sharing
                AndPermission.with(activity)
                        .runtime()
                        .permission(LanguageUtils.getStoragePermissions())
                        .onGranted(new PermissionGrantedCallback(this))
                        .onDenied(new PermissionDeniedCallback(this))
                        .start();
            }
        } else if ("TAG_DELETE" == v.getTag()) {
            activity.closeFloatingMenu(false);
            activity.confirmDeleteNote(item);
        }
    }
}
