/*
 * Builds Toast objects from a custom layout placed at the top of the screen, offset by a dimension
 * resource. Callers still have to call show(), and both factories return null for a null context.
 */
package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.note.R;

public class CloudSyncToast {

    public static Toast makeToast(Context context, int msgId, int duration,boolean isSyncSuc) {
        if (context == null) {
            return null;
        }
        Toast toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.note_cloud_toast_layout, null);
        RelativeLayout relativeLayout = view.findViewById(R.id.cloud_toast_bg);
        // The success flag picks one of two background drawables for the layout root. msgId is a
        // string resource id.
        if(isSyncSuc){
            relativeLayout.setBackground(context.getDrawable( R.drawable.note_img_cloud_sync_success));
        } else {
            relativeLayout.setBackground(context.getDrawable( R.drawable.note_img_cloud_sync_failed));
        }
        TextView textView = view.findViewById(R.id.cloud_sync_message);
        textView.setText(msgId);
        toast.setView(view);
        toast.setGravity(Gravity.TOP, 0, context.getResources().getDimensionPixelSize(R.dimen.CloudSyncToast_top_margin));
        toast.setDuration(duration);
        return toast;
    }

    /**
     * Uses the same layout and placement with a plain string, and leaves the layout's own
     * background unchanged.
     */
    public static Toast makeToast(Context context, String message,int duration) {
        if (context == null) {
            return null;
        }
        Toast toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.note_cloud_toast_layout, null);
        TextView textView = view.findViewById(R.id.cloud_sync_message);
        textView.setText(message);
        toast.setView(view);
        // Resources are taken from the inflated view, which was inflated from the same context.
        toast.setGravity(Gravity.TOP, 0, view.getResources().getDimensionPixelSize(R.dimen.CloudSyncToast_top_margin));
        toast.setDuration(duration);
        return toast;
    }
}
