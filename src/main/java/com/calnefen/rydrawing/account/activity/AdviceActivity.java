/*
 * Collects free-text feedback and sends it through AccountManager after checks for network,
 * emptiness and length. onCreate binds the views, then creates the account callback and the input
 * method manager. The callback is registered again on each start and removed on each stop. When
 * the window gains focus, FocusHandler shows the keyboard after a delay. After a submission the
 * same handler shows a success dialog for one second and then finishes the activity. The submit
 * button's text color brightens only while the trimmed text reaches the minimum length.
 */
package com.calnefen.rydrawing.account.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.LengthLimitFilter;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.ryview.RyEditText;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

@Route(path = "/login/advice")
public class AdviceActivity extends BaseActivity implements View.OnClickListener {
    ImageView backButton;
    TextView submitButton;
    RyEditText adviceEdit;

    private AdviceAccountCallback accountCallback;
    private InputMethodManager inputMethodManager;
    private TipDialog successDialog;
    private boolean inputFocused;
    /**
     * Alpha and RGB parts of the submit button's text color; alpha 120 dims it while the advice is
     * invalid, and 255 shows it at full strength.
     */
    private final int disabledAlpha = 120;
    private final int enabledAlpha = 255;
    private final int colorRed = 40;
    private final int colorGreen = 146;
    private final int colorBlue = 255;
    /**
     * Lengths are measured by LengthLimitFilter.calcLength; minLength applies to trimmed text, and
     * maxLength feeds both the input filter and the near-limit threshold of 997.
     */
    private final int minLength = 4;
    private final int maxLength = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_advice);
        // Views must be bound first, because registerCallback reads adviceEdit's context.
        initViews();
        registerCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog exists only if a submission happened, so it may still be null here.
        if (successDialog != null) {
            successDialog.dismiss();
        }
    }

    private void registerCallback() {
        accountCallback = new AdviceActivity.AdviceAccountCallback(this);
        CallbackRegistry.register(accountCallback);
        inputMethodManager = (InputMethodManager) adviceEdit.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first onStart follows the registration made in onCreate; removing it here before
        // registering keeps a single registration across stop and start cycles.
        CallbackRegistry.unregister(accountCallback);
        CallbackRegistry.register(accountCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is attached only between onStart and onStop.
        CallbackRegistry.unregister(accountCallback);
    }

    /**
     * Created when the activity is constructed; it is used both for the delayed keyboard and for
     * the delayed finish after submission.
     */
    private FocusHandler focusHandler = new FocusHandler(this);

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Each focus gain queues another message, and handleMessage ignores the message's what
            // value; the keyboard appears 500 ms later.
            focusHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    // Shows the soft keyboard for the advice input once the window has focus
    class FocusHandler extends Handler {
        /**
         * Held weakly, so handleMessage returns without touching the views once the reference has
         * been cleared.
         */
        WeakReference<AdviceActivity> activityRef;

        FocusHandler(AdviceActivity activity) {
            activityRef = new WeakReference<AdviceActivity>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The field is made focusable in both modes before the input method is asked to show
            // with no flags.
            adviceEdit.setFocusable(true);
            adviceEdit.setFocusableInTouchMode(true);
            inputMethodManager.showSoftInput(adviceEdit, 0);
            inputMethodManager.isActive();
        }
    }

    private void initViews() {
        submitButton = (TextView) findViewById(R.id.submit_btn);
        // Starts dimmed because the field is empty at creation.
        submitButton.setTextColor(Color.argb(disabledAlpha, colorRed, colorGreen, colorBlue));
        submitButton.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        adviceEdit = (RyEditText) findViewById(R.id.advice_edit);
        adviceEdit.requestFocus();
        // Caps input at maxLength as counted by LengthLimitFilter.
        adviceEdit.setFilters(new InputFilter[]{new LengthLimitFilter(maxLength)});
        adviceEdit.addTextChangedListener(new FeedbackTextWatcher());
    }

    class FeedbackTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-evaluated on every edit, so the color tracks validity; for example, three letters
            // plus spaces trim to three and stay dimmed.
            if (isValidAdvice()) {
                submitButton.setTextColor(Color.argb(enabledAlpha, colorRed, colorGreen, colorBlue));
            } else {
                submitButton.setTextColor(Color.argb(disabledAlpha, colorRed, colorGreen, colorBlue));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The toast repeats on every edit while the text is at or above 997 counted units.
            if (isNearLengthLimit()) {
                ToastUtils.makeToast(AdviceActivity.this, R.string.settings_feedback_more_content,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    // True when the text has come within three characters of the length limit
    private boolean isNearLengthLimit() {
        if (null == adviceEdit.getText().toString()) {
            return false;
        }
        // Uses untrimmed text, unlike isTooShort; with maxLength 1000 the threshold is 1000 - 3 =
        // 997.
        return LengthLimitFilter.calcLength(adviceEdit.getText().toString(), true) >= maxLength - 3;
    }

    private boolean isTooShort() {
        if (null == adviceEdit.getText().toString()) {
            return true;
        }
        // Trimming makes whitespace-only or padded short text count as too short.
        return LengthLimitFilter.calcLength(adviceEdit.getText().toString().trim(), true) < minLength;
    }

    private boolean isValidAdvice() {
        return LengthLimitFilter.calcLength(adviceEdit.getText().toString().trim(), true)
                >= minLength &&
                !TextUtils.isEmpty(adviceEdit.getText().toString()) ;
    }

    /**
     * Checks run in order: network, empty, too short, near limit; each failure shows a toast and
     * stops. Text that is accepted therefore counts between 4 and 996 units.
     */
    private void submitAdvice() {
        if(!NetworkUtils.isNetworkAvailable(this)){
            ToastUtils.makeToast(this,R.string.system_msg_no_network,
                    Toast.LENGTH_SHORT).show();
            return ;
        }
        if (TextUtils.isEmpty(adviceEdit.getText().toString())) {
            ToastUtils.makeToast(this, R.string.settings_feedback_less_content, Toast.LENGTH_SHORT).show();
            return ;
        }
        if (isTooShort()) {
            ToastUtils.makeToast(this, R.string.settings_feedback_less_content, Toast.LENGTH_SHORT).show();
            return ;
        }
        if (isNearLengthLimit()) {
            ToastUtils.makeToast(this, R.string.settings_feedback_more_content, Toast.LENGTH_SHORT).show();
            return ;
        }
        MobclickAgent.onEvent(this, "tap_feedback_done");
        // The success dialog follows at once, without waiting for a result; the callback's
        // onFeedbackResult has an empty body.
        AccountManager.getInstance().sendFeedback(adviceEdit.getText().toString());
        // Built on the first submission and reused after that.
        if (null == successDialog) {
            successDialog = new TipDialog.TipBuilder(this).setType(TipDialog.TipBuilder.TYPE_SUCCESS).setMessage(getString(R.string.settings_feedback_success)).create();
        }
        successDialog.show();
        // Posted on focusHandler, so the dismiss and finish run 1000 ms later on the same looper.
        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                successDialog.dismiss();
                finish();
            }
        }, 1000);
    }

    /**
     * Registered while the activity is started; its feedback result handler does nothing.
     */
    class AdviceAccountCallback extends LoginResultObserver {

        public AdviceAccountCallback(Context context) {
            super(context);
        }

        @Override
        public void onFeedbackResult(int result) {
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; back finishes without sending anything.
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.submit_btn) {
            submitAdvice();
        }
    }
}
