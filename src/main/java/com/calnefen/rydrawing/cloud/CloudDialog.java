/*
 * Full-screen dialog with a title, a tips line, two buttons and a close icon, all taken from the
 * note_cloud_dialog layout. initView inflates that layout once, caches the views in fields and
 * installs it as the content view, so every setter and updateLayout rely on it having run. Button
 * taps are routed through onClick to one DialogInterface.OnClickListener: left as BUTTON_NEGATIVE,
 * right as BUTTON_POSITIVE. The close icon dismisses the dialog without telling the listener.
 * updateLayout re-reads size and margin dimensions and applies them to the cached views.
 */
package com.calnefen.rydrawing.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.LayoutUtils;

import java.util.HashMap;
import java.util.Map;

public class CloudDialog extends Dialog implements View.OnClickListener {
    private Button leftButton;
    private Button rightButton;
    private TextView titleView;
    private TextView tipsView;
    /**
     * May be null, in which case button taps do nothing and the dialog stays open.
     */
    protected DialogInterface.OnClickListener clickListener;
    /**
     * Caller-owned value kept only for setTag and getTag; nothing in this class reads it.
     */
    protected Object tag;
    /**
     * dialogView is the inner card found inside contentView, the inflated root; both are sized
     * again by updateLayout.
     */
    private View dialogView;
    private View contentView;
    private ImageView closeButton;

    public CloudDialog(@NonNull Context context, DialogInterface.OnClickListener clickListener) {
        this(context, R.style.UpdateDialog);
        this.clickListener = clickListener;
        initView(context);
    }

    /**
     * Stretches the window to MATCH_PARENT in both directions so the inflated root covers the
     * screen. Each findViewById result is used without a null check, so every id looked up here
     * must exist in the layout.
     */
    protected void initView(Context context) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        LayoutInflater inflater = getLayoutInflater();
        contentView = inflater.inflate(R.layout.note_cloud_dialog, null);
        dialogView = contentView.findViewById(R.id.cloud_dialog);

        leftButton = contentView.findViewById(R.id.cloud_btn_left);
        leftButton.setOnClickListener(this);
        rightButton = contentView.findViewById(R.id.cloud_btn_right);
        rightButton.setOnClickListener(this);
        // The right button starts selected and the left one does not.
        rightButton.setSelected(true);

        closeButton = contentView.findViewById(R.id.cloud_close);
        closeButton.setOnClickListener(this);

        titleView = contentView.findViewById(R.id.cloud_dialog_title);
        tipsView = contentView.findViewById(R.id.cloud_dialog_tips);

        // 要处理爆字
        if (LanguageUtils.isSupportedLanguage()) {
            float textSize = getContext().getResources().getDimension(R.dimen.european_text_size);
            leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // Set last, after all views are wired, with the root inflated above.
        setContentView(contentView);
    }

    public void setLeftText(String text) {
        leftButton.setText(text);
    }

    public void setRightText(String text) {
        rightButton.setText(text);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cloud_btn_left) {
            if (clickListener != null) {
                clickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
        } else if (v.getId() == R.id.cloud_btn_right) {
            if (clickListener != null) {
                clickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        } else if (v.getId() == R.id.cloud_close) {
            dismiss();
        }
    }

    /**
     * Writes to the layout's own title view rather than the window title; only this int overload
     * is redirected.
     */
    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setLeftText(int resId) {
        leftButton.setText(resId);
    }

    public void setRightText(int resId) {
        rightButton.setText(resId);
    }

    /**
     * Empty body: the flag is accepted and has no effect.
     */
    public void setShowAnimation(boolean showAnimation) {
    }

    /**
     * With both flags off, outside touches and the back key no longer dismiss, leaving the
     * buttons' listener and the close icon as the ways out.
     */
    public void showNonCancelable() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }

    /**
     * Empty body: the flag is accepted and has no effect.
     */
    public void setDimBehind(boolean dimBehind) {
    }

    /**
     * Builds the view itself, so clickListener is null after this constructor unless another
     * constructor or a subclass sets it.
     */
    public CloudDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    public void setTipsText(String tipsText){
        tipsView.setText(tipsText);
    }

    public void setTipsText(int resId){
        tipsView.setText(resId);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Returns false whatever the state of the close icon, which stays clickable.
     */
    public boolean isCloseEnabled(){
        return false;
    }

    /**
     * newConfig is not read; dimensions come from the current Resources, so values for the new
     * configuration are picked up when the resources already reflect it.
     */
    public void updateLayout(Configuration newConfig){

        Resources resources = getContext().getResources();

        // keys: 4 width, 5 height, 1 top margin, 3 bottom margin, 0 and 2 horizontal margins
        Map<Integer,Integer> layoutParams = new HashMap<>();
        layoutParams.put(LayoutUtils.ParamType.WIDTH,R.dimen.dialog_close_edge);
        layoutParams.put(LayoutUtils.ParamType.HEIGHT,R.dimen.dialog_close_edge);
        layoutParams.put(LayoutUtils.ParamType.TOP_MARGIN,R.dimen.dialog_close_margin_top);
        LayoutUtils.updateLayoutParams(resources,closeButton,layoutParams);


        // The map is reused, so it is cleared before each view; without this, the close icon's
        // WIDTH and HEIGHT entries would also be applied to the title and tips views.
        layoutParams.clear();
        layoutParams.put(LayoutUtils.ParamType.WIDTH,R.dimen.dialog_width);
        layoutParams.put(LayoutUtils.ParamType.HEIGHT,R.dimen.dialog_height);
        layoutParams.put(LayoutUtils.ParamType.TOP_MARGIN,R.dimen.dialog_margin_top);
        LayoutUtils.updateLayoutParams(resources,dialogView,layoutParams);

        layoutParams.clear();
        layoutParams.put(LayoutUtils.ParamType.TOP_MARGIN,R.dimen.cloud_dialog_title_margin_top);
        LayoutUtils.updateLayoutParams(resources,titleView,layoutParams);

        layoutParams.clear();
        layoutParams.put(LayoutUtils.ParamType.TOP_MARGIN,R.dimen.cloud_dialog_tips_margin_top);
        LayoutUtils.updateLayoutParams(resources,tipsView,layoutParams);


        layoutParams.clear();
        layoutParams.put(LayoutUtils.ParamType.WIDTH,R.dimen.cloud_dialog_btn_width);
        layoutParams.put(LayoutUtils.ParamType.HEIGHT,R.dimen.cloud_dialog_btn_height);
        // Mirror settings: the left button takes the horizontal margin on its left side and the
        // right button takes it on its right side, with the same width, height and bottom margin.
        layoutParams.put(LayoutUtils.ParamType.LEFT_MARGIN,R.dimen.cloud_dialog_btn_margin_horizontal);
        layoutParams.put(LayoutUtils.ParamType.BOTTOM_MARGIN,R.dimen.cloud_dialog_btn_margin_bottom);
        LayoutUtils.updateLayoutParams(resources,leftButton,layoutParams);

        layoutParams.clear();
        layoutParams.put(LayoutUtils.ParamType.WIDTH,R.dimen.cloud_dialog_btn_width);
        layoutParams.put(LayoutUtils.ParamType.HEIGHT,R.dimen.cloud_dialog_btn_height);
        layoutParams.put(LayoutUtils.ParamType.RIGHT_MARGIN,R.dimen.cloud_dialog_btn_margin_horizontal);
        layoutParams.put(LayoutUtils.ParamType.BOTTOM_MARGIN,R.dimen.cloud_dialog_btn_margin_bottom);
        LayoutUtils.updateLayoutParams(resources,rightButton,layoutParams);
    }

}
