/*
 * Drives a verification-code screen that serves several account flows (login, binding, rebinding,
 * password reset), picked by boolean intent extras read in onCreate. initViews fills the text,
 * wires the code field and the next and resend controls, then startCountDown runs a resend
 * countdown through a Handler that ticks once a second. Submitting or resending calls into
 * AccountManager, and the answers come back through the inner VerifyCallback, which is registered
 * while the activity is started. Depending on the flow, a result opens the gallery, a register
 * screen, a rebind screen or a third-party bind screen, or shows an error toast and clears the
 * entry.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class VerifyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Delay between countdown ticks; each MSG_COUNT_DOWN message takes one second off the counter.
     */
    private static final int COUNT_DOWN_INTERVAL_MS = 1000;
    private static final String KEY_COUNTER = "counter";
    private static final int MAX_CODE_LENGTH = 8;
    private static final int MSG_COUNT_DOWN = 100;
    private static final int MSG_START_COUNT_DOWN = 101;
    private static final String TAG = "VerifyActivity";
    /**
     * Account from the "account" extra; whether it passes isValidEmail or isMobileNumber decides
     * text, countdown length and request parameters below.
     */
    private String account;
    private ImageView backButton;
    private TextView countDownTips;
    private FocusIndicator focusIndicator;
    /**
     * Number from the "new_phone_num" extra, shown in place of account when isNewBinding or
     * isChangeBinding is set.
     */
    private String newPhoneNum;
    private InputMethodManager inputMethodManager;
    /**
     * Mode flags read from intent extras. submitVerifyCode and the resend branch of onClick test
     * them in a fixed order, so when several are set the first match wins.
     */
    private boolean isBinding;
    private boolean isBindingPre;
    private boolean isChangeBinding;
    private boolean isLogin;
    private boolean isNewBinding;
    private boolean isResetPwd;
    private LoadingButton2 nextButton;
    private TextView tipsView;
    private EditText verifyEdit;
    private VerifyCallback verifyCallback;
    private TextView accountVerifyTextView;
    private TextView accountTextView;
    /**
     * Seconds left on the resend countdown: -1 means no countdown has run yet (a fresh start), 0
     * means it ran out, and a positive value is restored from saved state.
     */
    private int counter = -1;
    /**
     * Package-private so that VerifyCallback can reach it; set to null in onDestroy, so later
     * users must check it.
     */
    CountDownHandler countDownHandler = new CountDownHandler(this);

    /**
     * Registers a new callback, then picks one of three paths from counter. A restored positive
     * value resumes with the resend label disabled, 0 shows the resend label at once, and -1 posts
     * MSG_START_COUNT_DOWN so the handler sets the starting length. It must run after initViews
     * because it uses countDownTips.
     */
    private void startCountDown() {
        this.verifyCallback = new VerifyCallback(this);
        CallbackRegistry.register(this.verifyCallback);
        int secondsLeft = this.counter;
        if (secondsLeft > 0) {
            updateCountDownText(secondsLeft);
            this.countDownTips.setClickable(false);
            this.countDownTips.setTextColor(getResources().getColor(R.color.count_down_color));
            this.countDownHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, COUNT_DOWN_INTERVAL_MS);
        } else if (secondsLeft == 0) {
            resetCountDownTips();
        } else {
            this.countDownHandler.sendEmptyMessage(MSG_START_COUNT_DOWN);
        }
    }

    /**
     * Runs the countdown on the main looper. Holding the activity only through a weak reference
     * lets a destroyed activity be collected while messages are still queued, and such messages
     * are then dropped.
     */
    static class CountDownHandler extends Handler {
        private WeakReference<VerifyActivity> activityRef;

        public CountDownHandler(VerifyActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            VerifyActivity activity = this.activityRef.get();
            if (activity != null) {
                int what = msg.what;
                // MSG_START_COUNT_DOWN sets the counter and then falls through to the same
                // decrement as a tick; any other message id returns without doing anything.
                if (what != VerifyActivity.MSG_COUNT_DOWN) {
                    if (what == VerifyActivity.MSG_START_COUNT_DOWN) {
                        activity.countDownTips.setClickable(false);
                        // Email codes count down from 120 seconds, phone codes from 60
                        if (AccountUtils.isValidEmail(activity.account)) {
                            activity.counter = 120;
                        } else {
                            activity.counter = 60;
                        }
                        activity.countDownTips.setTextColor(activity.getResources().getColor(R.color.count_down_color));
                    } else {
                        return;
                    }
                }
                // Trace for a phone account: start sets 60, this line makes it 59 and shows 59,
                // and each later tick takes one more off. When 1 becomes 0, resetCountDownTips
                // runs and no further tick is posted.
                activity.counter--;
                activity.updateCountDownText(activity.counter);
                if (activity.counter > 0) {
                    sendEmptyMessageDelayed(VerifyActivity.MSG_COUNT_DOWN, VerifyActivity.COUNT_DOWN_INTERVAL_MS);
                } else {
                    activity.resetCountDownTips();
                }
            }
        }
    }

    /**
     * Looks up and wires every view. The prompt text, the state of the next button, the keyboard
     * request and the first "code sent" toast all depend on the mode flags and on counter, so
     * onCreate must set those before calling this.
     */
    private void initViews() {
        this.backButton = (ImageView) findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this);
        this.accountVerifyTextView = (TextView) findViewById(R.id.account_verify_textview);
        this.focusIndicator = (FocusIndicator) findViewById(R.id.focus_indicator_5);
        this.tipsView = (TextView) findViewById(R.id.verify_tips);
        String verifyTips = getString(R.string.login_view_pls_input_mobile_verify_code_android);
        String name = this.account;
        // Email accounts get the email prompt format; the header text changes only for email, with
        // isBinding choosing between two strings.
        if (AccountUtils.isValidEmail(name)) {
            verifyTips = getString(R.string.login_view_reset_password_mail_android);
            this.accountVerifyTextView.setText(this.isBinding ? R.string.login_view_pls_email_verify_code_android : R.string.login_view_email_bind);
        }
        // When any mode flag is set the account is shown in full; only with no flag set is it
        // masked by AccountUtils.
        boolean isFull = this.isLogin || this.isBinding || this.isNewBinding || this.isChangeBinding || this.isResetPwd;
        if (this.isNewBinding || this.isChangeBinding) {
            name = this.newPhoneNum;
        } else if (AccountUtils.isValidEmail(name)) {
            name = isFull ? name : AccountUtils.maskEmail(name);
        } else {
            name = isFull ? name : AccountUtils.maskPhoneNumber(name);
        }
        // Reset-password mode always shows the original account, overriding the choice above.
        if (this.isResetPwd) {
            name = this.account;
        }
        // The prompt format takes one argument; the chosen name is wrapped in a font tag so that
        // Html.fromHtml renders it in colour inside the sentence.
        String tipStr = String.format(verifyTips, "<font color='#2892ff'>" + name + "</font>");
        this.tipsView.setText(Html.fromHtml(tipStr));
        this.nextButton = (LoadingButton2) findViewById(R.id.next_btn);
        this.nextButton.setProxyOnClickListener(this);
        this.nextButton.setContentText(R.string.login_view_next);
        this.nextButton.setEnabled(false);
        this.verifyEdit = (EditText) findViewById(R.id.verify_edit);
        this.verifyEdit.addTextChangedListener(new TextWatcher() {

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
                // Next is enabled only when the trimmed entry is longer than three characters:
                // "1234" enables it, "123" or "  12 " leaves it disabled.
                if (s.toString().trim().length() > 3) {
                    VerifyActivity.this.nextButton.setEnabled(true);
                } else {
                    VerifyActivity.this.nextButton.setEnabled(false);
                }
            }
        });
        this.verifyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override // android.view.View.OnFocusChangeListener
            public void onFocusChange(View v, boolean hasFocus) {
                VerifyActivity.this.focusIndicator.setFocus(hasFocus);
            }
        });
        this.verifyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override // android.widget.TextView.OnEditorActionListener
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String verifyCode = v.getText().toString().trim();
                // Other actions and codes that are too short return false, so the default handling
                // runs.
                if (actionId != EditorInfo.IME_ACTION_DONE || verifyCode.length() <= 3) {
                    return false;
                }
                VerifyActivity.this.submitVerifyCode();
                return true;
            }
        });
        this.inputMethodManager = (InputMethodManager) getSystemService("input_method");
        // The soft keyboard is requested 200 ms after the views are set up, with SHOW_FORCED.
        this.verifyEdit.postDelayed(new Runnable() {

            @Override
            public void run() {
                VerifyActivity.this.inputMethodManager.showSoftInput(VerifyActivity.this.verifyEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200L);
        // The resend label is also a click target, handled in onClick through its view id.
        this.countDownTips = (TextView) findViewById(R.id.count_down_tips);
        this.countDownTips.setOnClickListener(this);
        // The "code sent" toast is shown only on a fresh start; a screen restored with a saved
        // counter skips it, because no new code was requested.
        if (this.counter == -1) {
            boolean isValidEmail = AccountUtils.isValidEmail(this.account);
            // Binding flows name the new number in the toast, the other flows name the account; an
            // email account switches to the email message format.
            String codeSentTip = String.format(getString(R.string.login_view_pls_input_phone_verify_code_temp), (this.isNewBinding || this.isChangeBinding) ? this.newPhoneNum : this.account);
            if (isValidEmail) {
                codeSentTip = String.format(getString(R.string.login_view_pls_input_email_verify_code_android), (this.isNewBinding || this.isChangeBinding) ? this.newPhoneNum : this.account);
            }
            ToastUtils.makeToast(this, codeSentTip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the resend label back to its idle state, clickable and in the enabled colour, once the
     * countdown ends at 0.
     */
    private void resetCountDownTips() {
        this.countDownTips.setClickable(true);
        this.countDownTips.setText(R.string.login_view_reSend);
        this.countDownTips.setTextColor(getResources().getColor(R.color.count_down_enable_color));
    }

    /**
     * Empties the entry, which also disables next through the text watcher, and forces the
     * keyboard back up for another try.
     */
    private void clearVerifyCode() {
        this.verifyEdit.setText("");
        this.inputMethodManager.showSoftInput(this.verifyEdit, InputMethodManager.SHOW_FORCED);
    }

    @Override // com.calnefen.rydrawing.base.BaseActivity
    protected void onLoginSuccess() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Sends the trimmed code to the request matching the first mode flag that is set. The loading
     * state shown here is undone by whichever VerifyCallback result arrives. With no network it
     * only shows a toast and returns, before the loading state is set.
     */
    void submitVerifyCode() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        this.nextButton.showLoading();
        AccountManager accountManager = AccountManager.getInstance();
        if (this.isResetPwd) {
            accountManager.requestCheckResetCode(this.verifyEdit.getText().toString().trim(), this.account);
        } else if (this.isLogin) {
            accountManager.requestLogin(this.account, this.verifyEdit.getText().toString().trim(), 5);
        } else if (this.isBindingPre) {
            String verifyCode = this.verifyEdit.getText().toString().trim();
            String accountName = this.account;
            // The third argument is 1 when the account is not a mobile number (so email or other)
            // and 0 when it is; the last argument separates this pre-binding check from the
            // binding check below.
            accountManager.requestCheckVerifyCode(verifyCode, accountName, !AccountUtils.isMobileNumber(accountName) ? 1 : 0, 2);
        } else if (this.isChangeBinding || this.isNewBinding) {
            // For a new binding the old account is sent as null; the new number comes from the
            // intent extra rather than the newPhoneNum field, though onCreate loads both from the
            // same extra.
            accountManager.requestRebind(this.isNewBinding ? null : this.account, getIntent().getStringExtra("new_phone_num"), this.verifyEdit.getText().toString().trim(), !AccountUtils.isMobileNumber(this.account) ? 1 : 0);
        } else if (this.isBinding) {
            String verifyCode = this.verifyEdit.getText().toString().trim();
            String accountName = this.account;
            accountManager.requestCheckVerifyCode(verifyCode, accountName, !AccountUtils.isMobileNumber(accountName) ? 1 : 0, 0);
        }
    }

    public void navigateToGallery() {
        // The gallery is reused and the screens above it are cleared.
        ARouter.getInstance().build("/note/gallery").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(this);
        finish();
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            // Hides the keyboard before finishing so that it does not stay over the screen that is
            // uncovered.
            this.inputMethodManager.hideSoftInputFromWindow(this.verifyEdit.getWindowToken(), 0);
            finish();
        } else if (v.getId() == R.id.verify_tips) {
        } else {
            if (v.getId() == R.id.count_down_tips) {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Resend stays disabled until onSendVerifyCodeResult either starts a new countdown
                // or re-enables it on error.
                this.countDownTips.setClickable(false);
                AccountManager accountManager = AccountManager.getInstance();
                // Each flow resends to the "account" extra with its own code type; the binding
                // flows resend to the new number instead.
                if (this.isBindingPre) {
                    accountManager.requestSendVerifyCode(getIntent().getStringExtra("account"), 2);
                } else if (this.isBinding) {
                    accountManager.requestSendVerifyCode(getIntent().getStringExtra("account"), 0);
                } else if (this.isLogin) {
                    accountManager.requestSendVerifyCode(getIntent().getStringExtra("account"), 3);
                } else if (this.isChangeBinding || this.isNewBinding) {
                    String newPhone = getIntent().getStringExtra("new_phone_num");
                    int codeType = 2;
                    // A change of binding uses type 2 and a new binding uses type 6.
                    if (this.isNewBinding) {
                        codeType = 6;
                    }
                    accountManager.requestSendVerifyCode(newPhone, codeType);
                }
            } else if (v.getId() == R.id.next_btn) {
                submitVerifyCode();
            }
        }
    }

    /**
     * Receives AccountManager results while registered. Each handler first takes the next button
     * out of its loading state, then either moves on to the next screen or maps the error code to
     * a toast.
     */
    class VerifyCallback extends LoginResultObserver {
        public VerifyCallback(Context ctx) {
            super(ctx);
        }

        @Override // com.calnefen.rydrawing.account.LoginResultObserver
        public void onCheckResetCodeResult(boolean success, String sign, int code) {
            VerifyActivity.this.nextButton.showContentText();
            VerifyActivity.this.inputMethodManager.hideSoftInputFromWindow(VerifyActivity.this.verifyEdit.getWindowToken(), 0);
            if (success) {
                if (VerifyActivity.this.isResetPwd) {
                    Intent intent = new Intent(VerifyActivity.this, RegisterActivity.class);
                    intent.putExtra("sign", sign);
                    intent.putExtra("account", VerifyActivity.this.account);
                    intent.putExtra("from_ac", VerifyActivity.this.getIntent().getIntExtra("from_ac", -1));
                    intent.putExtra("reset_pwd", true);
                    VerifyActivity.this.startActivity(intent);
                }
            } else {
                // Four known codes each get their own string; any other code shows the generic
                // connection message with the code appended, for example "(500)".
                if (code == 1307) {
                    ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), R.string.server_user_info_verify_code_input_limit, Toast.LENGTH_SHORT).show();
                } else if (code == 1305) {
                    ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), R.string.server_user_info_verify_code_incorrect, Toast.LENGTH_SHORT).show();
                } else if (code == 1304) {
                    ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
                } else if (code == 1301) {
                    ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), R.string.account_already_exist, Toast.LENGTH_SHORT).show();
                } else {
                    String errorText = VerifyActivity.this.getString(R.string.server_user_info_can_not_conn_server) + "(" + code + ")";
                    ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                }
                VerifyActivity.this.clearVerifyCode();
            }
            VerifyActivity.this.nextButton.showContentText();
        }

        @Override // com.calnefen.rydrawing.account.LoginResultObserver
        public void onRegisterResult(boolean success, int code) {
            VerifyActivity.this.nextButton.showContentText();
            if (success) {
                // Written as true without testing the account type, since this path is only
                // reached for accounts that are not valid emails.
                SettingsManager.getDefault().putBoolean2("is_china_mainland_phone_login", true);
                VerifyActivity.this.navigateToGallery();
            } else if (code == 1311) {
                ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), VerifyActivity.this.getResources().getString(R.string.login_view_pwd_format_info), Toast.LENGTH_SHORT).show();
            } else {
                String errorText = VerifyActivity.this.getString(R.string.server_user_info_can_not_conn_server) + "(" + code + ")";
                ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
            }
        }

        @Override // com.calnefen.rydrawing.account.LoginResultObserver
        public void onLoginSucceeded() {
            if (AccountUtils.isMobileNumber(VerifyActivity.this.account)) {
                SettingsManager.getDefault().putBoolean2("is_china_mainland_phone_login", true);
            }
            VerifyActivity.this.nextButton.showContentText();
            VerifyActivity.this.navigateToGallery();
            ToastUtils.makeToast(VerifyActivity.this, VerifyActivity.this.getString(R.string.login_view_login_success), Toast.LENGTH_SHORT).show();
            VerifyActivity.this.inputMethodManager.hideSoftInputFromWindow(VerifyActivity.this.verifyEdit.getWindowToken(), 0);
        }

        @Override // com.calnefen.rydrawing.account.LoginResultObserver
        public void onLoginFailed(int errCode, String message) {
            VerifyActivity.this.nextButton.showContentText();
            if (errCode == 1423) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_acount_lock, Toast.LENGTH_SHORT).show();
            } else if (errCode == 1305) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_verify_code_incorrect, Toast.LENGTH_SHORT).show();
                // Does the same as clearVerifyCode, written out here.
                VerifyActivity.this.verifyEdit.setText("");
                VerifyActivity.this.inputMethodManager.showSoftInput(VerifyActivity.this.verifyEdit, InputMethodManager.SHOW_FORCED);
            } else if (errCode == 1307) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_verify_code_input_limit, Toast.LENGTH_SHORT).show();
                VerifyActivity.this.clearVerifyCode();
            } else if (errCode == 1304) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
            } else if (errCode == 1701) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.user_info_bind_account_change_tips1, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtils.makeToast(VerifyActivity.this, VerifyActivity.this.getString(R.string.server_user_info_can_not_conn_server) + "(" + errCode + ")", Toast.LENGTH_SHORT).show();
            }
        }

        @Override // com.calnefen.rydrawing.account.LoginResultObserver
        public void onRebindResult(int code) {
            VerifyActivity.this.nextButton.showContentText();
            if (code == 0) {
                VerifyActivity.this.inputMethodManager.hideSoftInputFromWindow(VerifyActivity.this.verifyEdit.getWindowToken(), 0);
                Intent intent = new Intent(VerifyActivity.this, ThirdPartBindActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                VerifyActivity.this.startActivity(intent);
                // The status value 2 goes to the phone key when the account is a mobile number and
                // to the mail key otherwise.
                if (AccountUtils.isMobileNumber(VerifyActivity.this.account)) {
                    SettingsManager.getDefault().putInt2("status_of_bind_phone", 2);
                } else {
                    SettingsManager.getDefault().putInt2("status_of_bind_mail", 2);
                }
                // A new binding shows the email success string; otherwise an email account shows
                // the email string and any other account shows the phone string.
                ToastUtils.makeToast(VerifyActivity.this, VerifyActivity.this.isNewBinding ? R.string.user_info_bind_email_success : AccountUtils.isValidEmail(VerifyActivity.this.account) ? R.string.user_info_bind_email_success : R.string.user_info_bind_phone_success, Toast.LENGTH_LONG).show();
                VerifyActivity.this.finish();
            } else if (code == 1307) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_verify_code_input_limit, Toast.LENGTH_SHORT).show();
                VerifyActivity.this.clearVerifyCode();
            } else if (code == 1305) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_verify_code_incorrect, Toast.LENGTH_SHORT).show();
                VerifyActivity.this.clearVerifyCode();
            } else if (code == 1304) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
                VerifyActivity.this.clearVerifyCode();
            } else {
                // Unknown codes show one failure toast picked by account type, then a second toast
                // picked by account type and isNewBinding.
                ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), AccountUtils.isValidEmail(VerifyActivity.this.account) ? R.string.user_info_bind_email_failed : R.string.user_info_bind_phone_failed, Toast.LENGTH_LONG).show();
                if (AccountUtils.isValidEmail(VerifyActivity.this.account)) {
                    ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), VerifyActivity.this.isNewBinding ? R.string.user_info_bind_phone_failed : R.string.user_info_bind_email_failed, Toast.LENGTH_LONG).show();
                } else {
                    ToastUtils.makeToast(VerifyActivity.this.getApplicationContext(), VerifyActivity.this.isNewBinding ? R.string.user_info_bind_email_failed : R.string.user_info_bind_phone_failed, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override // com.calnefen.rydrawing.account.LoginResultObserver
        public void onSendVerifyCodeResult(boolean success, int codeType, int errorCode) {
            VerifyActivity.this.nextButton.showContentText();
            if (success) {
                if (errorCode == 0) {
                    // countDownHandler is set to null in onDestroy, so a response that arrives late
                    // must not post to it.
                    if (VerifyActivity.this.countDownHandler != null) {
                        // MSG_START_COUNT_DOWN resets counter to 120 or 60, whatever value it
                        // held, so a resend restarts the full countdown.
                        VerifyActivity.this.countDownHandler.sendEmptyMessage(VerifyActivity.MSG_START_COUNT_DOWN);
                        boolean isValidEmail = AccountUtils.isValidEmail(VerifyActivity.this.account);
                        String codeSentTip = String.format(VerifyActivity.this.getString(R.string.login_view_pls_input_phone_verify_code_temp), (VerifyActivity.this.isNewBinding || VerifyActivity.this.isChangeBinding) ? VerifyActivity.this.newPhoneNum : VerifyActivity.this.account);
                        if (isValidEmail) {
                            codeSentTip = String.format(VerifyActivity.this.getString(R.string.login_view_pls_input_email_verify_code_android), (VerifyActivity.this.isNewBinding || VerifyActivity.this.isChangeBinding) ? VerifyActivity.this.newPhoneNum : VerifyActivity.this.account);
                        }
                        ToastUtils.makeToast(VerifyActivity.this, codeSentTip, Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else if (errorCode == 1302) {
                    ToastUtils.makeToast(VerifyActivity.this, R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
                } else if (errorCode == 1310) {
                    ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_sms_over, Toast.LENGTH_SHORT).show();
                } else if (errorCode == 1304) {
                    ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
                } else {
                    ToastUtils.makeToast(VerifyActivity.this, VerifyActivity.this.getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
                }
                VerifyActivity.this.countDownTips.setClickable(true);
                return;
            }
            // Reached only when success is false; this is the only branch that logs the code.
            Logger.error("onSendVerifyCodeResponse", "result code = " + errorCode);
            ToastUtils.makeToast(VerifyActivity.this, VerifyActivity.this.getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
            VerifyActivity.this.countDownTips.setClickable(true);
        }

        @Override // com.calnefen.rydrawing.account.LoginResultObserver
        public void onCheckVerifyCodeResult(boolean success, String sign, int errorCode) {
            VerifyActivity.this.nextButton.showContentText();
            VerifyActivity.this.inputMethodManager.hideSoftInputFromWindow(VerifyActivity.this.verifyEdit.getWindowToken(), 0);
            if (success) {
                // Pre-binding success opens RebindActivity with the account and from_ac, and
                // returns before the other tests run.
                if (VerifyActivity.this.isBindingPre) {
                    Intent intent = new Intent(VerifyActivity.this, RebindActivity.class);
                    intent.putExtra("from_ac", VerifyActivity.this.getIntent().getIntExtra("from_ac", -1));
                    intent.putExtra("account", VerifyActivity.this.account);
                    VerifyActivity.this.startActivity(intent);
                    return;
                }
                if (VerifyActivity.this.isBinding) {
                    // Binding an email account hands over to RegisterActivity with the sign and
                    // code; a phone account is registered here straight away.
                    if (AccountUtils.isValidEmail(VerifyActivity.this.account)) {
                        VerifyActivity.this.startRegisterActivity(sign);
                    } else {
                        // The password is built from the account by buildPassword, and the sign
                        // comes from this check result.
                        AccountManager.getInstance().requestRegister(VerifyActivity.this.account, VerifyActivity.this.buildPassword(VerifyActivity.this.account), sign);
                        // The loading state is shown again because a second request, the
                        // registration, is now pending. Its result arrives in onRegisterResult.
                        VerifyActivity.this.nextButton.showLoading();
                    }
                }
                if (VerifyActivity.this.isResetPwd) {
                    Intent intent = new Intent(VerifyActivity.this, RegisterActivity.class);
                    intent.putExtra("sign", sign);
                    intent.putExtra("account", VerifyActivity.this.account);
                    intent.putExtra("from_ac", VerifyActivity.this.getIntent().getIntExtra("from_ac", -1));
                    intent.putExtra("reset_pwd", true);
                    VerifyActivity.this.startActivity(intent);
                    return;
                }
                return;
            }
            // Failure maps four known codes to strings, falls back to the generic message with the
            // code, and always clears the entry.
            if (errorCode == 1307) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_verify_code_input_limit, Toast.LENGTH_SHORT).show();
            } else if (errorCode == 1305) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_verify_code_incorrect, Toast.LENGTH_SHORT).show();
            } else if (errorCode == 1304) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
            } else if (errorCode == 1301) {
                ToastUtils.makeToast(VerifyActivity.this, R.string.account_already_exist, Toast.LENGTH_SHORT).show();
            } else {
                ToastUtils.makeToast(VerifyActivity.this, VerifyActivity.this.getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")", Toast.LENGTH_SHORT).show();
            }
            VerifyActivity.this.clearVerifyCode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verify_activity_layout);
        this.account = getIntent().getStringExtra("account");
        this.newPhoneNum = getIntent().getStringExtra("new_phone_num");
        this.isBinding = getIntent().getBooleanExtra("isBinding", false);
        this.isLogin = getIntent().getBooleanExtra("isLogin", false);
        this.isBindingPre = getIntent().getBooleanExtra("isBindingPre", false);
        this.isChangeBinding = getIntent().getBooleanExtra("change_binding", false);
        this.isNewBinding = getIntent().getBooleanExtra("newBinding", false);
        this.isResetPwd = getIntent().getBooleanExtra("reset_pwd", false);
        // Without saved state counter stays -1, so startCountDown requests a fresh countdown.
        if (savedInstanceState != null && savedInstanceState.containsKey("counter")) {
            this.counter = savedInstanceState.getInt("counter");
        }
        initViews();
        startCountDown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed so that no message reaches an activity that has been
        // destroyed. The null is checked by onSendVerifyCodeResult.
        this.countDownHandler.removeMessages(MSG_COUNT_DOWN);
        this.countDownHandler.removeMessages(MSG_START_COUNT_DOWN);
        this.countDownHandler = null;
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden before pausing so it does not stay on screen over whatever comes
        // next.
        this.inputMethodManager.hideSoftInputFromWindow(this.verifyEdit.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the remaining seconds under "counter" so that a recreated screen resumes the
        // countdown: a saved 42 shows 42 again and the next tick shows 41.
        outState.putInt("counter", this.counter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unregistering first keeps the callback from being registered twice, since startCountDown
        // already registered it during onCreate.
        CallbackRegistry.unregister(this.verifyCallback);
        CallbackRegistry.register(this.verifyCallback);
        Observable.timer(300L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY)).subscribe(new Consumer<Long>() {

            @Override
            public void accept(Long aLong) throws Exception {
                VerifyActivity.this.showKeyboardOnFocus(VerifyActivity.this.verifyEdit);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Results that arrive while the screen is stopped are not delivered to this activity; only
        // onStart registers it again.
        CallbackRegistry.unregister(this.verifyCallback);
    }

    /**
     * Builds a password from the account: the last six characters after a fixed prefix, so
     * "0123456789" gives the prefix followed by "456789". A null, empty or shorter value gets a
     * fixed fallback string instead.
     */
    private String buildPassword(String phone) {
        int fullLength = TextUtils.isEmpty(phone) ? 0 : phone.length();
        if (fullLength >= 6) {
            return "Ry" + phone.substring(fullLength - 6);
        }
        return "Ry123456";
    }

    /**
     * Opens RegisterActivity for the email binding path, passing the sign, account, typed code and
     * the caller's from_ac value (-1 when absent).
     */
    private void startRegisterActivity(String sign) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("sign", sign);
        intent.putExtra("account", this.account);
        intent.putExtra("verifyCode", this.verifyEdit.getText().toString().trim());
        intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
        startActivity(intent);
    }

    private void updateCountDownText(int count) {
        // Shows the resend label followed by the remaining seconds in brackets, using the seconds
        // format string with count as its argument.
        this.countDownTips.setText(getString(R.string.login_view_reSend) + "(" + String.format(getString(R.string.write_board_state_sync_alert_format_time_sec_android), String.valueOf(count)) + ")");
    }

    /**
     * Acts only when the field is focusable: it turns focusability off, then hides the keyboard if
     * the input method manager is active.
     */
    private void hideKeyboardAndUnfocus(EditText editText) {
        if (editText.isFocusable()) {
            editText.setFocusable(false);
            if (this.inputMethodManager.isActive()) {
                this.inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Turns focusability back on in both touch and non-touch modes, which undoes
     * hideKeyboardAndUnfocus, then requests focus and forces the soft keyboard to open.
     */
    private void showKeyboardOnFocus(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();
        this.inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
}
