/*
 * Builds a circular floating menu of three icon buttons (edit, share, delete) around a center
 * view, using the circularfloatingactionmenu library. Taps are told apart by the string tag set on
 * each icon. The helper keeps the last menu and center view it built, so dismissMenu can close the
 * menu, detach the view and clear both references. The ActionItemClickListener overload turns tag
 * checks into share and delete callbacks.
 */
package com.calnefen.rydrawing.cache;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.calnefen.rydrawing.note.R;

public class FloatingMenuHelper {
    public static final String TAG_EDIT = "TAG_EDIT";
    public static final String TAG_SHARE = "TAG_SHARE";
    public static final String TAG_DELETE = "TAG_DELETE";

    /**
     * Menu from the latest createMenu call. It is null before any menu is built and after
     * dismissMenu.
     */
    FloatingActionMenu menu;
    /**
     * Holds the center view only when it is an ImageView, and is null otherwise. dismissMenu
     * passes this field back to the library.
     */
    ImageView centerView;

    public FloatingActionMenu createMenu(Context context, View centerView, View.OnClickListener listener) {
        this.centerView = centerView instanceof ImageView ? (ImageView) centerView : null;
        // One builder is reused for all three buttons. Each setContentView swaps in the next icon
        // before build() is called.
        SubActionButton.Builder builder = new SubActionButton.Builder(context);
        ImageView editIconEdit = new ImageView(context);
        editIconEdit.setTag(TAG_EDIT);
        ImageView editIconShare = new ImageView(context);
        editIconShare.setTag(TAG_SHARE);
        ImageView editIconDelete = new ImageView(context);
        editIconDelete.setTag(TAG_DELETE);
        // Button size and arc radius come from dimension resources, already converted to pixels.
        int floatingBtnSize = context.getResources().getDimensionPixelSize(R.dimen.floating_btn_size);
        int floatingBtnRadius = context.getResources().getDimensionPixelSize(R.dimen.floating_btn_radius);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(floatingBtnSize, floatingBtnSize);
        editIconEdit.setImageDrawable(context.getResources().getDrawable(R.drawable.note_edit_selector));
        editIconShare.setImageDrawable(context.getResources().getDrawable(R.drawable.note_share_selector));
        editIconDelete.setImageDrawable(context.getResources().getDrawable(R.drawable.note_delete_selector));
        // The start and end angles of -90 and -180 degrees spread the three sub-buttons over a
        // quarter arc around centerView.
        menu = new FloatingActionMenu.Builder(context)
                .addSubActionView(builder.setContentView(editIconEdit, buttonParams).build(), floatingBtnSize, floatingBtnSize)
                .addSubActionView(builder.setContentView(editIconShare, buttonParams).build(), floatingBtnSize, floatingBtnSize)
                .addSubActionView(builder.setContentView(editIconDelete, buttonParams).build(), floatingBtnSize, floatingBtnSize)
                .setStartAngle(-90)
                .setEndAngle(-180)
                .attachTo(centerView)
                .setRadius(floatingBtnRadius)
                .build();
        // set icon click listener
        editIconEdit.setOnClickListener(listener);
        // The one listener is shared by all three icons, so it must read the view's tag to know
        // which one was tapped.
        editIconShare.setOnClickListener(listener);
        editIconDelete.setOnClickListener(listener);
        // The returned menu is also kept in the field for dismissMenu.
        return menu;
    }


    /**
     * Share and delete taps go to the listener; the edit icon has no action here.
     */
    public FloatingActionMenu createMenu(Context context, View centerView, final ActionItemClickListener listener) {
        // Calling TAG_SHARE.equals(v.getTag()) still works if a view has no tag, because
        // equals(null) is simply false.
        return createMenu(context, centerView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TAG_SHARE.equals(v.getTag())) {
                    listener.onShareClicked();
                } else if (TAG_DELETE.equals(v.getTag())) {
                    listener.onDeleteClicked();
                }
            }
        });
    }

    /**
     * Callbacks for the two actions the adapter overload forwards.
     */
    public interface ActionItemClickListener {
        void onShareClicked();

        void onDeleteClicked();
    }

    /**
     * Does nothing when no menu exists, so calling it twice or before createMenu is harmless.
     * Otherwise it toggles the menu, detaches the center view, and clears both fields so the next
     * createMenu starts fresh.
     */
    public void dismissMenu() {
        if (null == menu) {
            return;
        }

        menu.toggle(false);
        menu.removeViewFromCurrentContainer(centerView);
        menu = null;
        centerView = null;
    }
}
