/*
 * Phone-number entry page of the login flow. The user types a number, the verify button is enabled
 * only while AccountUtils accepts it as a mobile number, and a tap asks AccountManager to check
 * the number. The fragment shares the activity-scoped LoginPresenter, attaches itself in onStart
 * and detaches in onStop, and receives calls such as forwardVerify or forwardCountdown, which open
 * the verify or password screen with the typed number. onSaveInstanceState writes the presenter
 * state and the button's enabled flag, and onViewStateRestored reads the flag back. Protected
 * resource, input-type, filter and validation methods can be overridden to change the page's texts
 * and rules.
 */
package com.calnefen.rydrawing.account.mvp.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.activity.PasswordActivity;
import com.calnefen.rydrawing.account.activity.VerifyActivity;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.account.view.FocusIndicator;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener, LoginContract.View2 {
    private static final String TAG = "PhoneLoginFragment";
    /**
     * Enabled only for a valid number; resetInput and clearError switch it between its loading and
     * text states.
     */
    private LoadingButton2 loadingButton;
    private EditText accountInput;
    private View contentView;
    private InputMethodManager inputMethodManager;
    private FocusIndicator focusIndicator;
    private TextView registerTipsView;
    /**
     * Obtained in onActivityCreated from the activity scope, so it is null before then and shared
     * with the activity's other fragments.
     */
    private LoginPresenter loginPresenter;
    private TextView titleView;

    public static PhoneLoginFragment newInstanceWithItem(int from, int fromItem) {
        return newInstance(from, "", fromItem);
    }

    /**
     * Clears the text and reapplies the length filter; initViews calls it before restoring the
     * presenter's account name.
     */
    private void resetAccountInput() {
        accountInput.setVisibility(View.VISIBLE);
        titleView.setTextColor(getResources().getColor(R.color.login_mode_select));
        accountInput.setText("");
        accountInput.setFilters(createInputFilters());
    }

    @Override
    public void resetInput() {
        // Called before the username check; the presenter's onAccountInfoChecked calls clearError
        // to undo it.
        loadingButton.showLoading();
    }

    @Override
    public String getInputText() {
        // Trimmed here, while afterTextChanged validates the raw, untrimmed text.
        return accountInput.getText().toString().trim();
    }

    protected int getTitleResId() {
        return R.string.login_view_phone_bind;
    }

    protected InputFilter[] createInputFilters() {
        // Caps the input at 11 characters.
        return new InputFilter[]{
                new InputFilter.LengthFilter(11)
        };
    }

    protected int getHintResId() {
        return R.string.login_view_enter_phone;
    }

    @Override
    public void clearError() {
        loadingButton.showContentText();
    }

    protected int getVerifyButtonResId() {
        return R.string.login_view_phone_verify_code_button;
    }

    protected int getTipsResId() {
        return R.string.server_user_info_varify_phone_num;
    }

    protected int getLoginTitleResId() {
        return R.string.login_view_phone_login;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // handleArguments must run before initViews, because initViews reads getSavedFromItem and
        // getAccountName.
        loginPresenter = ViewModelProviders.of(getActivity()).get(LoginPresenter.class);
        loginPresenter.handleArguments(getArguments());
        initViews(contentView);
    }

    @Override
    public void onClick(View view) {
        // Taps on the edit layout or the input only show the keyboard. The login button first
        // checks the network, then shows loading and asks for a username check of type 0, whose
        // reply arrives in LoginCallback.onAccountInfoChecked.
        if (view.getId() != R.id.edit_layout && view.getId() != R.id.login_account_phone) {
            if (view.getId() == R.id.login_btn) {
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.makeToast(getContext(), R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                resetInput();
                AccountManager.getInstance().requestCheckUsername(getInputText(), 0);
            }
        } else {
            showKeyboard(accountInput);
        }
    }

    /**
     * This and the other empty View2 methods below do nothing on this page, so presenter calls
     * such as hideLoading or navigateToGallery have no visible effect here.
     */
    @Override
    public void startGoogleSignIn(GoogleSignInOptions gso) {

    }

    @Override
    public void onViewDetached(LoginContract.View2 view) {

    }

    @Override
    public void showLoading(int resId) {

    }

    @Override
    public void onViewAttached(LoginContract.View2 view) {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflated here; views are looked up later in initViews, once the presenter exists.
        contentView = inflater.inflate(R.layout.login_fragment_login_layout, container, false);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard; inputMethodManager is set at the end of initViews.
        inputMethodManager.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter values and the button state go into the saved Bundle under the same keys
        // the presenter's arguments use.
        outState.putString("account", loginPresenter.getAccountName());
        outState.putInt("from_ac", loginPresenter.getFromAccount());
        outState.putInt("from_item", loginPresenter.getSavedFromItem());
        outState.putInt(LoginPresenter.LOGIN_MODE_KEY, loginPresenter.getLoginMode());
        outState.putBoolean(LoginPresenter.NEXT_BTN_ENABLED_KEY, loadingButton.isEnabled());
    }

    @Override
    public void onStart() {
        super.onStart();
        loginPresenter.attachView(this);
        // After attaching, a 300 ms timer delivered on the main thread shows the keyboard;
        // bindUntilEvent disposes the timer if the fragment is destroyed first.
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        showKeyboard(accountInput);
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with attachView in onStart.
        loginPresenter.detachView(this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Logger.logInfo(TAG, "onViewStateRestored: ");
        if (savedInstanceState != null) {
            // getBoolean gives false when the key is absent.
            boolean enabled = savedInstanceState.getBoolean(LoginPresenter.NEXT_BTN_ENABLED_KEY);
            loadingButton.setEnabled(enabled);
        }
    }

    private void clearFocusability(EditText accountInput) {
        if (accountInput.isFocusable()) {
            accountInput.setFocusable(false);
        }
    }

    /**
     * Decides whether the verify button is enabled, both on restore and after every edit.
     */
    protected boolean isValidAccount(String account) {
        return AccountUtils.isMobileNumber(account);
    }

    @Override
    protected int getLayoutId() {
        // Returns 0; the layout is inflated in onCreateView instead.
        return 0;
    }


    protected int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    /**
     * A fromItem of 0 is stored as 6, which makes the presenter choose MODE_FIRST and keeps the
     * phone-login title. Example: newInstanceWithItem(2, 0) stores from_ac 2, account "" and
     * from_item 6.
     */
    public static PhoneLoginFragment newInstance(int fromAc, String account, int fromItem) {
        PhoneLoginFragment fragment = new PhoneLoginFragment();
        Bundle args = new Bundle();
        args.putInt("from_ac", fromAc);
        args.putString("account", account);
        if (fromItem == 0) {
            fromItem = 6;
        }
        args.putInt("from_item", fromItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void forwardCountdown(int loginMode, int fromAc) {
        // Both parameters go unused: the "from_ac" extra carries the presenter's login mode, and
        // "isLogin" is always true.
        Intent intent = new Intent(getContext(), PasswordActivity.class);
        intent.putExtra("account", getInputText());
        intent.putExtra("from_ac", loginPresenter.getLoginMode());
        intent.putExtra("isLogin", true);
        startActivity(intent);
    }

    private void initViews(View view) {
        view.findViewById(R.id.edit_layout).setOnClickListener(this);
        registerTipsView = view.findViewById(R.id.tv_register_tips);
        registerTipsView.setText(getTipsResId());
        loadingButton = view.findViewById(R.id.login_btn);
        // Starts disabled until a valid number is present. The title becomes the bind text unless
        // the saved from-item is 6 or 7.
        loadingButton.setEnabled(false);
        loadingButton.setContentText(getVerifyButtonResId());
        loadingButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.login_title);
        titleView.setText(getLoginTitleResId());
        if (loginPresenter.getSavedFromItem() != 6 && loginPresenter.getSavedFromItem() != 7) {
            titleView.setText(getTitleResId());
        }
        // Japanese and supported languages use the European title text-size dimension.
        if (LocaleUtils.isJapanese() || LocaleUtils.isSupportedLanguage()) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX
                    , UiUtils.getDimen(getContext(), R.dimen.login_third_part_european_title_text_size));
        }
        accountInput = view.findViewById(R.id.login_account_phone);
        accountInput.setHintTextColor(getResources().getColor(R.color.login_mode_hint_words_color));
        accountInput.setHint(getHintResId());
        accountInput.setOnClickListener(this);
        accountInput.setInputType(getInputType());
        focusIndicator = view.findViewById(R.id.focus_indicator_1);
        // Cleared first, then any saved account is restored with the cursor at the end and the
        // button enabled according to its validity.
        resetAccountInput();
        if (!TextUtils.isEmpty(loginPresenter.getAccountName())) {
            accountInput.setText(loginPresenter.getAccountName());
            accountInput.setSelection(accountInput.getText().length());
            loadingButton.setEnabled(isValidAccount(getInputText()));
        }
        accountInput.setFilters(createInputFilters());
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluated after every edit, so deleting a digit can disable the button again.
                loadingButton.setEnabled(isValidAccount(editable.toString()));
            }
        });
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusIndicator.setFocus(hasFocus);
            }
        });
        // onPause and showKeyboard rely on this, so both need initViews to have run.
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void showKeyboard(EditText accountInput) {
        // Focusability is restored first, since clearFocusability may have turned it off; then
        // focus is requested and the keyboard forced open.
        accountInput.setFocusable(true);
        accountInput.setFocusableInTouchMode(true);
        accountInput.requestFocus();
        accountInput.findFocus();
        inputMethodManager.showSoftInput(accountInput, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void forwardVerify(int loginMode, int fromAc, int verifyType) {
        Intent intent = new Intent(getContext(), VerifyActivity.class);
        intent.putExtra("account", getInputText());
        intent.putExtra("from_ac", loginPresenter.getLoginMode());
        // verifyType 0 sets "isBinding" and 3 sets "isLogin", matching the two verify-code types
        // the presenter requests in onAccountInfoChecked.
        if (verifyType == 0) {
            intent.putExtra("isBinding", true);
        }
        if (verifyType == 3) {
            intent.putExtra("isLogin", true);
        }
        startActivity(intent);
    }

    @Override
    public void navigateToGallery() {

    }

    @Override
    public void navigateToBind(int type) {
    }

    @Override
    public void showToastMessage(String msg, int duration) {
        // Used for prebuilt strings such as the server error message with its code.
        ToastUtils.makeToast(getContext(), msg, duration).show();
    }

    @Override
    public void showToast(int resId, int duration) {
        ToastUtils.makeToast(getContext(), resId, duration).show();
    }

    @Override
    public void showTipText(String tip) {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public boolean isTipShowing() {
        // Always false; showTipText above does nothing.
        return false;
    }

}
