/*
 * Lets a user replace the phone number or email bound to the account in the "account" launch
 * extra. Whether that extra is a valid email picks email or phone mode, which sets the title, tip,
 * hint, keyboard type, length cap and validator. Tapping next shows a loading state and asks
 * AccountManager to check the new value. RebindCallback gets the result and either requests a
 * verification code or shows a dialog or toast; a successful send opens VerifyActivity. The
 * callback is registered in onCreate, registered again in each onStart and removed in each onStop.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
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
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * change binding phone or changing bound email activity
 *
 */
public class RebindActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private EditText newPhoneEdit;
    private LoadingButton2 changeBindButton;
    private InputMethodManager inputMethodManager;
    private TextView changeBindTitle;
    private TextView bindNewTips;
    /**
     * Created once in registerCallback and reused by every unregister/register pair in onStart and
     * onStop, so the registry is handed the same instance each time.
     */
    private RebindCallback accountCallback;

    private FocusIndicator focusIndicator;

    /**
     * Each handler reads newPhoneEdit when the result arrives, so the value passed on is whatever
     * the field holds at that moment, not a copy taken when next was tapped.
     */
    class RebindCallback extends LoginResultObserver {

        public RebindCallback(Context context) {
            super(context);
        }

        @Override
        public void onAccountInfoChecked(int resultCode, boolean isExist,
                                         String account, String name,
                                         String icon) {
            // The loading state is cleared first, so every result code, including those that only
            // toast, puts the button back to its label.
            changeBindButton.showContentText();
            // Code 1300 moves straight on to requesting a verification code for the trimmed new
            // value.
            if (resultCode == 1300) {
                String phoneNum = newPhoneEdit.getText().toString().trim();
                AccountManager.getInstance().requestSendVerifyCode(phoneNum, 1);
            } else if (resultCode == 1301) {
                // Code 1301 hides the keyboard before the dialog. The message resource depends on
                // whether the current account extra is an email, not on the new value.
                inputMethodManager.hideSoftInputFromWindow(newPhoneEdit.getWindowToken(), 0);
                CustomDialog.NormalDialogBuilder builder = new CustomDialog.NormalDialogBuilder(RebindActivity.this);
                builder.setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                        .setMessage(AccountUtils.isValidEmail(getIntent().getStringExtra("account")) ?
                                R.string.user_info_bind_email_alert_already_bind :
                                R.string.user_info_bind_phone_alert_already_bind)
                        .setPositiveButton(R.string.user_info_bind_phone_email_alert_already_bind_got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing also empties the field, and the text watcher then
                                // re-evaluates the empty text before the user types again.
                                dialog.dismiss();
                                newPhoneEdit.setText("");
                            }
                        });
                builder.create().show();
            } else {
                // Any other code, for example 1305, shows the connection-failure string followed
                // by "(1305)".
                String tipContent = getString(R.string.server_user_info_can_not_conn_server) + "(" + resultCode + ")";
                ToastUtils.makeToast(RebindActivity.this, tipContent, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Only isSuccess with code 0 moves on. On the success path, 1302, 1310 and 1304 each get
         * their own toast. On the failure path only 1302 is singled out; every other code gets the
         * generic toast with the code appended.
         */
        @Override
        public void onSendVerifyCodeResult(boolean isSuccess, int codeType, int resultCode) {
            if (isSuccess) {
                if (resultCode == 0) {
                    Intent intent = new Intent(RebindActivity.this, VerifyActivity.class);
                    // Requires the "account" extra to be present, since trim is called on it
                    // directly.
                    intent.putExtra("account", getIntent().getStringExtra("account").trim());
                    // The edited value goes out under "new_phone_num" in both modes, so in email
                    // mode this extra carries the new email address.
                    intent.putExtra("new_phone_num", newPhoneEdit.getText().toString().trim());
                    intent.putExtra("change_binding", true);
                    startActivity(intent);
                } else {
                    Logger.error("onSendVerifyCodeResponse", "result code = " + resultCode);
                    if (resultCode == 1302) {
                        ToastUtils.makeToast(RebindActivity.this, R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
                    } else if (resultCode == 1310) {
                        ToastUtils.makeToast(RebindActivity.this, R.string.server_user_info_sms_over, Toast.LENGTH_SHORT).show();
                    } else if (resultCode == 1304) {
                        ToastUtils.makeToast(RebindActivity.this, R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
                    } else {
                        String tipContent = getString(R.string.server_user_info_can_not_conn_server) + "(" + resultCode + ")";
                        ToastUtils.makeToast(RebindActivity.this, tipContent, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (resultCode == 1302) {
                    ToastUtils.makeToast(RebindActivity.this, R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
                } else {
                    String tipContent = getString(R.string.server_user_info_can_not_conn_server) + "(" + resultCode + ")";
                    ToastUtils.makeToast(RebindActivity.this, tipContent, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * onCreate calls this after initViews, so the views the handlers touch are already in place.
     */
    private void registerCallback() {
        accountCallback = new RebindCallback(RebindActivity.this);
        CallbackRegistry.register(accountCallback);
    }

    private void initViews() {
        changeBindButton = findViewById(R.id.change_bind_btn);
        // Starts disabled; only the text watcher below turns it on, once the field holds a value
        // that passes the mode's validator.
        changeBindButton.setEnabled(false);
        changeBindButton.setContentText(R.string.login_view_next);
        changeBindButton.setOnClickListener(this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        changeBindTitle = findViewById(R.id.account_change_bind_textview);
        bindNewTips = findViewById(R.id.bind_new_tips);

        // The mode is fixed for the life of the screen. isEmail is read once here and captured by
        // the watcher, input type and length filter below.
        String account = getIntent().getStringExtra("account");
        boolean isEmail = AccountUtils.isValidEmail(account);

        newPhoneEdit = findViewById(R.id.new_phone_et);
        newPhoneEdit.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));

        String textHtml;
        // In phone mode the tip gets the masked number wrapped in a font tag with a fixed color,
        // and Html.fromHtml below turns that tag into styling.
        if (!isEmail) {
            textHtml = String.format(getResources().getString(R.string.user_info_bind_phone_chanage_tips_android),
                    "<font color='" + "#2892ff" + "'>" + AccountUtils.maskPhoneNumber(account) + "</font>");
            changeBindTitle.setText(R.string.user_info_phone_view_change_phone);
            newPhoneEdit.setHint(R.string.user_info_bind_phone_pls_input_new_phone);
        } else {
            textHtml = String.format(getResources().getString(R.string.user_info_bind_email_tips_android),
                    "<font color='" + "#2892ff" + "'>" + AccountUtils.maskEmail(account) + "</font>");
            changeBindTitle.setText(R.string.user_info_email_view_change_email);
            newPhoneEdit.setHint(R.string.user_info_bind_email_pls_input_new_email);
        }
        bindNewTips.setText(Html.fromHtml(textHtml));

        // Mirrors the field's focus through the focus listener set further down.
        focusIndicator = (FocusIndicator) findViewById(R.id.focus_indicator_4);
        newPhoneEdit = findViewById(R.id.new_phone_et);
        newPhoneEdit.requestFocus();
        newPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole text is re-checked after every edit. For example, in phone mode the
                // button stays off until isMobileNumber accepts the complete string.
                if (!isEmail) {
                    if (AccountUtils.isMobileNumber(s.toString())) {
                        changeBindButton.setEnabled(true);
                    } else {
                        changeBindButton.setEnabled(false);
                    }
                } else {
                    if (AccountUtils.isValidEmail(s.toString())) {
                        changeBindButton.setEnabled(true);
                    } else {
                        changeBindButton.setEnabled(false);
                    }
                }
            }
        });
        newPhoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);
            }
        });
        // Email mode gets an email-address text keyboard and phone mode a phone keypad.
        newPhoneEdit.setInputType(isEmail ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                : InputType.TYPE_CLASS_PHONE);
        // Caps input at 100 characters for email and 11 for phone; the filter drops any characters
        // typed past the cap.
        InputFilter[] filters = {new InputFilter.LengthFilter(isEmail ? 100 : 11)};
        newPhoneEdit.setFilters(filters);
        // Fetched here and used later by the delayed runnable, the callback and the lifecycle
        // methods, so those need initViews to have run.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Forces the keyboard 200 ms after setup. onStart schedules another attempt at 300 ms
        // through showKeyboard.
        newPhoneEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(newPhoneEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    /**
     * Closes this screen when a login success is reported, skipping finish if the activity is
     * already finishing.
     */
    @Override
    protected void onLoginSuccess() {
        if (isFinishing()) {
            return;
        }
        finish();
    }

    @Override
    public void onClick(View view) {
        // Back hides the keyboard before finishing, so it does not stay up over the screen
        // underneath.
        if (view.getId() == R.id.back_btn) {
            inputMethodManager.hideSoftInputFromWindow(newPhoneEdit.getWindowToken(), 0);
            finish();
        } else if (view.getId() == R.id.change_bind_btn) {
            // The loading state lasts until onAccountInfoChecked calls showContentText.
            changeBindButton.showLoading();
            // Sends the trimmed new value for checking; the outcome comes back through
            // onAccountInfoChecked.
            AccountManager.getInstance().requestCheckUsername(newPhoneEdit.getText().toString().trim(),
                    0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_rebind);
        initViews();
        registerCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard while the window token is still valid, before the base pause runs.
        inputMethodManager.hideSoftInputFromWindow(newPhoneEdit.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate already registered the callback. Unregistering first makes the pair behave the
        // same on the first start and after onStop has removed it.
        CallbackRegistry.unregister(accountCallback);
        CallbackRegistry.register(accountCallback);
        // 300 ms after each start, the field is refocused and the keyboard forced on the main
        // thread. Binding to DESTROY drops the timer if the activity is destroyed first.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Long>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long value) throws Exception {
                        showKeyboard(newPhoneEdit);
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the callback while the screen is stopped; onStart adds it back.
        CallbackRegistry.unregister(accountCallback);
    }

    /**
     * Turns focusability off, so the field cannot take focus again until showKeyboard restores it.
     * Does nothing if the field is already non-focusable.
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
     * Reverses hideKeyboard by restoring focusability, including in touch mode, then takes focus
     * and forces the soft keyboard.
     */
    private void showKeyboard(EditText edit) {
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        edit.findFocus();
        inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }
}
