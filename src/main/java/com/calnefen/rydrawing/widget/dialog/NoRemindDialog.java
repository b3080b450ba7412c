/*
 * Builds a confirmation dialog with an optional no-remind row whose check image toggles on each
 * tap. NoRemindBuilder stores texts, listeners and flags. Its create() inflates
 * note_dialog_hasnoremind_layout, fills in the title, message and buttons much like the general
 * builder, wires up the row, and returns a NoRemindDialog with the content set. The button
 * handlers forward the dialog and a button constant to the caller's listener and do not dismiss
 * it.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;

/**
 * Adds nothing to CustomDialog; it is the type that NoRemindBuilder.create() returns.
 */
public class NoRemindDialog extends CustomDialog {
    public NoRemindDialog(Context context) {
        super(context);
    }

    public NoRemindDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class NoRemindBuilder {
        private Context context;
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
         * Called on every tap of the no-remind row. Only when this is set does the row get a click
         * handler, and with it the check toggling.
         */
        private OnClickListener noRemindListener;
        /**
         * -1 means unset; only the String message receives this gravity.
         */
        private int gravity = -1;
        /**
         * True by default. False hides the row with INVISIBLE, so its space stays in the layout.
         */
        private boolean noRemindVisible = true;
        private View customView;
        /**
         * checkBox and checked live on the builder, not the dialog. Each create() rebinds checkBox
         * to the new layout, while checked keeps its last value.
         */
        private ImageView checkBox;
        private boolean checked;
        private LinearLayout noRemindLayout;

        public NoRemindBuilder(Context context) {
            this.context = context;
        }

        public NoRemindBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public NoRemindBuilder setTitle(int titleId) {
            this.title = (String) context.getText(titleId);
            return this;
        }

        public NoRemindBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public NoRemindBuilder setMessageGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public NoRemindBuilder setPositiveButton(int textId, OnClickListener listener) {
            this.positiveText = (String) context.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        public NoRemindBuilder setMessage(CharSequence message) {
            this.messageText = message;
            return this;
        }

        public NoRemindBuilder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public NoRemindBuilder setMessage(int messageId) {
            this.message = (String) context.getText(messageId);
            return this;
        }

        public NoRemindBuilder setNegativeButton(int textId, OnClickListener listener) {
            this.negativeText = (String) context.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        public NoRemindBuilder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        public NoRemindBuilder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public NoRemindBuilder setSingleButton(int textId, OnClickListener listener) {
            this.singleText = context.getString(textId);
            this.singleListener = listener;
            return this;
        }

        public NoRemindBuilder setNoRemindListener(OnClickListener listener) {
            this.noRemindListener = listener;
            return this;
        }

        public NoRemindBuilder setNoRemindVisible(boolean visible) {
            this.noRemindVisible = visible;
            return this;
        }

        /**
         * Always uses R.style.Dialog, since this builder has no theme setter.
         */
        public NoRemindDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            final NoRemindDialog dialog = new NoRemindDialog(context, R.style.Dialog);
            View contentView = inflater.inflate(R.layout.note_dialog_hasnoremind_layout, null,
                    false);
            checkBox = contentView.findViewById(R.id.iv_isnoremind);

            // A null or an empty title leaves the title view as the layout defines it.
            if (title != null && !title.isEmpty()) {
                ((TextView) contentView.findViewById(R.id.title)).setText(title);
                contentView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
            noRemindLayout = contentView.findViewById(R.id.ll_no_remind);
            if (noRemindListener != null) {
                noRemindLayout.setOnClickListener
                        (new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener runs first and receives BUTTON_POSITIVE, the same
                                // constant as the positive button. The image is then chosen from
                                // the old value of checked. Starting unchecked, the first tap
                                // shows dialog_check_out_select and sets checked to true; the
                                // second tap shows dialog_check_out_frame and sets it back to
                                // false.
                                noRemindListener.onClick(dialog, BUTTON_POSITIVE);
                                checkBox.setImageResource(checked ? R.drawable
                                        .dialog_check_out_frame : R.drawable.dialog_check_out_select);
                                checked = !checked;
                            }
                        });
            }
            if (noRemindVisible) {
                noRemindLayout.setVisibility(View.VISIBLE);
            } else {
                noRemindLayout.setVisibility(View.INVISIBLE);
            }
            // Missing text hides the button with GONE. Text without a listener shows the button
            // but attaches no handler from here.
            if (positiveText != null) {
                ((Button) contentView.findViewById(R.id.positiveButton)).setText(positiveText);
                if (positiveListener != null) {
                    ((Button) contentView.findViewById(R.id.positiveButton)).setOnClickListener
                            (new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog, BUTTON_POSITIVE);
                                }
                            });
                }

            } else {
                // GONE, so the hidden positive button takes no room in the row.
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

            } else {
                contentView.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            // A set single text swaps btn_layout for single_btn_layout, hiding the positive and
            // negative buttons configured above.
            if (singleText != null) {
                contentView.findViewById(R.id.single_btn_layout).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.btn_layout).setVisibility(View.GONE);
                ((Button) contentView.findViewById(R.id.confirmButton)).setText(singleText);
                if (singleListener != null) {
                    contentView.findViewById(R.id.confirmButton).setOnClickListener(new
                            View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The single button also reports BUTTON_POSITIVE.
                            singleListener.onClick(dialog, BUTTON_POSITIVE);
                        }
                    });
                }
            }

            if (message != null) {
                ((TextView) contentView.findViewById(R.id.message)).setText(message);
                // -1 skips the call and keeps the layout's gravity.
                if (gravity != -1) {
                    ((TextView) contentView.findViewById(R.id.message)).setGravity(gravity);
                }
            }

            // Applied after the String message, so it wins when both are set. Gravity from
            // setMessageGravity is not applied to it.
            if (messageText != null) {
                ((TextView) contentView.findViewById(R.id.message)).setText(messageText);

            }
            // Attached only after every view in the layout has been configured.
            dialog.setContentView(contentView);
            return dialog;
        }
    }

}
