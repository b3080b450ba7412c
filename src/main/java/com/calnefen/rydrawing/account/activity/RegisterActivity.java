/*
 * Collects a password and either registers a new account or resets an existing password; onCreate
 * picks the mode once from the "reset_pwd" launch extra. The account, sign and, for email
 * registration, "verifyCode" come from the launch intent. The next button becomes usable at eight
 * characters and input is capped at sixteen. The next path checks the network, the password format
 * and, when registering, the agreement checkbox before calling AccountManager. RegisterCallback,
 * registered in onCreate and removed in onDestroy, turns results into navigation to the gallery or
 * a toast, and the eye toggle's mode survives recreation through saved state.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.InputMethodLeakUtil;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.web.WebService;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private TextView registerTips;
    private ImageView backButton;
    private EditText passwordEdit;
    private InputMethodManager inputMethodManager;
    private LoadingButton2 nextButton;
    private RegisterCallback accountCallback;
    private ImageView eyeButton;
    private ImageView checkButton;

    /**
     * In setPasswordMode, HIDDEN_MODE_FLAG shows the text in plain form with the open-eye icon,
     * and VISIBLE_MODE_FLAG masks it with the closed-eye icon.
     */
    private static final int PWD_HIDDEN_MODE_FLAG = 1000;
    private static final int PWD_VISIBLE_MODE_FLAG = 1001;

    /**
     * Starts at the masking flag, which matches the password input type and closed-eye icon set in
     * initViews. Saved and restored under PWD_MODE_KEY.
     */
    private int passwordMode = PWD_VISIBLE_MODE_FLAG;
    private static final String PWD_MODE_KEY = "pwd_mode";

    private FocusIndicator focusIndicator;

    private TextView ruleTip;

    /**
     * When true, the checkbox and rule tip are hidden, next is relabelled, and the next path calls
     * requestResetPassword instead of a register request.
     */
    private boolean resetPassword;

    /**
     * Filled by the generated ARouter injector; the rule-tip links check it for null before use.
     */
    @Autowired(name = "/web/service")
    WebService webService;

    /**
     * Each handler calls showContentText first, which clears the loading state the next path set
     * before sending the request.
     */
    class RegisterCallback extends LoginResultObserver {
        public RegisterCallback(Context context) {
            super(context);
        }

        @Override
        public void onRegisterByEmailResult(boolean success, int resultCode) {
            nextButton.showContentText();
            if (success) {
                navigateToGallery();
            } else {
                // On failure the toast shows the connection-failure string with the code appended,
                // for example "(1305)".
                String tipContent = getString(R.string.server_user_info_can_not_conn_server) + "(" + resultCode + ")";
                ToastUtils.makeToast(getApplicationContext(), tipContent, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRegisterResult(boolean success, int resultCode) {
            nextButton.showContentText();
            if (success) {
                // Unlike the email handler, a successful result here also stores this boolean
                // setting before navigating.
                SettingsManager.getDefault().putBoolean2("is_china_mainland_phone_login", true);
                navigateToGallery();
            } else if (resultCode == 1311) {
                ToastUtils.makeToast(getApplicationContext(), getResources().getString(R.string.login_view_pwd_format_info), Toast.LENGTH_SHORT).show();
            } else {
                String tipContent = getString(R.string.server_user_info_can_not_conn_server) + "(" + resultCode + ")";
                ToastUtils.makeToast(getApplicationContext(), tipContent, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onResetPasswordResult(boolean success, int resultCode) {
            nextButton.showContentText();
            if (success) {
                // Success alone is not enough: only code 0 leads to the gallery, and any other
                // code gets the generic toast.
                if (resultCode == 0) {
                    // CLEAR_TOP removes activities above the gallery if it is already in the
                    // stack. The keyboard is hidden and an analytics event logged before this
                    // screen finishes.
                    ARouter.getInstance().build("/note/gallery").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(RegisterActivity.this);
                    ToastUtils.makeToast(getApplicationContext(), getResources().getString(R.string.login_view_login_success), Toast.LENGTH_SHORT).show();
                    inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                    MobclickAgent.onEvent(getApplicationContext(), "tap_reset_password_ok");
                    finish();
                } else {
                    String tipContent = getString(R.string.server_user_info_can_not_conn_server) + "(" + resultCode + ")";
                    ToastUtils.makeToast(getApplicationContext(), tipContent, Toast.LENGTH_SHORT).show();
                }
            } else {
                Logger.error("onResetPasswordResponse", "result code = " + resultCode);
                String tipContent = getString(R.string.server_user_info_can_not_conn_server) + "(" + resultCode + ")";
                ToastUtils.makeToast(getApplicationContext(), tipContent, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from onCreate after initViews. The instance is kept so onDestroy can unregister the
     * same object.
     */
    private void registerCallback() {
        accountCallback = new RegisterCallback(this);
        CallbackRegistry.register(accountCallback);
    }

    /**
     * In reset mode the tip is hidden. Otherwise it is built as word_3, the agreement link,
     * word_4, the privacy link and word_5, with each link span covering its whole string.
     */
    private void initRuleTip() {
        ruleTip = findViewById(R.id.rule_tip);
        if (resetPassword) {
            ruleTip.setVisibility(View.GONE);
            return;
        }
        String ruleLink0 = RegisterActivity.this.getString(R.string.app_settings_user_agreement);
        SpannableString ssrule0 = new SpannableString(ruleLink0);
        ClickableSpan clickableSpan0 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Each link hides the keyboard first, then opens its page through the injected
                // service if one was provided.
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                if (webService != null) {
                    webService.openUserAgreement();
                }
            }
        };
        ssrule0.setSpan(clickableSpan0, 0, ruleLink0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String ruleLink1 = RegisterActivity.this.getString(R.string.app_settings_privacy_policy);
        SpannableString ssrule1 = new SpannableString(ruleLink1);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                if (webService != null) {
                    webService.openPrivacyPolicy();
                }
            }
        };
        ssrule1.setSpan(clickableSpan1, 0, ruleLink1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ruleTip.setText(R.string.rule_tip_word_3);
        ruleTip.append(ssrule0);
        ruleTip.append(RegisterActivity.this.getString(R.string.rule_tip_word_4));
        ruleTip.append(ssrule1);
        ruleTip.append(RegisterActivity.this.getString(R.string.rule_tip_word_5));
        // LinkMovementMethod is what lets the ClickableSpans receive taps; without it the links
        // would not respond.
        ruleTip.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        checkButton = (ImageView) findViewById(R.id.iv_check);
        checkButton.setOnClickListener(this);
        // The checkbox is shown only for registration, and the reset path never reads it.
        checkButton.setVisibility(resetPassword ? View.GONE : View.VISIBLE);

        nextButton = (LoadingButton2) findViewById(R.id.next_btn);
        nextButton.setProxyOnClickListener(this);
        nextButton.setContentText(resetPassword ? R.string.common_complete : R.string.server_user_info_register_button);
        // Disabled until the watcher sees at least eight characters.
        nextButton.setEnabled(false);

        focusIndicator = (FocusIndicator) findViewById(R.id.focus_indicator_5);

        registerTips = (TextView) findViewById(R.id.register_tips);
        passwordEdit = (EditText) findViewById(R.id.pwd_edit);
        // Masked password input, matching the initial passwordMode.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        passwordEdit.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts untrimmed text, so seven letters plus a trailing space count as eight.
                // The submit path trims and re-validates with isValidPassword.
                if (s.toString().length() >= 8) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);
            }
        });
        // The 16-character cap, together with the watcher, means next is enabled for lengths 8 to
        // 16.
        InputFilter[] filters = {new InputFilter.LengthFilter(16)};
        passwordEdit.setFilters(filters);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Forces the keyboard 200 ms after setup; onStart tries again at 300 ms.
        passwordEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(passwordEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the DONE action submits. It returns false without sending if the intent has
                // no "type" int (the default is -1) or the trimmed password fails isValidPassword.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AccountManager accountManager = AccountManager.getInstance();
                    Intent intent = getIntent();
                    int accountTye = intent.getIntExtra("type", -1);
                    if (accountTye == -1) {
                        return false;
                    }
                    // account and sign are read here, but the submit goes through
                    // onClick(nextButton), which reads them again from the intent.
                    String account = intent.getStringExtra("account");
                    String sign = intent.getStringExtra("sign");
                    String password = passwordEdit.getText().toString().trim();
                    if (!AccountUtils.isValidPassword(password.toString().trim())) {
                        ToastUtils.makeToast(getApplicationContext(), getResources().getString(R.string.login_view_pwd_format_info), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // Runs the next_btn branch of onClick, which repeats the network, format and
                    // checkbox checks before sending.
                    onClick(nextButton);
                }
                // Reached after a submit or for any other action; the early returns above skip
                // this hide. Returning false leaves the action unconsumed.
                inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                return false;
            }
        });

        eyeButton = (ImageView) findViewById(R.id.eye_btn);
        eyeButton.setOnClickListener(this);
        eyeButton.setImageResource(R.drawable.login_eye_closed_selector);
    }

    /**
     * Swaps the icon and transformation, then puts the cursor at the end of the text. A value
     * other than the two flags changes neither but is still stored in passwordMode.
     */
    private void setPasswordMode(int mode) {
        if (mode == PWD_HIDDEN_MODE_FLAG) {
            eyeButton.setImageResource(R.drawable.login_eye_opened_selector);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else if (mode == PWD_VISIBLE_MODE_FLAG) {
            eyeButton.setImageResource(R.drawable.login_eye_closed_selector);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordEdit.setSelection(passwordEdit.length());
        passwordMode = mode;
    }

    @Override
    protected void onLoginSuccess() {
        if (isFinishing()) {
            return;
        }
        finish();
    }

    /**
     * Opens the gallery route with CLEAR_TOP and finishes this screen. Both registration handlers
     * use it.
     */
    public void navigateToGallery() {
        ARouter.getInstance().build("/note/gallery")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(this);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_layout) {
            showKeyboard(passwordEdit);
        } else if (view.getId() == R.id.eye_btn) {
            // Flips between the two flags, and setPasswordMode keeps the icon in step.
            if (passwordMode == PWD_VISIBLE_MODE_FLAG) {
                setPasswordMode(PWD_HIDDEN_MODE_FLAG);
            } else if (passwordMode == PWD_HIDDEN_MODE_FLAG) {
                setPasswordMode(PWD_VISIBLE_MODE_FLAG);
            }
        } else if (view.getId() == R.id.back_btn) {
            inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
            finish();
        } else if (view.getId() == R.id.next_btn) {
            // The network check comes first, so with no network nothing else is validated and the
            // button never enters loading.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.makeToast(getApplicationContext(), R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                return;
            }

            AccountManager accountManager = AccountManager.getInstance();

            Intent intent = getIntent();
            String account = intent.getStringExtra("account");
            String sign = intent.getStringExtra("sign");
            String password = passwordEdit.getText().toString().trim();
            if (!AccountUtils.isValidPassword(password)) {
                ToastUtils.makeToast(getApplicationContext(), getResources().getString(R.string.login_view_pwd_format_info), Toast.LENGTH_SHORT).show();
                return;
            }
            // The reset path skips the checkbox check and sends account, password and sign
            // straight to requestResetPassword.
            if (resetPassword) {
                accountManager.requestResetPassword(account, password, sign);
            } else {
                // Registration does not continue until the agreement checkbox is selected.
                if (!checkButton.isSelected()) {
                    ToastUtils.makeToast(getApplicationContext(), getResources().getString(R.string.login_check_privacy_policy), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Mobile numbers go through requestRegister with the sign. Anything else
                // registers by email with the "verifyCode" extra.
                if (AccountUtils.isMobileNumber(account)) {
                    accountManager.requestRegister(account, password, sign);
                } else {
                    accountManager.requestRegisterByEmail(account, password,
                            intent.getStringExtra("verifyCode"));
                }
            }
            // Loading starts only after a request has been sent; every early return above leaves
            // the button showing its label.
            nextButton.showLoading();
            inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        } else if (view.getId() == R.id.iv_check) {
            // The selected state is the only record of agreement that the next path reads.
            checkButton.setSelected(!checkButton.isSelected());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_register);

        // Read before initViews and initRuleTip, since both branch on it.
        resetPassword = getIntent().getBooleanExtra("reset_pwd", false);

        initViews();
        registerCallback();
        initRuleTip();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the base teardown. This screen keeps its callback registered from
        // onCreate until here.
        CallbackRegistry.unregister(accountCallback);
        // Passes this activity to the input-method helper during teardown, before super.onDestroy.
        InputMethodLeakUtil.fixInputMethodManagerLeak(this);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores and reapplies the mode only when it was saved, so the icon and transformation
        // match. This runs after onCreate, so eyeButton and passwordEdit already exist.
        if (savedInstanceState.containsKey(PWD_MODE_KEY)) {
            passwordMode = savedInstanceState.getInt(PWD_MODE_KEY);
            setPasswordMode(passwordMode);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PWD_MODE_KEY, passwordMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 300 ms after each start, the password field is refocused and the keyboard forced on the
        // main thread. Binding to DESTROY drops the timer if the activity is destroyed first.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Long>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long value) throws Exception {
                        showKeyboard(passwordEdit);
                    }
                });
    }

    /**
     * Turns focusability off, so the field cannot take focus until showKeyboard restores it. Does
     * nothing if the field is already non-focusable.
     */
    private void hideKeyboard(EditText edit) {
        if (edit.isFocusable()) {
            edit.setFocusable(false);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        }
    }

    /**
     * Restores focusability, including in touch mode, takes focus and forces the soft keyboard.
     * This reverses hideKeyboard.
     */
    private void showKeyboard(EditText edit) {
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        edit.findFocus();
        inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }
}
