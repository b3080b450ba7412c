/*
 * Runs the login screen, where the user types a phone number or an email address and picks the
 * mode with two tabs. The starting mode comes from saved state, or from the "from_item" extra (7
 * email, 6 phone, anything else by locale). The field watchers enable the next button only when
 * the text is valid for the current mode. Pressing the button asks AccountManager to check the
 * username. Results arrive on the inner AccountCallback, which is registered with CallbackRegistry
 * while the activity is started and then opens PasswordActivity, or requests a verification code
 * and opens VerifyActivity. Every handler reads the shared loginMode field to decide which input
 * field to use.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.note.NoteActivityCallback;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.InputMethodLeakUtil;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every clickable view that initViews wires up, and onClick tells
 * them apart by view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned at the end of initViews, so the keyboard helpers must not run before onCreate has
     * called initViews.
     */
    private InputMethodManager inputMethodManager;
    /**
     * The two tab fields are bound to item1 or item2 depending on locale and the mainland-phone
     * setting, so their ids differ from launch to launch.
     */
    private TextView phoneTab;
    private TextView mailTab;

    /**
     * Only one of the two inputs is visible at a time; refreshModeViews switches them by
     * loginMode.
     */
    private EditText phoneInput;

    private EditText mailInput;

    /**
     * Starts disabled, is turned on and off by the text watchers, and is switched to its loading
     * look while a username check is pending.
     */
    private LoadingButton2 loginButton;

    /**
     * One indicator shared by both inputs, driven by whichever field last changed focus.
     */
    private FocusIndicator focusIndicator;

    private TextView registerTips;
    /**
     * Created in registerCallback and re-registered or removed in onStart and onStop.
     */
    private AccountCallback accountCallback;
    /**
     * Saves the button's enabled flag across recreation; onRestoreInstanceState applies it again.
     */
    private static final String KEY_NEXT_BTN_ENABLED = "is_next_btn_enabled";
    private static final int MODE_PHONE = 1;
    private static final int MODE_EMAIL = 2;
    private static final String KEY_LOGIN_MODE = "login_mode";
    /**
     * Starts true and is only reassigned in onBackPressed, from the "keep_alive" extra, when
     * fromAc is 100.
     */
    private boolean keepAlive = true;

    /**
     * The default is overwritten by checkProcessRestart before initViews reads it.
     */
    private int loginMode = MODE_PHONE;
    private ImageView backBtn;
    /**
     * Both read -1 when the launching intent lacks the extra, and are saved and restored through
     * the instance bundle.
     */
    private int fromAc;
    private int fromItem;

    /**
     * The order matters: checkProcessRestart sets fromItem and loginMode, and initViews uses them
     * for the tab labels and for refreshModeViews. The callback is registered only after the views
     * it touches exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_login_layout);
        checkProcessRestart(savedInstanceState);
        initViews();
        registerCallback();
        checkForUpdate();
    }


    /**
     * Overridden with an empty body, so calls to it on this activity do nothing. The screen closes
     * through onLoginSuccess, the back button or onBackPressed.
     */
    @Override
    protected void finishIfNotFinishing() {

    }

    /**
     * The isFinishing guard keeps a repeated success notice from calling finish again.
     */
    @Override
    protected void onLoginSuccess() {
        if (isFinishing()) {
            return;
        }
        finish();
    }

    /**
     * Writes only when the stored "login_type" is already 6 or 7. For example, stored 6 and called
     * with 7 gives 7, while a stored 0 stays 0. Callers pass 6 in phone mode and 7 in email mode.
     */
    public void saveLoginType(int loginType) {
        if (SettingsManager.getDefault().getInt("login_type") == 6 || SettingsManager.getDefault().getInt("login_type") == 7) {
            SettingsManager.getDefault().putInt2("login_type", loginType);
        }
    }

    /**
     * Sets the same "is_from_login_activity" flag as the back_btn click before closing.
     */
    @Override
    public void onBackPressed() {
        SettingsManager.getDefault().putBoolean2("is_from_login_activity", true);
        this.finish();
        if (fromAc == 100) {
            keepAlive = getIntent().getBooleanExtra("keep_alive", true);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the background picks the field by isShown rather than by loginMode. It drops
        // that field's focus and hides the keyboard.
        if (v.getId() == R.id.parent_login_layout) {
            if (phoneInput.isShown()) {
                clearFocusOf(phoneInput);
                inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
            } else {
                clearFocusOf(mailInput);
                inputMethodManager.hideSoftInputFromWindow(mailInput.getWindowToken(), 0);
            }
        } else if (v.getId() == R.id.back_btn) {
            // Hides the keyboard through the current field's window token before finish, so the
            // keyboard is dismissed along with the screen.
            SettingsManager.getDefault().putBoolean2("is_from_login_activity", true);
            if (loginMode == MODE_PHONE) {
                inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
            } else {
                inputMethodManager.hideSoftInputFromWindow(mailInput.getWindowToken(), 0);
            }
            this.finish();
        } else if (v.getId() == R.id.edit_layout || v.getId() == R.id.login_account_phone || v.getId() == R.id.login_account_mail) {
            // A tap on the edit area or on either input raises the keyboard for the field of the
            // current mode, whichever of those views was tapped.
            if (loginMode == MODE_PHONE) {
                showKeyboardFor(phoneInput);
            } else {
                showKeyboardFor(mailInput);
            }
        } else if (v.getId() == R.id.login_textview_item1) {
            // Which view is item1 depends on locale and the mainland-phone flag: it is either the
            // phone tab or the email tab, so the branches below map the same click to opposite
            // modes.
            if (!findViewById(R.id.login_textview_item1).isSelected()) {
                // Focus is dropped only when the tab was not already selected, so tapping the
                // active tab again keeps the field focused. Whatever the mode, phoneInput is the
                // field cleared.
                clearFocusOf(phoneInput);
            }
            findViewById(R.id.login_textview_item1).setSelected(true);
            findViewById(R.id.login_textview_item2).setSelected(false);
            if (phoneTab.getId() == R.id.login_textview_item1) {
                phoneTab.setTextColor(getResources().getColor(R.color.login_mode_select));
                mailTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
                loginMode = MODE_PHONE;
                // refreshModeViews empties both fields, so switching tabs discards whatever was
                // typed.
                refreshModeViews();

                // The keyboard is raised 100 ms later on the main thread, after refreshModeViews
                // has just changed which field is visible. Binding to DESTROY disposes the timer
                // if the activity is destroyed before it fires.
                Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                showKeyboardFor(phoneInput);
                            }
                        });

                if (loginMode == MODE_PHONE) {
                    if (!AccountUtils.isChineseLocale()) {
                        ToastUtils.makeToast(LoginActivity.this,
                                R.string.login_view_waring_login_for_not_chinese,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Records an analytics event named after the tab the user picked.
                MobclickAgent.onEvent(this, "tap_use_phone");

            } else {
                phoneTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
                mailTab.setTextColor(getResources().getColor(R.color.login_mode_select));
                loginMode = MODE_EMAIL;
                refreshModeViews();
                Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                showKeyboardFor(mailInput);
                            }
                        });
                if (loginMode == MODE_PHONE) {
                    if (!AccountUtils.isChineseLocale()) {
                        ToastUtils.makeToast(LoginActivity.this,
                                R.string.login_view_waring_login_for_not_chinese,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                MobclickAgent.onEvent(this, "tap_use_email");
            }
            // Runs after loginMode is set, so the tip matches the newly chosen mode.
            updateRegisterTips(loginMode);
        } else if (v.getId() == R.id.login_textview_item2) {
            if (!findViewById(R.id.login_textview_item2).isSelected()) {
                clearFocusOf(phoneInput);
            }
            findViewById(R.id.login_textview_item1).setSelected(false);
            findViewById(R.id.login_textview_item2).setSelected(true);
            // Unlike the item1 branch, this one decides by locale instead of comparing tab ids. In
            // a Chinese locale item2 selects email mode; otherwise it selects phone mode.
            if (LocaleUtils.isChineseLocale()) {
                phoneTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
                mailTab.setTextColor(getResources().getColor(R.color.login_mode_select));
                loginMode = MODE_EMAIL;
                refreshModeViews();
                Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                showKeyboardFor(mailInput);
                            }
                        });

                if (loginMode == MODE_PHONE) {
                    if (!AccountUtils.isChineseLocale()) {
                        ToastUtils.makeToast(LoginActivity.this,
                                R.string.login_view_waring_login_for_not_chinese,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                MobclickAgent.onEvent(this, "tap_use_email");
            } else {
                phoneTab.setTextColor(getResources().getColor(R.color.login_mode_select));
                mailTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
                loginMode = MODE_PHONE;
                refreshModeViews();
                Observable.timer(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                showKeyboardFor(phoneInput);
                            }
                        });
                if (loginMode == MODE_PHONE) {
                    if (!AccountUtils.isChineseLocale()) {
                        ToastUtils.makeToast(LoginActivity.this,
                                R.string.login_view_waring_login_for_not_chinese,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                MobclickAgent.onEvent(this, "tap_use_phone");
            }
            updateRegisterTips(loginMode);
        } else if (v.getId() == R.id.login_btn) {
            // When offline, a toast is shown and the method returns before showLoading, so no
            // request is sent and the button keeps its normal look.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                return;
            }
            // The loading look is reverted by showContentText at the start of
            // AccountCallback.onAccountInfoChecked.
            loginButton.showLoading();
            AccountManager accountManager = AccountManager.getInstance();
            if (loginMode == MODE_PHONE) {
                // The text is sent untrimmed here, while the follow-up requests in AccountCallback
                // send the trimmed text.
                accountManager.requestCheckUsername(phoneInput.getText().toString(), 0);
            } else {
                accountManager.requestCheckUsername(mailInput.getText().toString(), 0);
            }
        }
    }

    /**
     * Looks up a service object by the route "/note/service". When the lookup yields null, the
     * update check is skipped.
     */
    private void checkForUpdate() {
        NoteActivityCallback callback = (NoteActivityCallback)
                ARouter.getInstance().build("/note/service").navigation();
        if (callback != null) {
            callback.checkUpdate();
        }
    }

    /**
     * The input-method workaround runs before super.onDestroy, while the activity is still whole.
     */
    @Override
    protected void onDestroy() {
        InputMethodLeakUtil.fixInputMethodManagerLeak(this);
        super.onDestroy();
    }

    /**
     * Only phoneInput is filled here, while initViews fills both fields. Because setIntent is not
     * called, getIntent() keeps returning the launching intent for the "from_ac" reads in
     * AccountCallback.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String account = intent.getStringExtra("account");
        if (TextUtils.isEmpty(account)) {// 如果没有携带账户信息则不显示的
            return;
        }
        // Setting the text fires the phone watcher, which re-checks the button against the current
        // mode. The cursor is then moved to the end.
        phoneInput.setText(account);
        phoneInput.setSelection(phoneInput.getText().length());
    }

    /**
     * Hides the keyboard of the current field before the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        if (loginMode == MODE_PHONE) {
            inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
        } else {
            inputMethodManager.hideSoftInputFromWindow(mailInput.getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * The framework calls this after onStart, and only with a non-null bundle. The saved flag is
     * applied again because initViews starts the button disabled and refreshModeViews clears both
     * fields.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean nextBtnEnabled = savedInstanceState.getBoolean(KEY_NEXT_BTN_ENABLED);
        loginButton.setEnabled(nextBtnEnabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * These keys are read back by checkProcessRestart, and the enabled flag by
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("from_ac", fromAc);
        outState.putInt("from_item", fromItem);
        outState.putInt(KEY_LOGIN_MODE, loginMode);
        outState.putBoolean(KEY_NEXT_BTN_ENABLED, loginButton.isEnabled());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unregistering first keeps the observer registered once, since registerCallback
        // already registered it in onCreate; onStop removes it, so account results are delivered
        // only while the activity is started.
        CallbackRegistry.unregister(accountCallback);
        CallbackRegistry.register(accountCallback);

        // Each start raises the keyboard for the current field after 300 ms, bound to DESTROY like
        // the tab timers.
        if (loginMode == MODE_PHONE) {
            Observable.timer(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            showKeyboardFor(phoneInput);
                        }
                    });
        } else {
            Observable.timer(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            showKeyboardFor(mailInput);
                        }
                    });
        }
    }

    /**
     * Removing the observer here means account results that arrive while stopped are not handled
     * by this screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        CallbackRegistry.unregister(accountCallback);
    }

    /**
     * Acts only while the field is focusable. Making it non-focusable drops its focus, and
     * showKeyboardFor turns focusability back on.
     */
    private void clearFocusOf(EditText view) {
        if (view.isFocusable()) {
            view.setFocusable(false);
            inputMethodManager.isActive();
        }
    }

    /**
     * Shows the field for the current mode, recolours the tabs and empties both fields; clearing
     * fires both watchers, which re-evaluate the empty text. The length filters are then set
     * again.
     */
    private void refreshModeViews() {
        if (loginMode == MODE_PHONE) {
            phoneInput.setVisibility(View.VISIBLE);
            mailInput.setVisibility(View.GONE);
            phoneTab.setTextColor(getResources().getColor(R.color.login_mode_select));
            mailTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
        } else {
            phoneInput.setVisibility(View.GONE);
            mailInput.setVisibility(View.VISIBLE);
            phoneTab.setTextColor(getResources().getColor(R.color.login_mode_not_select));
            mailTab.setTextColor(getResources().getColor(R.color.login_mode_select));
        }
        phoneInput.setText("");
        mailInput.setText("");
        // Input is capped at 11 characters for phone and 100 for email; for example, pasting 12
        // digits into the phone field keeps only the first 11.
        InputFilter[] filters = {new InputFilter.LengthFilter(11)};
        InputFilter[] mailFilters = {new InputFilter.LengthFilter(100)};
        phoneInput.setFilters(filters);
        mailInput.setFilters(mailFilters);
    }

    /**
     * Any mode other than MODE_PHONE gets the email-address tip.
     */
    private void updateRegisterTips(int mode) {
        registerTips.setText(mode == MODE_PHONE ? R.string.server_user_info_varify_phone_num
                : R.string.server_user_info_varify_email_address);
    }

    /**
     * The first block sets up the button, the back arrow and the tabs, and the second sets up the
     * inputs. refreshModeViews and the prefill run after both.
     */
    private void initViews() {
        {
            findViewById(R.id.parent_login_layout).setOnClickListener(this);
            findViewById(R.id.edit_layout).setOnClickListener(this); // 显示键盘
            registerTips = (TextView) findViewById(R.id.tv_register_tips);
            updateRegisterTips(loginMode);

            loginButton = (LoadingButton2) findViewById(R.id.login_btn);
            loginButton.setEnabled(false);
            loginButton.setContentText(R.string.login_view_next);
            loginButton.setOnClickListener(this);
            backBtn = (ImageView) findViewById(R.id.back_btn);
            backBtn.setOnClickListener(this);

            // There are three cases. With the mainland flag on and a Chinese locale, item1 is
            // phone and item2 is email, keeping their layout labels. With the flag on and any
            // other locale, item1 is email and item2 is phone, with the labels set here. With the
            // flag off, item1 is email and the phone tab is hidden.
            if (SettingsManager.getDefault().getBoolean("is_china_mainland_phone_login_show")) {
                if (LocaleUtils.isChineseLocale()) { //支持手机、邮箱登录
                    phoneTab = findViewById(R.id.login_textview_item1);
                    mailTab = findViewById(R.id.login_textview_item2);
                } else {
                    mailTab = findViewById(R.id.login_textview_item1);
                    phoneTab = findViewById(R.id.login_textview_item2);
                    mailTab.setText(R.string.login_view_email_login);
                    phoneTab.setText(R.string.login_view_phone_login);
                }
            } else { //只支持邮箱,且UI上不显示手机
                mailTab = findViewById(R.id.login_textview_item1);
                phoneTab = findViewById(R.id.login_textview_item2);
                mailTab.setText(R.string.login_view_email_login);
                phoneTab.setVisibility(View.GONE);
            }

            phoneTab.setOnClickListener(this);
            mailTab.setOnClickListener(this);
            // Replaces the labels set above with the bind labels unless fromItem is 6 or 7. For
            // example, a launch without "from_item" (-1) shows the bind labels.
            if (fromItem != 6 && fromItem != 7) {
                phoneTab.setText(R.string.login_view_phone_bind);
                mailTab.setText(R.string.login_view_email_bind);
            }

            // Japanese and the locales LocaleUtils reports as supported get the tab size from
            // login_third_part_european_title_text_size, applied in raw pixels.
            if (LocaleUtils.isJapanese() || LocaleUtils.isSupportedLanguage()) {
                phoneTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        UiUtils.getDimen(this, R.dimen.login_third_part_european_title_text_size));
                mailTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        UiUtils.getDimen(this, R.dimen.login_third_part_european_title_text_size));

            }


        }
        {
            phoneInput = (EditText) findViewById(R.id.login_account_phone);
            mailInput = (EditText) findViewById(R.id.login_account_mail);
            phoneInput.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));
            mailInput.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));
            phoneInput.setOnClickListener(this);
            mailInput.setOnClickListener(this);
            focusIndicator = (FocusIndicator) findViewById(R.id.focus_indicator_1);

            InputFilter[] filters = {new InputFilter.LengthFilter(11)};
            InputFilter[] mailFilters = {new InputFilter.LengthFilter(100)};
            phoneInput.setFilters(filters);
            mailInput.setFilters(mailFilters);

            // The watcher validates by loginMode rather than by which field it belongs to, and the
            // mail watcher below is identical. Either field's change therefore checks the text
            // against the current mode.
            phoneInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (loginMode == MODE_PHONE) {
                        loginButton.setEnabled(AccountUtils.isMobileNumber(s.toString()));
                    } else {
                        loginButton.setEnabled(AccountUtils.isValidEmail(s.toString()));
                    }
                }
            });

            mailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (loginMode == MODE_PHONE) {
                        loginButton.setEnabled(AccountUtils.isMobileNumber(s.toString()));
                    } else {
                        loginButton.setEnabled(AccountUtils.isValidEmail(s.toString()));
                    }
                }
            });

            // Both inputs report to the same indicator, so it shows the focus of whichever field
            // changed last.
            phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    focusIndicator.setFocus(hasFocus);
                }
            });

            mailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    focusIndicator.setFocus(hasFocus);
                }
            });

            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // The prefill has to follow refreshModeViews, because that call empties both fields. The
        // account extra goes into both, so it survives either mode.
        refreshModeViews();
        String account = getIntent().getStringExtra("account");
        if (!TextUtils.isEmpty(account)) {
            phoneInput.setText(account);
            phoneInput.setSelection(phoneInput.getText().length());
            mailInput.setText(account);
            mailInput.setSelection(mailInput.getText().length());
        }
    }

    /**
     * This first registration happens in onCreate; onStart unregisters before registering, so the
     * observer is never added twice.
     */
    private void registerCallback() {
        accountCallback = new AccountCallback(this);
        CallbackRegistry.register(accountCallback);
    }

    /**
     * A null bundle means a fresh launch, and the values come from the intent. For example,
     * from_item 7 gives email mode, 6 gives phone mode, and -1 or any other value picks phone mode
     * only in a Chinese locale.
     */
    private void checkProcessRestart(Bundle args) {
        if (args == null) {
            this.fromAc = getIntent().getIntExtra("from_ac", -1);
            this.fromItem = getIntent().getIntExtra("from_item", -1);
            if (this.fromItem == -1) {
                loginMode = AccountUtils.isChineseLocale() ? MODE_PHONE : MODE_EMAIL;
            } else {
                if (this.fromItem == 7) {
                    loginMode = MODE_EMAIL;
                } else if (this.fromItem == 6) {
                    loginMode = MODE_PHONE;
                } else {
                    loginMode = AccountUtils.isChineseLocale() ? MODE_PHONE : MODE_EMAIL;
                }
            }

        } else {
            // On recreation the saved values win. A missing key reads as 0, and every mode check
            // compares against MODE_PHONE, so 0 behaves as email.
            this.fromAc = args.getInt("from_ac");
            this.fromItem = args.getInt("from_item");
            loginMode = args.getInt(KEY_LOGIN_MODE);
        }
    }

    /**
     * Restores the focusability that clearFocusOf removed before asking for focus, then forces the
     * keyboard open for that field.
     */
    private void showKeyboardFor(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * An inner class, so its callbacks read the activity's loginMode and input fields directly.
     */
    class AccountCallback extends LoginResultObserver {

        public AccountCallback(Context context) {
            super(context);
        }

        @Override
        public void onAccountInfoChecked(int status, boolean isExist,
                                         String account, String name, String icon) {
            // The button leaves its loading look before the status is examined, so every outcome
            // ends with the button back to normal.
            loginButton.showContentText();
            // Status 1300 goes straight to requestSendVerifyCode, and 1301 opens PasswordActivity.
            // Any other status shows the generic server message with the code appended, for
            // example "...(1305)".
            if (status == 1300) {
                if (loginMode == MODE_PHONE) {
                    AccountManager.getInstance().requestSendVerifyCode(phoneInput.getText().toString().trim(), 0);
                } else {
                    AccountManager.getInstance().requestSendVerifyCode(mailInput.getText().toString().trim(), 0);
                }
            } else if (status == 1301) {
                // "from_ac" is copied from the launching intent rather than from the fromAc field,
                // and "isLogin" marks the password screen as a login.
                Intent intent = new Intent(LoginActivity.this, PasswordActivity.class);

                if (loginMode == MODE_PHONE) {
                    intent.putExtra("account", phoneInput.getText().toString().trim());
                    // The login type is recorded as 6 for phone or 7 for email, subject to the
                    // guard in saveLoginType.
                    saveLoginType(6);
                } else {
                    intent.putExtra("account", mailInput.getText().toString().trim());
                    saveLoginType(7);
                }
                intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
                intent.putExtra("isLogin", true);
                startActivity(intent);
            } else {
                String message = getString(R.string.server_user_info_can_not_conn_server) + "(" + status + ")";
                ToastUtils.makeToast(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onFeedbackResult(int errorCode) {
            super.onFeedbackResult(errorCode);
        }

        /**
         * There are three outcomes. Success with errorCode 0 opens VerifyActivity with "isBinding"
         * set. Success with any other code logs it and shows a toast. Failure shows only the
         * invalid-mobile toast for 1302, or the generic message with the code appended.
         */
        @Override
        public void onSendVerifyCodeResult(boolean success, int codeType, int errorCode) {
            if (success) {// 成功
                if (errorCode == 0) {
                    Intent intent = new Intent(LoginActivity.this, VerifyActivity.class);
                    if (loginMode == MODE_PHONE) {
                        saveLoginType(6);
                        intent.putExtra("account", phoneInput.getText().toString().trim());
                    } else {
                        saveLoginType(7);
                        intent.putExtra("account", mailInput.getText().toString().trim());
                    }
                    intent.putExtra("from_ac", getIntent().getIntExtra("from_ac", -1));
                    intent.putExtra("isBinding", true);
                    startActivity(intent);
                } else {
                    // Every non-zero code on a successful response is logged before choosing the
                    // toast.
                    Logger.error("onSendVerifyCodeResponse", "result code = " + errorCode);
                    // Code 1302 shows the invalid-mobile string and 1304 the too-frequently
                    // string. Any other code shows the generic server message with the code
                    // appended, for example "...(1310)".
                    if (errorCode == 1302) {
                        ToastUtils.makeToast(LoginActivity.this,
                                R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
                    } else if (errorCode == 1304) {
                        ToastUtils.makeToast(LoginActivity.this,
                                R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT).show();
                    } else {
                        String message = getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")";
                        ToastUtils.makeToast(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (errorCode == 1302) {
                    ToastUtils.makeToast(LoginActivity.this, R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT).show();
                } else {
                    String message = getString(R.string.server_user_info_can_not_conn_server) + "(" + errorCode + ")";
                    ToastUtils.makeToast(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
