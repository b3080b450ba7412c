/*
 * Builds a non-cancelable, full-width tip dialog whose shared layout holds a container with id
 * contentWrap. CustomViewBuilder fills that container with an inflated layout, while TipBuilder
 * fills it with an optional status icon and a message line. Both builders create the dialog, set
 * the shared content layout and only then look up the container, so the lookup depends on
 * setContentView running first. TipBuilder also hands its message TextView to the dialog, which
 * lets setMessage change the text after creation. Dialogs from CustomViewBuilder never get that
 * view, so setMessage does nothing on them.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import com.calnefen.base.R;
import com.calnefen.rydrawing.util.ConvertUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 提示框，包含加载中、成功、失败几个常用提示类型。
 * 使用时请配合{@link TipBuilder}或{@link CustomViewBuilder}。
 */
public class TipDialog extends Dialog {
    /**
     * Null unless TipBuilder added a message line; setMessage checks for that before writing.
     */
    private TextView messageView;

    public TipDialog(Context context) {
        this(context, R.style.QMUI_TipDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs when the dialog is first created, so the window width set by the theme is
        // overridden with MATCH_PARENT.
        setFullWidth();
    }

    public TipDialog(Context context, int themeResId) {
        super(context,themeResId);
        // Neither touching outside nor pressing back dismisses the tip, so the caller must dismiss
        // it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void setFullWidth() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    private void setMessageView(TextView messageView) {
        this.messageView = messageView;
    }

    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * 提供自定义的view作为Dialog的内容。
     */
    public static class CustomViewBuilder {
        private Context context;
        private int layoutRes;

        public CustomViewBuilder(Context context) {
            this.context = context;
        }

        /**
         * Must be called before create, which inflates this id into the container.
         */
        public CustomViewBuilder setLayoutRes(@LayoutRes int resId) {
            layoutRes = resId;
            return this;
        }

        public TipDialog create() {
            TipDialog dialog = new TipDialog(context);
            dialog.setContentView(R.layout.qmui_tip_dialog_layout);
            ViewGroup contentView = (ViewGroup) dialog.findViewById(R.id.contentWrap);
            // Attaching with true adds the inflated layout as a child of contentWrap, using that
            // container's layout params.
            LayoutInflater.from(context).inflate(layoutRes, contentView, true);
            return dialog;
        }
    }

    /**
     * 构造包含常用信息的提示框，包括提示语、不同状态的icon。
     */
    public static class TipBuilder {
        @Retention(RetentionPolicy.SOURCE)
        public @interface TipType {

        }

        /**
         * Type values read by create: SUCCESS, ERROR and INFO each add a matching icon, while NONE
         * and LOADING add none.
         */
        public static final int TYPE_NONE = 0;
        @Deprecated
        public static final int TYPE_LOADING = 1;
        public static final int TYPE_SUCCESS = 2;
        public static final int TYPE_ERROR = 3;
        public static final int TYPE_INFO = 4;

        @TipType
        private int type = TYPE_NONE;
        private CharSequence message;
        private Context context;

        public TipBuilder(Context context) {
            this.context = context;
        }

        public TipBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public TipBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public TipDialog create() {
            TipDialog dialog = new TipDialog(context);
            dialog.setContentView(R.layout.qmui_tip_dialog_layout);
            ViewGroup contentView = (ViewGroup) dialog.findViewById(R.id.contentWrap);
            // LOADING skips the icon switch, and any unlisted value falls to default, so both give
            // a tip with no icon.
            if (type != TYPE_LOADING) {
                switch (type) {
                    case TYPE_SUCCESS:
                    case TYPE_ERROR:
                    case TYPE_INFO:
                        ImageView imageView = new ImageView(context);
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        imageView.setLayoutParams(iconParams);
                        // INFO is the remaining case in the else branch, since only the three
                        // listed types reach it.
                        if (type == TYPE_SUCCESS) {
                            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.qmui_icon_notify_done));
                        } else if (type == TYPE_ERROR) {
                            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.qmui_icon_notify_error));
                        } else {
                            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.qmui_icon_notify_info));
                        }

                        contentView.addView(imageView);
                        break;

                    default:
                        break;
                }
            }

            // A null or empty message adds no text view, so messageView stays null.
            if (message != null && message.length() > 0) {
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Any type other than NONE gets 12dp above the text to separate it from an icon;
                // LOADING also gets this margin although it adds no icon.
                if (type != TYPE_NONE) {
                    textParams.topMargin = ConvertUtils.dipToPx(context, 12);
                }
                textView.setLayoutParams(textParams);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setGravity(Gravity.CENTER);
                // Long messages wrap to at most two centered lines and end with an ellipsis.
                textView.setMaxLines(2);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setText(message);
                // Registering the view lets TipDialog.setMessage replace this text later.
                dialog.setMessageView(textView);
                contentView.addView(textView);
            }
            return dialog;
        }
    }

}
