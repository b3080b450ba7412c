/*
 * Builds a two-button sync tip dialog with a "never remind" checkbox on top of CloudDialog.
 * initView inflates the layout and keeps references to the views; every setter afterwards uses
 * them, so initView must have run first. Button clicks are passed to the listener given at
 * construction as BUTTON_NEGATIVE or BUTTON_POSITIVE, and isCloseEnabled reports the checkbox
 * state. updateLayout reapplies dimension resources to the views after a configuration change.
 */
package com.calnefen.rydrawing.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SyncTipDialog extends CloudDialog implements View.OnClickListener {


    /**
     * Its checked state is what isCloseEnabled returns; setDimBehind sets it and setShowAnimation
     * shows or hides it.
     */
    private CheckBox neverRemindCheckBox;
    private Button negativeButton;
    private Button positiveButton;
    private View buttonLayout;
    private TextView messageView;
    /**
     * Spacer between the two buttons; only its width is set, in updateLayout.
     */
    private View centerAnchor;
    private TextView titleView;


    /**
     * The listener receives this dialog and the constant of the button that was pressed.
     */
    public SyncTipDialog(@NonNull final Context context, OnClickListener clickListener) {
        super(context, clickListener);
    }

    public SyncTipDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }


    @Override
    protected void initView(final Context context) {
        View view = getLayoutInflater().inflate(R.layout.note_dialog_sync_tip_layout, null);
        buttonLayout = view.findViewById(R.id.btn_layout);
        centerAnchor = view.findViewById(R.id.center_anchor);
        negativeButton = (Button) view.findViewById(R.id.negativeButton);
        negativeButton.setOnClickListener(this);
        positiveButton = (Button) view.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(this);
        // The positive button starts in the selected state, which state-based drawables can show.
        positiveButton.setSelected(true);
        titleView = (TextView) view.findViewById(R.id.title);
        messageView = (TextView) view.findViewById(R.id.message);
        neverRemindCheckBox = (CheckBox) view.findViewById(R.id.cb_never_remind);
        // Only unchecking is logged, as the "tap_no_notification" analytics event; checking sends
        // nothing.
        neverRemindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    MobclickAgent.onEvent(context, "tap_no_notification");
                }
            }
        });
        // When LanguageUtils.isSupportedLanguage is true, both button texts take
        // european_text_size, applied in pixels.
        if (LanguageUtils.isSupportedLanguage()) {
            float textSize = getContext().getResources().getDimension(R.dimen.european_text_size);
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        setContentView(view);
    }

    @Override
    public boolean isCloseEnabled(){
        return neverRemindCheckBox.isChecked();
    }

    @Override
    public void setRightText(String text) {
        positiveButton.setText(text);
    }

    @Override
    public void setTitleText(String text){
        titleView.setText(text);
    }

    /**
     * Clicks on other views are ignored, and with a null listener neither button does anything.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.negativeButton) {
            if (clickListener != null) {
                clickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
        } else if (v.getId() == R.id.positiveButton){
            if (clickListener != null) {
                clickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * In this dialog it sets the checkbox's checked state and does not change window dimming.
     */
    @Override
    public void setDimBehind(boolean dimBehind) {
        neverRemindCheckBox.setChecked(dimBehind);
    }

    @Override
    public void setRightText(int resId) {
        positiveButton.setText(resId);
    }

    @Override
    public void setLeftText(String text) {
        negativeButton.setText(text);
    }

    @Override
    public void setLeftText(int resId) {
        negativeButton.setText(resId);
    }

    @Override
    public void setTipsText(String text) {
        messageView.setText(text);
    }

    @Override
    public void setTipsText(int resId) {
        messageView.setText(resId);
    }

    /**
     * Here it controls the checkbox: true shows it, false hides it with GONE so it takes no space.
     */
    @Override
    public void setShowAnimation(boolean isShow) {
        neverRemindCheckBox.setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    /**
     * One map is reused for each view and cleared in between, so no parameter carries over to the
     * next view. Each entry maps a LayoutUtils parameter type to a dimension resource id.
     */
    @Override
    public void updateLayout(Configuration newConfig) {
        Map<Integer, Integer> layoutParams = new HashMap<>();
        Resources resources = getContext().getResources();
        layoutParams.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_cloud_tip_message_top_margin);
        LayoutUtils.updateLayoutParams(resources, messageView, layoutParams);
        //设置messageView的padding
        int horizontalPadding = resources.getDimensionPixelSize(R.dimen.note_cloud_tip_message_horizontal_padding);
        // Top and bottom padding are set to 0.
        messageView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        layoutParams.clear();
        //设置neverRemindCheckBox的params
        layoutParams.put(LayoutUtils.ParamType.LEFT_MARGIN, R.dimen.note_cloud_tip_checkbox_left_margin);
        layoutParams.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_cloud_tip_checkbox_top_margin);
        LayoutUtils.updateLayoutParams(resources, neverRemindCheckBox, layoutParams);
        //设置CheckBox的padding和textSize
        int leftPadding = resources.getDimensionPixelSize(R.dimen.note_cloud_tip_checkbox_left_padding);
        int textSize = resources.getDimensionPixelSize(R.dimen.note_cloud_tip_checkbox_text_size);
        // Only left padding is applied; the other sides are set to 0.
        neverRemindCheckBox.setPadding(leftPadding, 0, 0, 0);
        neverRemindCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        layoutParams.clear();
        //设置buttonLayout的params
        layoutParams.put(LayoutUtils.ParamType.HEIGHT, R.dimen.cloud_dialog_btn_height);
        layoutParams.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_cloud_tip_btn_top_margin);
        layoutParams.put(LayoutUtils.ParamType.BOTTOM_MARGIN, R.dimen.note_cloud_tip_btn_bottom_margin);
        LayoutUtils.updateLayoutParams(resources, buttonLayout, layoutParams);
        layoutParams.clear();
        //设置Button的宽
        layoutParams.put(LayoutUtils.ParamType.WIDTH, R.dimen.cloud_dialog_btn_width);
        // The same WIDTH entry is applied to both buttons before the map is cleared.
        LayoutUtils.updateLayoutParams(resources, negativeButton, layoutParams);
        LayoutUtils.updateLayoutParams(resources, positiveButton, layoutParams);
        //设置centerAnchor的params
        layoutParams.clear();
        layoutParams.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_cloud_tip_button_anchor_width);
        LayoutUtils.updateLayoutParams(resources, centerAnchor, layoutParams);
    }


}
