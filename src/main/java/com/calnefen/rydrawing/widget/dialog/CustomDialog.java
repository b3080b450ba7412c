/*
 * Builds the app's plain dialogs on top of Android's Dialog. NormalDialogBuilder collects texts,
 * listeners, resource ids and sizes through chained setters. Its create() then inflates a layout,
 * fills or hides each part, and returns a CustomDialog whose content view is already set.
 * ProgressDialog2 and SplitNoticeDialog instead inflate their own layouts in their constructors.
 * The button handlers built here pass the caller's listener the dialog and a button constant but
 * never dismiss it; the one exception is SplitNoticeDialog's confirm button, which only dismisses.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.calnefen.base.R;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.widget.ryview.RyTextView;

/**
 * Adds no behaviour to Dialog; it is the type that NormalDialogBuilder.create() returns and that
 * NoRemindDialog extends.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    /**
     * A progress dialog whose message and bar come from the msg_tv and progress_view ids of the
     * inflated layout. Only the constructors taking a context alone, or a context and a boolean,
     * inflate that layout and set the two fields. setMessage and updateProgress therefore depend
     * on one of those two constructors having been used.
     */
    public static class ProgressDialog2 extends Dialog {
        private TextView messageView;
        private ProgressBar progressBar;

        public ProgressDialog2(@NonNull Context context) {
            // Applies the shared Dialog style through the theme constructor before inflating.
            // Inflating with a null parent and attachToRoot false returns the layout root itself,
            // which setContentView then installs.
            this(context, R.style.Dialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.custom_progress_dialog_layout, null,
                    false);
            messageView = contentView.findViewById(R.id.msg_tv);
            progressBar = contentView.findViewById(R.id.progress_view);
            setContentView(contentView);
        }

        public ProgressDialog2(@NonNull Context context, boolean circle) {
            this(context, R.style.Dialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);

            // True picks the circular progress layout and false picks the same layout as the
            // one-argument constructor. Both layouts must contain msg_tv and progress_view.
            View contentView = inflater.inflate(circle ? R.layout
                    .custom_circle_progress_dialog_layout : R.layout
                    .custom_progress_dialog_layout, null, false);
            messageView = contentView.findViewById(R.id.msg_tv);
            progressBar = contentView.findViewById(R.id.progress_view);
            setContentView(contentView);
        }

        public ProgressDialog2(@NonNull Context context, @StyleRes int themeResId) {
            super(context, themeResId);
        }

        protected ProgressDialog2(@NonNull Context context, boolean cancelable, @Nullable DialogInterface
                .OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public void setMessage(String msg) {
            messageView.setText(msg);
        }

        /**
         * ProgressBar clamps progress to its current max, so max is set first. With an old max of
         * 100, updateProgress(150, 200) keeps 150, whereas the opposite order would clamp it to
         * 100 before the max grows.
         */
        public void updateProgress(int progress, int max) {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }

    /**
     * A fixed notice dialog with no setters; its only control is confirmButton, which dismisses
     * it.
     */
    public static class SplitNoticeDialog extends Dialog {

        public SplitNoticeDialog(@NonNull Context context) {
            this(context, R.style.Dialog);
        }

        /**
         * Private, so callers always get the Dialog style through the one-argument constructor.
         */
        private SplitNoticeDialog(@NonNull Context context, @StyleRes int themeResId) {
            super(context, themeResId);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.dialog_split_notice_layout, null, false);
            // Confirm only dismisses and reports to no listener. The title and message sizes set
            // below come from dimension resources converted to whole pixels. The message size is
            // passed as COMPLEX_UNIT_PX so it is not scaled a second time.
            contentView.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            ((RyTextView)contentView.findViewById(R.id.title)).setResponsiveTextSize(context.getResources().getDimensionPixelSize(R.dimen.x54),
                    context.getResources().getDimensionPixelSize(R.dimen.x46));
            ((RyTextView)contentView.findViewById(R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.x32));
            setContentView(contentView);
        }
    }

    /**
     * Holds every option until create(). A zero or null field means unset and leaves the layout's
     * own value. The exception is gravity, which uses -1 because 0 is a valid gravity value. Theme
     * and layoutRes take resource ids, and 0 selects the Dialog style and dialog_normal_layout.
     */
    public static class NormalDialogBuilder {
        private Context context;
        private int theme;
        private int layoutRes;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private String singleText;
        private CharSequence messageText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private OnClickListener singleListener;
        /**
         * Drawable resource ids for the two buttons' backgrounds; 0 keeps the layout's
         * backgrounds.
         */
        private int positiveBackground;
        private int negativeBackground;
        /**
         * A pixel size for both the positive and negative buttons. create() applies it after the
         * long-label rule, so it overrides the 14 set there.
         */
        private float buttonTextSize;
        /**
         * A dimension resource id, not a size; create() resolves it to whole pixels.
         */
        private int messageTextSize;
        /**
         * A color resource id that create() resolves with getColor; 0 means unset.
         */
        private int messageColor;
        private int gravity = -1;

        public NormalDialogBuilder(Context context) {
            this.context = context;
        }

        public NormalDialogBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public NormalDialogBuilder setMessageTextSize(int textSize) {
            this.messageTextSize = textSize;
            return this;
        }


        public NormalDialogBuilder setNegativeBackground(int backgroundResID) {
            this.negativeBackground = backgroundResID;
            return this;
        }

        public NormalDialogBuilder setPositiveBackground(int backgroundResID) {
            this.positiveBackground = backgroundResID;
            return this;
        }

        public NormalDialogBuilder setMessageGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public NormalDialogBuilder setTitle(int titleId) {
            this.title = (String) context.getText(titleId);
            return this;
        }

        public NormalDialogBuilder setLayout(int layoutResId) {
            this.layoutRes = layoutResId;
            return this;
        }

        public NormalDialogBuilder setMessage(int messageId) {
            this.message = (String) context.getText(messageId);
            return this;
        }

        public NormalDialogBuilder setMessageColor(int color) {
            this.messageColor = color;
            return this;
        }

        public NormalDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public NormalDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public NormalDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
            this.positiveText = (String) context.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        /**
         * Kept apart from the String message. If both are set, this one is shown because create()
         * applies it last. Gravity from setMessageGravity is only applied with the String message.
         */
        public NormalDialogBuilder setMessage(CharSequence message) {
            this.messageText = message;
            return this;
        }

        public NormalDialogBuilder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public NormalDialogBuilder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public NormalDialogBuilder setNegativeButton(int textId, OnClickListener listener) {
            this.negativeText = (String) context.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        /**
         * Uses getString, unlike the other id-based setters. A non-null singleText makes create()
         * swap the two-button row for the single confirm button, whatever positive or negative
         * texts are set.
         */
        public NormalDialogBuilder setSingleButton(int textId, OnClickListener listener) {
            this.singleText = context.getString(textId);
            this.singleListener = listener;
            return this;
        }

        public NormalDialogBuilder setButtonTextSize(float textSize) {
            this.buttonTextSize = textSize;
            return this;
        }

        /**
         * Each call builds a new CustomDialog and a fresh view tree from the stored fields and
         * leaves the builder unchanged, so it can be called again. The chosen layout must contain
         * each id that the set options look up: title, message, the three buttons and the two
         * button rows.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            final CustomDialog dialog = new CustomDialog(context, theme != 0 ? theme : R.style
                    .Dialog);
            View contentView = inflater.inflate(layoutRes != 0 ? layoutRes :
                    R.layout.dialog_normal_layout, null, false);
            // The title view is filled and made visible only when a title was set; otherwise the
            // layout's own visibility stands.
            if (title != null) {
                ((TextView) contentView.findViewById(R.id.title)).setText(title);
                contentView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
            if (positiveText != null) {
                ((Button) contentView.findViewById(R.id.positiveButton)).setText(positiveText);
                // A label longer than 8 characters drops the positive text to 14 sp, since
                // setTextSize(float) uses sp. For example, a 10-character label gets 14 sp. A
                // nonzero buttonTextSize is applied later and replaces this size. The negative
                // button has no such rule.
                if (positiveText.length() > 8) {
                    ((Button) contentView.findViewById(R.id.positiveButton)).setTextSize(14);
                }
                // Without a listener, no click handler is attached here. With one, the click is
                // forwarded with BUTTON_POSITIVE, and the dialog stays open unless the listener
                // dismisses it.
                if (positiveListener != null) {
                    ((Button) contentView.findViewById(R.id.positiveButton)).setOnClickListener
                            (new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog, BUTTON_POSITIVE);
                                }
                            });
                }
                if (positiveBackground != 0) {
                    ((Button) contentView.findViewById(R.id.positiveButton)).setBackgroundResource
                            (positiveBackground);
                }
            } else {
                // GONE, so the missing button takes no room in the layout.
                contentView.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            if (negativeText != null) {
                ((Button) contentView.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    ((Button) contentView.findViewById(R.id.negativeButton)).setOnClickListener
                            (new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog, BUTTON_NEGATIVE);
                                }
                            });
                }
                if (negativeBackground != 0) {
                    ((Button) contentView.findViewById(R.id.negativeButton)).setBackgroundResource
                            (negativeBackground);
                }
            } else {
                contentView.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }
            // Applied in pixels to both buttons, even when one of them is hidden.
            if (buttonTextSize != 0) {
                ((Button) contentView.findViewById(R.id.negativeButton)).setTextSize(TypedValue
                        .COMPLEX_UNIT_PX,
                        buttonTextSize);
                ((Button) contentView.findViewById(R.id.positiveButton)).setTextSize(TypedValue
                        .COMPLEX_UNIT_PX,
                        buttonTextSize);
            }

            // The single-button row replaces the whole two-button row. The positive and negative
            // settings above still run, but their buttons are no longer visible.
            if (singleText != null) {
                contentView.findViewById(R.id.single_btn_layout).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.btn_layout).setVisibility(View.GONE);
                ((Button) contentView.findViewById(R.id.confirmButton)).setText(singleText);
                // text too long in NB language
                if (LocaleUtils.getLanguage().endsWith("nb") && singleText.length() > 8) {
                    ((Button) contentView.findViewById(R.id.confirmButton)).setTextSize(14);
                }

                if (singleListener != null) {
                    contentView.findViewById(R.id.confirmButton).setOnClickListener(new
                            View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reports BUTTON_POSITIVE, the same constant the positive button uses.
                            singleListener.onClick(dialog, BUTTON_POSITIVE);
                        }
                    });
                }
            }
            // Gravity is applied only to the String message, and only when it is not -1.
            if (message != null) {
                ((TextView) contentView.findViewById(R.id.message)).setText(message);
                if (gravity != -1) {
                    ((TextView) contentView.findViewById(R.id.message)).setGravity(gravity);
                }
            }
            if (messageText != null) {
                ((TextView) contentView.findViewById(R.id.message)).setText(messageText);
            }
            // For example, setMessageTextSize(R.dimen.x32) makes the message that dimension in
            // whole pixels.
            if (messageTextSize != 0) {
                ((TextView) contentView.findViewById(R.id.message)).setTextSize(TypedValue
                        .COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize
                        (messageTextSize));
            }
            if (messageColor != 0) {
                ((TextView) contentView.findViewById(R.id.message)).setTextColor(context
                        .getResources().getColor(messageColor));
            }
            // The content view is attached last, after every view in it has been configured.
            dialog.setContentView(contentView);
            return dialog;
        }
    }

}
