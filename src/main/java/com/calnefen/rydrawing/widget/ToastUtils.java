/*
 * Builds toasts that show text in a custom layout near the bottom of the screen, always inflated
 * with the application context from AppHolder. The caller's context is only checked for null and,
 * for resource text, used to look up the string. A null context yields a null toast, or no toast
 * in the case of showToast.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calnefen.base.R;
import com.calnefen.rydrawing.base.AppHolder;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static Toast makeToast(Context context, int resId, int duration) {
        if (context == null) {
            return null;
        }
        String text = context.getResources().getString(resId);
        return buildToast(duration, text, AppHolder.getAppContext());
    }

    public static void showToast(@NonNull Context context, int resId, int duration) {
        if (context == null) {
            return;
        }

        Toast toast = makeToast(AppHolder.getAppContext(), resId, duration);
        toast.show();
    }

    public static Toast makeToast(Context context, String text, int duration) {
        if (context == null) {
            return null;
        }

        return buildToast(duration, text, AppHolder.getAppContext());
    }

    @NonNull
    private static Toast buildToast(int duration, String text, Context ctx) {
        // Setting a custom view replaces the toast's default look; the message TextView inside
        // that layout receives the text.
        Toast toast = new Toast(ctx);
        final View layout = LayoutInflater.from(ctx).inflate(R.layout
                .custom_toast_layout, null);
        TextView toastText = layout.findViewById(R.id.message);
        toastText.setText(text);
        toast.setView(layout);
        // Bottom gravity, raised 150 pixels from the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 150);
        toast.setDuration(duration);
        return toast;
    }

}
