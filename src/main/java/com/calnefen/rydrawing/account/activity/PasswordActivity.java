/*
 * Password step for an account passed in the account extra. It either logs in or, for an email
 * account without the isLogin extra, registers by email. The field stays masked or plain per
 * passwordMode, which the eye button toggles and instance state preserves. Reset-password and
 * code-login taps request a verify code, and a successful send opens VerifyActivity with reset_pwd
 * set from the action type. PasswordCallback handles login, registration and verify-code replies,
 * and a successful login or registration opens the gallery route and finishes. The callback is
 * registered from onCreate, re-registered on each start and removed on stop and destroy.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.InputMethodLeakUtil;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class PasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The two valid states of passwordMode; eye taps switch between them and any other value
     * leaves the mode unchanged.
     */
    private static final int MODE_VISIBLE = 1000;
    private static final int MODE_HIDDEN = 1001;
    /**
     * Bundle key under which passwordMode survives recreation.
     */
    private static final String PWD_MODE_KEY = "pwd_mode";

    private EditText passwordEdit;
    private ImageView backButton;
    private LoadingButton2 nextButton;
    private View verticalLine;
    private TextView resetPwdButton;
    private TextView inputPasswordTextView;
    private ImageView eyeButton;

    private PasswordCallback callback;
    private TextView codeLoginButton;
    private FocusIndicator focusIndicator;
    private InputMethodManager inputMethodManager;

    /**
     * Read in initViews and used only to pick the already-bound message for error 1701; the
     * request paths read the extra again.
     */
    private String account;
    /**
     * Starts hidden, matching the closed-eye icon and password input type set in initViews.
     */
    private int passwordMode = MODE_HIDDEN;

    private void setupCallback() {
        callback = new PasswordCallback(this);
        CallbackRegistry.register(callback);
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        nextButton = findViewById(R.id.next_btn);
        nextButton.setProxyOnClickListener(this);
        nextButton.setContentText(R.string.common_complete);
        nextButton.setEnabled(false);
        verticalLine = findViewById(R.id.vertical_little_line);
        focusIndicator = findViewById(R.id.focus_indicator_2);

        codeLoginButton = findViewById(R.id.code_login_btn);
        codeLoginButton.setOnClickListener(this);

        passwordEdit = findViewById(R.id.pwd_edit);
        passwordEdit.setHint(getResources().getString(R.string.login_view_pls_set_pwd));
        // Email accounts do not offer code login, so its button and the divider next to it are
        // removed from layout.
        if (AccountUtils.isValidEmail(getIntent().getStringExtra("account"))) {
            codeLoginButton.setVisibility(View.GONE);
            verticalLine.setVisibility(View.GONE);
        }
        // Starts as a masked password field; setPasswordVisible later swaps only the
        // transformation method, not this input type.
        passwordEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD | EditorInfo.TYPE_CLASS_TEXT);
        passwordEdit.setOnClickListener(this);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables Complete at 8 raw characters or more, e.g. "abcd1234" enables it and
                // "abcd123" does not. The tap handler re-checks the trimmed text with
                // isValidPassword before sending anything.
                if (s.toString().length() >= 8) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });
        account = getIntent().getStringExtra("account");
        passwordEdit.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);
            }
        });

        InputFilter[] filters = new InputFilter[1];
        // Caps the field at 16 characters, so the button-enable range is 8 to 16.
        filters[0] = new InputFilter.LengthFilter(16);
        passwordEdit.setFilters(filters);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The 200 ms delay lets the window attach before the keyboard is forced up.
        passwordEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(passwordEdit,
                        InputMethodManager.SHOW_FORCED);
            }
        }, 200);

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key always calls requestLogin with type 4, unlike the Complete button,
                // which may register by email. It does not check the network.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //点击登录
                    AccountManager am = AccountManager.getInstance();
                    String accountStr = getIntent().getStringExtra("account");
                    String pwdStr = passwordEdit.getText().toString().trim();
                    // The trimmed password is both checked and sent, so surrounding spaces never
                    // reach the server.
                    if (AccountUtils.isValidPassword(pwdStr)) {
                        am.requestLogin(accountStr, pwdStr, 4);
                        nextButton.showLoading();
                    } else {
                        final String invalidPwdTips = getResources().getString(R.string.login_view_pwd_format_info);
                        ToastUtils.makeToast(PasswordActivity.this, invalidPwdTips,
                                Toast.LENGTH_SHORT).show();
                        // Returns before the hide call below, so the keyboard stays open for the
                        // user to correct the password.
                        return false;
                    }
                }
                // Reached after a valid Done and for any other editor action; returning false
                // leaves the event to the default handling.
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                return false;
            }
        });

        eyeButton = findViewById(R.id.eye_btn);
        eyeButton.setOnClickListener(this);
        // Matches the initial MODE_HIDDEN state; onRestoreInstanceState may switch it afterwards.
        eyeButton.setImageResource(R.drawable.login_eye_closed_selector);

        resetPwdButton = findViewById(R.id.reset_pwd);
        resetPwdButton.setOnClickListener(this);

        // Tapping the outer layout hides the keyboard, while the edit area, extended area and
        // field itself bring it back through onClick.
        findViewById(R.id.parent_password_layout).setOnClickListener(this);
        findViewById(R.id.edit_layout).setOnClickListener(this);
        findViewById(R.id.extend_click_layout).setOnClickListener(this);

        inputPasswordTextView = findViewById(R.id.input_password_textview);

    }

    // 设置密码是否可见状态
    private void setPasswordVisible(int mode) {
        // Plain text uses HideReturnsTransformationMethod and masked text uses
        // PasswordTransformationMethod. The icon changes with them so it always shows the current
        // state.
        if (mode == MODE_VISIBLE) {
            eyeButton.setImageResource(R.drawable.login_eye_opened_selector);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else if (mode == MODE_HIDDEN) {
            eyeButton.setImageResource(R.drawable.login_eye_closed_selector);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // 光标防止到尾部
        passwordEdit.setSelection(passwordEdit.length());

        // Stored after the view change so onSaveInstanceState writes the mode actually shown.
        this.passwordMode = mode;
    }

    @Override
    protected void onLoginSuccess() {
        // Skips the finish call when the activity is already closing.
        if (isFinishing()) {
            return;
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.parent_password_layout) {
            // hideKeyboard also makes the field unfocusable; the next tap on the edit areas goes
            // through showKeyboard, which restores it.
            hideKeyboard(passwordEdit);
        } else if (id == R.id.extend_click_layout || id == R.id.edit_layout || id == R.id.pwd_edit) {
            showKeyboard(passwordEdit);
        } else if (id == R.id.eye_btn) {
            // Toggles between the two modes; a stored value that is neither does nothing here.
            if (passwordMode == MODE_HIDDEN) {
                setPasswordVisible(MODE_VISIBLE);
            } else if (passwordMode == MODE_VISIBLE) {
                setPasswordVisible(MODE_HIDDEN);
            }
        } else if (id == R.id.back_btn) {
            inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
            finish();
        } else if (id == R.id.reset_pwd) {
            inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
            // Every request branch checks connectivity first and shows the no-network toast
            // instead of calling AccountManager.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            // Type 7 is what onSendVerifyCodeResult turns into reset_pwd = true for VerifyActivity.
            AccountManager.getInstance().requestSendVerifyCode(getIntent().getStringExtra("account"), 7);
            // The analytics event is recorded only after the request was actually issued, not when
            // the network check fails.
            MobclickAgent.onEvent(this, "tap_forget_password");
        } else if (id == R.id.code_login_btn) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            // Type 3 sends a code for code login; on success the reply opens VerifyActivity with
            // reset_pwd false.
            AccountManager.getInstance().requestSendVerifyCode(getIntent().getStringExtra("account"), 3);
        } else if (id == R.id.next_btn) {
            // The Complete button path: network check, password check, then registration or login.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            AccountManager am = AccountManager.getInstance();
            String accountStr = getIntent().getStringExtra("account");
            String pwdStr = passwordEdit.getText().toString().trim();
            if (AccountUtils.isValidPassword(pwdStr.toString().trim())) {
                // An email account registers unless the caller set isLogin; with the extra missing
                // it defaults to false. For example, an email with no isLogin registers, while a
                // phone number always logs in.
                if (AccountUtils.isValidEmail(accountStr) && !getIntent().getBooleanExtra("isLogin", false)) {
                    am.requestRegisterByEmail(accountStr, pwdStr, null);
                    nextButton.showLoading();
                    inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                } else {
                    // Each request branch shows loading and hides the keyboard; the loading state
                    // is cleared by the login-failure handler or by navigateToGallery.
                    am.requestLogin(accountStr, pwdStr, 4);
                    nextButton.showLoading();
                    inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
            } else {
                final String invalidPwdTips = getResources().getString(R.string.login_view_pwd_format_info);
                ToastUtils.makeToast(this, invalidPwdTips,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_password);
        initViews();
        setupCallback();
    }

    @Override
    protected void onDestroy() {
        // Unregistered here as well as in onStop before the leak helper and super.onDestroy run.
        CallbackRegistry.unregister(callback);
        InputMethodLeakUtil.fixInputMethodManagerLeak(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard whenever the screen loses the foreground, including when
        // VerifyActivity or the gallery opens.
        inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart, so it overrides the hidden state set in initViews with the saved
        // mode.
        if (savedInstanceState.containsKey(PWD_MODE_KEY)) {
            int mode = savedInstanceState.getInt(PWD_MODE_KEY);
            passwordMode = mode;
            setPasswordVisible(passwordMode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the visibility mode is saved here.
        outState.putInt(PWD_MODE_KEY, passwordMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removes any earlier registration, such as the one from onCreate, before adding the
        // callback again, so each start ends with one fresh registration.
        CallbackRegistry.unregister(callback);
        CallbackRegistry.register(callback);
        // Shows the keyboard 300 ms after each start on the main thread; binding to DESTROY
        // disposes the timer if the activity is destroyed first.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        showKeyboard(passwordEdit);
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once stopped, replies no longer reach this screen until the next onStart.
        CallbackRegistry.unregister(callback);
    }

    /**
     * Inner class so the replies can update the views and read the intent and account field of the
     * enclosing activity.
     */
    class PasswordCallback extends LoginResultObserver {

        public PasswordCallback(Context context) {
            super(context);
        }

        @Override
        public void onLoginSucceeded() {
            // A login success and a successful email registration both end in the same navigation.
            navigateToGallery();
        }

        void navigateToGallery() {
            // Clears the loading state before leaving. The gallery route is opened with
            // FLAG_ACTIVITY_CLEAR_TOP, the activity finishes, and the success toast uses the
            // activity as its context.
            nextButton.showContentText();
            com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/note/gallery").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(PasswordActivity.this);
            finish();
            ToastUtils.makeToast(PasswordActivity.this, getResources()
                    .getString(R.string.login_view_login_success), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoginFailed(int errorCode, String errorMsg) {
            nextButton.showContentText();
            // Specific toasts cover 1303, 1423, 1301 and 1701. Any other code shows the generic
            // message with the code appended, e.g. 1500 becomes the message followed by "(1500)".
            if (errorCode == 1303) {
                ToastUtils.makeToast(PasswordActivity.this, getResources()
                        .getString(R.string.server_user_info_invalid_pwd), Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == 1423) {
                ToastUtils.makeToast(PasswordActivity.this, getResources()
                        .getString(R.string.server_user_info_acount_lock), Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == 1301) {
                ToastUtils.makeToast(PasswordActivity.this, R.string.account_already_exist, Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == 1701) {
                // Picks the email or phone already-bound message from the account read in
                // initViews.
                if (AccountUtils.isValidEmail(account)) {
                    ToastUtils.makeToast(PasswordActivity.this, R.string.user_info_bind_email_alert_already_bind, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    ToastUtils.makeToast(PasswordActivity.this, R.string.user_info_bind_phone_alert_already_bind, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                String error_tips = getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")";
                ToastUtils.makeToast(PasswordActivity.this, error_tips,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onSendVerifyCodeResult(boolean result, int actionType, int errCode) {
            if (result) {
                // A zero code opens VerifyActivity. from_ac is forwarded with -1 when absent, and
                // reset_pwd is true only for type 7, so a code-login send (type 3) arrives with it
                // false.
                if (errCode == 0) {
                    Intent intent = new Intent(PasswordActivity.this, VerifyActivity.class);
                    intent.putExtra("isLogin", true);
                    intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
                    intent.putExtra("reset_pwd", actionType == 7);
                    intent.putExtra("account", getIntent().getStringExtra("account"));
                    startActivity(intent);
                } else {
                    // A successful reply with a non-zero code maps 1302, 1310 and 1304 to specific
                    // toasts and anything else to the generic one, and is logged in every case.
                    if (errCode == 1302) {
                        ToastUtils.makeToast(PasswordActivity.this,
                                R.string.login_view_pls_input_valid_mobile,
                                Toast.LENGTH_SHORT).show();
                    } else if (errCode == 1310) {
                        ToastUtils.makeToast(PasswordActivity.this,
                                R.string.server_user_info_sms_over,
                                Toast.LENGTH_SHORT).show();
                    } else if (errCode == 1304) {
                        ToastUtils.makeToast(PasswordActivity.this,
                                getResources().getString(R.string.server_user_info_get_verify_code_too_frequently), Toast.LENGTH_SHORT).show();
                    } else {
                        String error_tips = getString(R.string.server_user_info_can_not_conn_server)
                                + "(" + errCode + ")";
                        ToastUtils.makeToast(PasswordActivity.this, error_tips,
                                Toast.LENGTH_SHORT).show();
                    }
                    Logger.error("onSendVerifyCodeResponse", "result code = " + errCode);
                }
            } else {
                // A failed send always shows the generic message with the code.
                String error_tips = getString(R.string.server_user_info_can_not_conn_server) + "(" + errCode + ")";
                ToastUtils.makeToast(PasswordActivity.this, error_tips,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRegisterByEmailResult(boolean result, int errcode) {
            // Registration failure shows the generic message with the code.
            if (result) {
                navigateToGallery();
            } else {
                String error_tips = getString(R.string.server_user_info_can_not_conn_server) + "(" + errcode + ")";
                ToastUtils.makeToast(PasswordActivity.this, error_tips,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears focusability so the field cannot take focus again until showKeyboard restores it; a
     * second call does nothing while the field is not focusable.
     */
    private void hideKeyboard(EditText editText) {
        if (editText.isFocusable()) {
            editText.setFocusable(false);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(editText
                        .getWindowToken(), 0);
            }
        }
    }

    /**
     * 为呼出键盘做准备工作
     *
     * @param editText 输入框控件
     */
    private void showKeyboard(EditText editText) {
        // Focusability is restored before requestFocus, because a view made unfocusable by
        // hideKeyboard would refuse focus and the keyboard would have no target.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();
        inputMethodManager.showSoftInput(editText,
                InputMethodManager.SHOW_FORCED);
    }
}
