/*
 * Collects the phone number or email to bind, chosen by the account_type extra, and enables Next
 * only while the text passes the matching AccountUtils check. Next puts the button into its
 * loading state and asks AccountManager to check the trimmed input, then waits for BindCallback. A
 * check result of 1300 chains to a verify-code request, and a successful send opens VerifyActivity
 * with the input marked as a new binding. The callback is registered in onCreate, registered again
 * on each onStart and removed on onStop. The keyboard is forced up after setup and again shortly
 * after each start, and hidden on pause or back.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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
import com.calnefen.rydrawing.util.InputMethodLeakUtil;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * Screen for entering a new phone number or email to bind. Next sends the trimmed input through
 * requestCheckUsername, and BindCallback handles the replies.
 */
public class NewBindActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of the account_type extra; TYPE_EMAIL switches the tip text, hint, input type, length
     * limit, validator and already-bound message to their email forms.
     */
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_EMAIL = 2;

    private ImageView backButton;

    private TextView tipsView;

    private EditText inputEdit;

    private LoadingButton2 nextButton;

    private InputMethodManager inputMethodManager;

    /**
     * Created once in onCreate and reused for every register and unregister call, so all of them
     * refer to the same object.
     */
    private BindCallback callback;

    private FocusIndicator focusIndicator;

    private int accountType = TYPE_PHONE;

    private void setupCallback() {
        callback = new BindCallback(this);
        CallbackRegistry.register(callback);
    }

    private void initViews() {
        nextButton = findViewById(R.id.change_bind_btn);
        nextButton.setEnabled(false);
        nextButton.setContentText(R.string.login_view_next);
        nextButton.setOnClickListener(this);

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        focusIndicator = findViewById(R.id.focus_indicator_3);

        tipsView = findViewById(R.id.bind_new_tips);

        // Read once here; the watcher below keeps this value, so validation follows the type the
        // screen was built with.
        boolean isEmail = accountType == TYPE_EMAIL;

        tipsView = findViewById(R.id.account_bind_textview);
        tipsView.setText(isEmail ? R.string.login_view_email_bind : R.string.user_info_phone_view_bind_phone);
        findViewById(R.id.edit_layout).setOnClickListener(this);
        inputEdit = findViewById(R.id.new_phone_et);
        inputEdit.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));
        inputEdit.setHint(isEmail ? R.string.login_view_enter_email : R.string.login_view_enter_phone);
        inputEdit.requestFocus();
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit on the untrimmed text, so the button follows the latest
                // content; clearing the field always leaves it disabled.
                if ((!isEmail && AccountUtils.isMobileNumber(editable.toString()))) {
                    nextButton.setEnabled(true);
                } else if (isEmail && AccountUtils.isValidEmail(editable.toString())) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }
        });

        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);
            }
        });

        // Phone input is capped at 11 characters and email at 100, so a paste of 15 digits keeps
        // only the first 11.
        InputFilter[] filters = new InputFilter[1];
        inputEdit.setInputType(isEmail ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) : InputType.TYPE_CLASS_PHONE);
        filters[0] = new InputFilter.LengthFilter(isEmail ? 100 : 11);
        inputEdit.setFilters(filters);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The 200 ms delay lets the window attach before the keyboard is forced up.
        inputEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(inputEdit,
                        InputMethodManager.SHOW_FORCED);
            }
        }, 200);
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
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.edit_layout) {
            showKeyboard(inputEdit);
        } else if (id == R.id.back_btn) {
            // Hides the keyboard before finishing so it does not stay on screen over the previous
            // activity.
            inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            finish();
        } else if (id == R.id.change_bind_btn) {
            // The loading state is cleared by the first line of onAccountInfoChecked, whatever the
            // result.
            nextButton.showLoading();
            AccountManager.getInstance().requestCheckUsername(inputEdit.getText().toString().trim(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_new_bind);
        // When the extra is missing this falls back to email mode, not the field's phone default.
        // It must run before initViews, which reads accountType.
        accountType = getIntent().getIntExtra("account_type", TYPE_EMAIL);
        initViews();
        setupCallback();
    }

    @Override
    protected void onDestroy() {
        // The leak helper runs before super.onDestroy while the activity is still intact.
        InputMethodLeakUtil.fixInputMethodManagerLeak(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard whenever the screen loses the foreground, including when
        // VerifyActivity is opened.
        inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        super.onPause();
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
                        showKeyboard(inputEdit);
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once stopped, replies from AccountManager no longer reach this screen until the next
        // onStart.
        CallbackRegistry.unregister(callback);
    }

    /**
     * Inner class so it can reach the views and accountType of the enclosing activity.
     */
    class BindCallback extends LoginResultObserver {

        public BindCallback(Context context) {
            super(context);
        }

        @Override
        public void onAccountInfoChecked(int result, boolean isExist, String account, String name, String icon) {
            // Ends the loading state before branching, so the button is usable again on every
            // result.
            nextButton.showContentText();
            // Only 1300 moves on to requestSendVerifyCode with the same trimmed input. 1301 shows
            // the already-bound alert, and any other result shows a toast.
            if (result == 1300) {
                AccountManager.getInstance().requestSendVerifyCode(inputEdit.getText().toString().trim(), 1);
            } else if (result == 1301) {
                // The keyboard is hidden first so the dialog is not covered by it.
                inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                CustomDialog.NormalDialogBuilder builder = new CustomDialog.NormalDialogBuilder(NewBindActivity.this);
                builder.setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title).setMessage(accountType == TYPE_EMAIL ? R.string.user_info_bind_email_alert_already_bind : R.string.user_info_bind_phone_alert_already_bind).setSingleButton(R.string.user_info_bind_phone_email_alert_already_bind_got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clearing the text fires the watcher, which disables Next until a new
                        // value is typed.
                        inputEdit.setText("");
                    }
                });
                builder.create().show();
            } else {
                // Unhandled results show the generic message with the code appended, e.g. result
                // 1500 gives the message followed by "(1500)".
                String error_tips = getString(R.string.server_user_info_can_not_conn_server) + "(" + result + ")";
                ToastUtils.makeToast(NewBindActivity.this, error_tips,
                        Toast.LENGTH_SHORT).show();
                return;
            }

        }

        @Override
        public void onSendVerifyCodeResult(boolean result, int actionType, int errCode) {
            if (result) {
                if (errCode == 0) {
                    Intent intent = new Intent(NewBindActivity.this, VerifyActivity.class);
                    // Both extras carry the same trimmed input read at reply time, so editing the
                    // field after tapping Next changes what is passed on.
                    intent.putExtra("new_phone_num", inputEdit.getText().toString().trim());
                    intent.putExtra("account", inputEdit.getText().toString().trim());
                    intent.putExtra("newBinding", true);
                    startActivity(intent);
                } else {
                    // Logged only for replies marked successful that still carry a non-zero code;
                    // 1302 and 1304 get their own toasts and anything else gets the generic one.
                    Logger.error("onSendVerifyCodeResponse", "result code = " + errCode);
                    if (errCode == 1302) {
                        ToastUtils.makeToast(NewBindActivity.this,
                                R.string.login_view_pls_input_valid_mobile,
                                Toast.LENGTH_SHORT).show();
                    } else if (errCode == 1304) {
                        ToastUtils.makeToast(NewBindActivity.this,
                                R.string.server_user_info_get_verify_code_too_frequently,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        String error_tips = getString(R.string.server_user_info_can_not_conn_server)
                                + "(" + errCode + ")";
                        ToastUtils.makeToast(NewBindActivity.this, error_tips,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A failed send reuses the 1302 toast; all other codes fall to the generic message
                // with the code.
                if (errCode == 1302) {
                    ToastUtils.makeToast(NewBindActivity.this, R.string.login_view_pls_input_valid_mobile,
                            Toast.LENGTH_SHORT).show();
                } else {
                    String error_tips = getString(R.string.server_user_info_can_not_conn_server) + "(" + errCode + ")";
                    ToastUtils.makeToast(NewBindActivity.this, error_tips,
                            Toast.LENGTH_SHORT).show();
                }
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
