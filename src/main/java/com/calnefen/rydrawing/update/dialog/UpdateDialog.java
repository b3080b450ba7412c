/*
 * Full-screen update prompt that shows a version string and release notes, and reports taps to one
 * DialogInterface.OnClickListener as BUTTON_POSITIVE for the update button or BUTTON_NEGATIVE for
 * the close button. showDialog registers the dialog with ConfigBroadcaster and makes it
 * non-cancelable. The dismiss hook installed in initDialog unregisters it, so a dialog shown that
 * way stops getting configuration callbacks once dismissed. While registered, each configuration
 * change re-reads dimension resources and reapplies sizes, margins, paddings and text sizes to the
 * inflated views. A caller's dismiss listener is kept in a field and chained after the unregister
 * step instead of replacing it.
 */
package com.calnefen.rydrawing.update.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import app.config.ConfigBroadcaster;
import app.config.ConfigListener;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UpdateDialog extends Dialog implements View.OnClickListener, ConfigListener {
    private static final String TAG = "UpdateDialog";

    protected ImageView closeBtn;
    private TextView versionTv;
    private TextView updateInfoTv;
    private Button updateBtn;

    private DialogInterface.OnClickListener listener;
    private DialogInterface.OnDismissListener mDismissListener;
    private View layout;
    protected View updateDialogLayout;
    private View updateDialogInner;
    private View updateRect;
    private TextView versionLabel;
    private View scrollView;

    public UpdateDialog(@NonNull Context context, DialogInterface.OnClickListener listener) {
        this(context, R.style.UpdateDialog);
        this.listener = listener;
        initDialog();
    }



    protected void initDialog() {
        // Stretch the window over the whole screen so the visible card's size and place come only
        // from the layout dimensions, which onConfigurationChanged later rewrites.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent, so the root's layout_* attributes from XML are ignored;
        // setContentView below attaches it to the window.
        layout = inflater.inflate(R.layout.note_activity_update_dialog, null);
        updateDialogLayout = layout.findViewById(R.id.update_dialog_layout);
        updateDialogInner = layout.findViewById(R.id.update_dialog_inner);
        updateRect = layout.findViewById(R.id.update_rect);
        versionLabel = layout.findViewById(R.id.version_label);
        scrollView = layout.findViewById(R.id.scroll_update_info);
        versionTv = layout.findViewById(R.id.version_tv);
        updateInfoTv = layout.findViewById(R.id.update_info);
        updateBtn = layout.findViewById(R.id.update_btn);
        // Both buttons route to this class's onClick, which tells them apart by view id.
        updateBtn.setOnClickListener(this);
        closeBtn = layout.findViewById(R.id.update_close);
        closeBtn.setOnClickListener(this);

        setContentView(layout);

        // Must go through super, because this class overrides setOnDismissListener to only store
        // the caller's listener; the unregister step then always runs before that listener.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ConfigBroadcaster.unregister(UpdateDialog.this);
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(dialog);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The close path notifies the listener, then dismisses, then logs the analytics event.
        if (v.getId() == R.id.update_close) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            dismiss();
            MobclickAgent.onEvent(getContext(), "tap_version_update_close");
        } else if (v.getId() == R.id.update_btn) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            MobclickAgent.onEvent(getContext(), "tap_version_update_now");
        }
    }

        /**
         * ConfigListener callback. The config argument is not read; sizes come from
         * getContext().getResources(), which already reflect the new configuration, for example
         * orientation-specific dimens.
         */
        @Override
    public void onConfigurationChanged(Configuration config) {
        Resources resources = getContext().getResources();

        // One map is reused for every view and cleared between them. Without the clear before
        // updateRect, the WIDTH and RIGHT_MARGIN entries of updateDialogInner would also be
        // applied to updateRect.
        Map<Integer, Integer> resMap = new HashMap<>();

        // layout keys understood by LayoutUtils
        Integer widthKey = LayoutUtils.ParamType.WIDTH;
        Integer heightKey = LayoutUtils.ParamType.HEIGHT;
        Integer topKey = LayoutUtils.ParamType.TOP_MARGIN;

        resMap.put(widthKey, R.dimen.note_update_dialog_update_close_width);
        resMap.put(heightKey, R.dimen.note_update_dialog_update_close_height);
        LayoutUtils.updateLayoutParams(resources, closeBtn, resMap);

        resMap.clear();
        resMap.put(widthKey, R.dimen.note_update_dialog_layout_width);
        resMap.put(heightKey, R.dimen.note_update_dialog_layout_height);
        LayoutUtils.updateLayoutParams(resources, updateDialogLayout, resMap);

        resMap.clear();
        resMap.put(widthKey, R.dimen.note_update_dialog_layout_inner_width);
        resMap.put(topKey, R.dimen.note_update_dialog_layout_inner_top);
        resMap.put(LayoutUtils.ParamType.RIGHT_MARGIN, R.dimen.note_update_dialog_layout_inner_right);
        LayoutUtils.updateLayoutParams(resources, updateDialogInner, resMap);

        resMap.clear();
        resMap.put(heightKey, R.dimen.note_update_dialog_update_rect_height);
        resMap.put(topKey, R.dimen.note_update_dialog_update_rect_top);
        LayoutUtils.updateLayoutParams(resources, updateRect, resMap);

        resMap.clear();
        resMap.put(widthKey, R.dimen.note_update_dialog_version_label_width);
        resMap.put(heightKey, R.dimen.note_update_dialog_version_label_height);
        LayoutUtils.updateLayoutParams(resources, versionLabel, resMap);
        // getDimensionPixelSize returns whole pixels, so the text size is set in COMPLEX_UNIT_PX
        // to avoid a second sp or dp scaling.
        int size = resources.getDimensionPixelSize(R.dimen.note_update_dialog_version_label_text_size);
        versionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        resMap.clear();
        resMap.put(widthKey, R.dimen.note_update_dialog_version_tv_width);
        resMap.put(topKey, R.dimen.note_update_dialog_version_tv_top);
        LayoutUtils.updateLayoutParams(resources, versionTv, resMap);
        size = resources.getDimensionPixelSize(R.dimen.note_update_dialog_version_tv_text_size);
        versionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        resMap.clear();
        resMap.put(heightKey, R.dimen.note_update_dialog_scroll_view_height);
        resMap.put(topKey, R.dimen.note_update_dialog_scroll_view_top);
        LayoutUtils.updateLayoutParams(resources, scrollView, resMap);
        int paddingLeft = resources.getDimensionPixelSize(R.dimen.note_update_dialog_scroll_view_left);
        int paddingRight = resources.getDimensionPixelSize(R.dimen.note_update_dialog_scroll_view_right);
        // Only horizontal padding comes from resources; top and bottom padding are forced to 0.
        scrollView.setPadding(paddingLeft, 0, paddingRight, 0);

        // The release-notes text only gets a new text size; its bounds follow the scroll view
        // resized above.
        size = resources.getDimensionPixelSize(R.dimen.note_update_dialog_update_info_text_size);
        updateInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);

        resMap.clear();
        resMap.put(widthKey, R.dimen.note_update_dialog_update_btn_width);
        resMap.put(heightKey, R.dimen.note_update_dialog_update_btn_height);
        resMap.put(topKey, R.dimen.note_update_dialog_update_btn_top);
        LayoutUtils.updateLayoutParams(resources, updateBtn, resMap);
        size = resources.getDimensionPixelSize(R.dimen.note_update_dialog_update_btn_text_size);
        updateBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stores the listener instead of handing it to Dialog, so the internal listener set in
     * initDialog stays in place and calls this one.
     */
    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * 设置版本描述
     */
    public void setUpdateInfo(String info) {
        updateInfoTv.setText(info);
    }

    /**
     * 设置版本
     */
    public void setVersion(String versionName) {
        versionTv.setText(versionName);
    }

    /**
     * Registration happens before show so that configuration changes during display are received.
     * Non-cancelable means neither the back key nor an outside tap dismisses it through Dialog's
     * default handling.
     */
    public void showDialog(){
        ConfigBroadcaster.register(this);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }

    /**
     * When this constructor is used directly, listener stays null, so the close button only
     * dismisses and logs, and the update button only logs.
     */
    public UpdateDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initDialog();
    }
}
