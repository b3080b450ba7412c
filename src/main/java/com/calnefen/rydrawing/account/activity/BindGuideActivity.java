/*
 * Shows which phone number or email the account in the "account" intent extra is bound to, masked,
 * and offers to change it. AccountUtils.isValidEmail chooses between email and phone handling. For
 * email, the text reflects the user's activation state, and a button to send an activation email
 * appears when the account is not activated. Changing an email opens RebindActivity directly.
 * Changing a phone first requests a verification code, and VerifyCodeCallback opens VerifyActivity
 * when the response code is 0. The callback is registered in onCreate, registered again on each
 * start and removed on each stop, and the screen finishes on login success.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.InputMethodLeakUtil;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;

public class BindGuideActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private LoadingButton2 rebindButton;
    private TextView bindText;
    private ImageView bindIcon;
    private VerifyCodeCallback verifyCallback;
    private TextView sendMsgButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_bind_guide);
        initViews();
        registerCallback();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, while the activity is still intact.
        InputMethodLeakUtil.fixInputMethodManagerLeak(this);
        super.onDestroy();
    }

    private void registerCallback() {
        verifyCallback = new VerifyCodeCallback(this);
        CallbackRegistry.register(verifyCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removes the registration made in onCreate, or the previous one, before adding it again,
        // so start and stop stay paired.
        CallbackRegistry.unregister(verifyCallback);
        CallbackRegistry.register(verifyCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CallbackRegistry.unregister(verifyCallback);
    }

    private void initViews() {
        String account = getIntent().getStringExtra("account");
        // The user info is read only in the email branches, where its activated string is parsed
        // as an int.
        UserInfo user = AccountManager.getInstance().getUserInfo();
        boolean isEmail = com.calnefen.rydrawing.account.util.AccountUtils.isValidEmail(account) ? true : false;
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        bindIcon = (ImageView) findViewById(R.id.bind_icon);
        if (isEmail) {
            // Phone accounts keep the icon from the layout.
            bindIcon.setBackgroundResource(R.drawable.mail_icon);
        }
        rebindButton = (LoadingButton2) findViewById(R.id.go_rebind_btn);
        rebindButton.setOnClickListener(this);
        // The phone label is set first and replaced for email accounts.
        rebindButton.setContentText(R.string.user_info_phone_view_change_phone);
        if (isEmail) {
            rebindButton.setContentText(R.string.user_info_email_view_change_email);
        }
        bindText = (TextView) findViewById(R.id.bind_text);
        String bindMessage = "";
        if (!isEmail) {
            // Phone text is the bind label, a space and the masked number.
            bindMessage = this.getResources().getString(R.string.user_info_phone_view_bind) + " " +
                    com.calnefen.rydrawing.account.util.AccountUtils.maskPhoneNumber(account);
        } else {
            int activated = 0;
            if (user.getActivated() != null) {
                // A null activated value counts as 0; a non-numeric value makes parseInt throw.
                activated = Integer.parseInt(user.getActivated());
            }

            // Only activated == 1 picks the activated wording; 0, null or any other value picks
            // the not-activated wording. Both are format patterns that take the masked email.
            String guideBindValue = activated == 1 ? this
                    .getResources().getString(R.string
                            .user_info_email_view_bind_android) : this
                    .getResources().getString(R.string
                            .user_info_email_view_bind_not_activate_android);
            bindMessage = String.format(guideBindValue, com.calnefen.rydrawing.account.util
                    .AccountUtils.maskEmail(account));
        }
        bindText.setText(bindMessage);

        // send activation email
        sendMsgButton = (TextView) findViewById(R.id.send_msg_btn);
        sendMsgButton.setOnClickListener(this);
        // The send button appears only for null or 0. A value such as 2 gets the not-activated
        // text but no button.
        if (isEmail) {
            if (user.getActivated() == null
                    || Integer.parseInt(user.getActivated()) == 0) {
                // not activated yet
                sendMsgButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onLoginSuccess() {
        // Avoids calling finish again when the activity is already finishing.
        if (isFinishing()) {
            return;
        }
        this.finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.go_rebind_btn) {
            String account = getIntent().getStringExtra("account");
            // For email, rebinding goes straight to RebindActivity. For phone, a verification code
            // is requested first and onSendVerifyCodeResult continues the flow.
            if(com.calnefen.rydrawing.account.util.AccountUtils.isValidEmail(account)){
                Intent intent = new Intent(this, RebindActivity.class);
                intent.putExtra("account", getIntent().getStringExtra
                        ("account"));
                this.startActivity(intent);
            } else {
                // The button stays in its loading state until onSendVerifyCodeResult restores the
                // text.
                rebindButton.showLoading();
                // Code type 2 is passed through; the callback receives codeType but does not check
                // it.
                AccountManager.getInstance().requestSendVerifyCode(getIntent().getStringExtra("account"),
                        2);
            }

        } else if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.send_msg_btn) {
            // The outcome is reported through onActivationEmailResult.
            AccountManager.getInstance().sendActivateEmail(getIntent().getStringExtra("account"));
        }
    }

    class VerifyCodeCallback extends LoginResultObserver {

        public VerifyCodeCallback(Context context) {
            super(context);
        }

        @Override
        public void onSendVerifyCodeResult(boolean success, int codeType, int responseCode) {
            // Restores the button text on every outcome before branching.
            rebindButton.showContentText();
            if (success) {
                // Only success with response 0 continues to VerifyActivity, passing isBindingPre
                // true and the same account.
                if (responseCode == 0) {
                    Intent intent = new Intent(BindGuideActivity.this, VerifyActivity.class);
                    intent.putExtra("isBindingPre", true);
                    intent.putExtra("account", getIntent().getStringExtra
                            ("account"));
                    BindGuideActivity.this.startActivity(intent);
                } else {
                    Logger.error("onSendVerifyCodeResponse", "result code = " + responseCode);
                    // Codes 1302, 1310 and 1304 each map to their own message; any other code
                    // shows the connection message with the code appended, e.g. "(1500)".
                    if(responseCode == 1302) {
                        ToastUtils.makeToast(BindGuideActivity.this, R.string
                                .login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
                    }else if(responseCode == 1310){
                        ToastUtils.makeToast(BindGuideActivity.this, R.string
                                        .server_user_info_sms_over,
                                Toast.LENGTH_SHORT).show();
                    }else if(responseCode == 1304){
                        ToastUtils.makeToast(BindGuideActivity.this, BindGuideActivity
                                        .this.getResources().getString(R.string.server_user_info_get_verify_code_too_frequently),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtils.makeToast(BindGuideActivity.this,
                                getString(R.string.server_user_info_can_not_conn_server)
                                        + "(" + responseCode + ")",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // When the request is not successful, the toast is the connection message with the
                // response code in parentheses.
                String sendCodeFailed = getString(R.string
                        .server_user_info_can_not_conn_server)
                        + "(" + responseCode + ")";
                ToastUtils.makeToast(BindGuideActivity.this, sendCodeFailed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onActivationEmailResult(int result) {
            // 0 shows the success toast and any other value shows the connection message with the
            // code; both use the application context from AppHolder.
            if (result == 0) {
                ToastUtils.makeToast(AppHolder.getAppContext(),
                        R.string.user_info_email_view_send_acitvate_email_success, Toast.LENGTH_SHORT).show();
            } else {
                String resultText = getString(R.string.server_user_info_can_not_conn_server) + "(" + result
                        + ")";
                ToastUtils.makeToast(AppHolder.getAppContext(), resultText, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
