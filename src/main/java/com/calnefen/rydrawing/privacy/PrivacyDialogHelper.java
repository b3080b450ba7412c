/*
 * Shows a non-cancelable privacy consent dialog whose confirm button is enabled only while a check
 * mark is ticked. Confirming records consent in PrivacyPolicyChecker, calls the application's
 * initProcess with the current process name, dismisses and calls onConfirm; declining dismisses
 * and calls onCancel. The policy name in the text is a clickable span that opens a second dialog,
 * and confirming that one starts the in-app browser on the policy URL. PrivacyLinkMovementMethod
 * passes taps on plain text in that line to its parent. Callers go through the static show,
 * because the constructor is private.
 */
package com.calnefen.rydrawing.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.RyApplicationLike;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.ProcessUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.util.UrlUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;

public class PrivacyDialogHelper extends Dialog {

    /**
     * Builds the whole dialog in the constructor; listener may be null, in which case the buttons
     * only dismiss.
     */
    private PrivacyDialogHelper(@NonNull Activity activity, PrivacyDialogListener listener) {
        super(activity, R.style.Dialog);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.app_permission_confirm_layout, null, false);
        TextView messageTextView = (TextView) rootView.findViewById(R.id.message);
        // Lets the message scroll within its TextView when the text is longer than the view.
        messageTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        Button positiveButton = (Button) rootView.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored before initProcess runs and before the listener hears of it.
                PrivacyPolicyChecker.getInstance().setPermissionConfirmed();
                ((RyApplicationLike) AppHolder.getApp()).initProcess(ProcessUtils.getProcessName(activity));
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        Button negativeButton = (Button) rootView.findViewById(R.id.negativeButton);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // For these locales the negative button's text size comes from a dimension and is applied
        // as raw pixels.
        if (LocaleUtils.isJapanese() || LocaleUtils.isSupportedLanguage()) {
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimen(activity, R.dimen.login_third_part_european_title_text_size));
        }

        final ImageView checkImage = (ImageView) rootView.findViewById(R.id.iv_check);
        View checkLayout = rootView.findViewById(R.id.privacy_layout);
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on the row flips the check mark and sets the confirm button's enabled
                // state to match.
                checkImage.setSelected(!checkImage.isSelected());
                positiveButton.setEnabled(checkImage.isSelected());
            }
        });
        // Initial state comes from the check mark as inflated, so confirm starts disabled unless
        // the layout preselects it.
        positiveButton.setEnabled(checkImage.isSelected());

        setContentView(rootView);
        // Back presses and outside touches cannot close the dialog; only the two buttons dismiss
        // it.
        setCancelable(false);

        TextView useNetworkToViewPrivateTextView = (TextView) rootView.findViewById(R.id.tv_privacy_info);
        useNetworkToViewPrivateTextView.setText(buildPrivacyText(activity));
        // The custom movement method makes the span clickable and forwards other taps to the
        // parent.
        useNetworkToViewPrivateTextView.setMovementMethod(PrivacyLinkMovementMethod.getInstance());

        // Must run after setContentView: the view was inflated without a parent and gets
        // LayoutParams, cast here to FrameLayout's, only once the dialog holds it. The width is
        // changed in place before the dialog is shown, so the first layout uses it.
        int viewWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.x774);
        FrameLayout.LayoutParams rootLayoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        rootLayoutParams.width = viewWidth;
    }

    /**
     * Asks once more before going to the network: cancel only closes this dialog, and confirm
     * opens the policy page and then closes it.
     */
    private void showPrivacyDialog(final Activity activity) {
        Dialog dialog = new CustomDialog.NormalDialogBuilder(activity)
                .setMessage(R.string.flexpai_use_network_to_view_private_policy)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.flexpai_use_network_to_view_private_policy_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPrivacyPolicy(activity);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }


    /**
     * Each call builds and shows a new dialog.
     */
    public static void show(Activity activity, PrivacyDialogListener listener) {
        PrivacyDialogHelper privacyDialog = new PrivacyDialogHelper(activity, listener);
        privacyDialog.show();
    }

    private void openPrivacyPolicy(@NonNull Activity activity) {
        // The URL depends on AppConfig.isCrashReportEnabled(); the localized policy title is sent
        // along as an extra.
        String targetUrl = UrlUtils.privacyUrl(AppConfig.isCrashReportEnabled());
        String title = activity.getResources().getString(R.string.app_settings_privacy_policy);

        Intent intent = new Intent();
        // The browser activity is named explicitly by package and class and receives url and title
        // extras; the intent carries FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.calnefen.rydrawing", "com.calnefen.rydrawing.web.BrowserActivity");
        intent.putExtra("url", targetUrl);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    public interface PrivacyDialogListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Joins prefix, a space and the policy name, then makes everything from the end of the prefix
     * clickable. With a 10-char prefix and a 14-char name the text is 25 chars and the span covers
     * 10 to 25, including the space.
     */
    private CharSequence buildPrivacyText(Activity activity) {
        String clickAgreementString = activity.getString(R.string.flexpai_view_private_policy_prefix);
        String agreement = activity.getString(R.string.app_settings_privacy_policy);

        StringBuilder builder = new StringBuilder(64);
        builder.append(clickAgreementString).append(" ").append(agreement);

        String text = builder.toString();
        int start = clickAgreementString.length();
        int end = text.length();

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        ClickableSpan onePageSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                showPrivacyDialog(activity);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // A fixed opaque link color with no underline, applied over the default link
                // style.
                ds.setColor(0xff007aff);
                ds.setUnderlineText(false);
            }
        };
        spannableStringBuilder.setSpan(onePageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * 未被链接处理的点击交给父布局
     */
    private static class PrivacyLinkMovementMethod extends LinkMovementMethod{
        /**
         * One instance shared by all callers, created lazily on the first getInstance call.
         */
        private static PrivacyLinkMovementMethod instance;
        public static PrivacyLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new PrivacyLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            boolean ret;
            // LinkMovementMethod returns true when it handled the touch, for example a tap on the
            // clickable span.
            ret = super.onTouchEvent(widget, buffer, event);

            // An unhandled finger-up becomes a click on the parent ViewGroup, so the parent's
            // click listener runs for taps on plain text; a parent that is not a ViewGroup gets
            // nothing.
            if (!ret && event.getAction() == MotionEvent.ACTION_UP) {
                ViewParent parent = widget.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup)parent).performClick();
                }
            }
            return ret;
        }
    }
}
