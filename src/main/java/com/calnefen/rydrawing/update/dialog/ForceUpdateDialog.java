/*
 * Makes the update dialog impossible to close from the screen: it hides the close button, swaps
 * the background, and turns the back key into a double-press exit from the whole app.
 */
package com.calnefen.rydrawing.update.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtils;

public class ForceUpdateDialog extends UpdateDialog {
    long lastClickTime;

    public ForceUpdateDialog(@NonNull Context context, DialogInterface.OnClickListener listener) {
        super(context, listener);

    }

    @Override
    protected void initDialog() {
        super.initDialog();
        closeBtn.setVisibility(View.INVISIBLE);
        updateDialogLayout.setBackgroundResource(R.drawable.force_update_dialog_bg);
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // lastClickTime starts at 0, so the first press only stores its time and shows the toast.
        // For example, a press at 10000 ms followed by one at 11500 ms gives 1500 < 2000, so the
        // app exits.
        if (currentTime - lastClickTime < 2_000) {
            AppHolder.getInstance().exitApp();
            return;
        }
        lastClickTime = currentTime;
        ToastUtils.makeToast(getContext(), R.string.notelist_double_click_exit_android,
            Toast.LENGTH_SHORT).show();
    }
}
