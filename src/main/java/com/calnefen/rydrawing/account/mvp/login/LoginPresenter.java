/*
 * Drives the login flow in a view model shared by the activity's pages: it records where the flow
 * was entered from, picks a login mode, starts third-party sign-in and reacts to account-server
 * results. Third-party user data always ends in AccountManager.onThirdPartLogin, with a
 * per-platform login type also saved to SettingsManager under "login_type". Server replies reach
 * the presenter through the inner LoginCallback, which onPageStart registers in
 * LoginObserverRegistry and onPageStop or onCleared removes, so results arrive only between those
 * calls. initGoogleSignIn must run before onThirdPartLogin, because it creates the auth listener
 * and sets the installed-app flags that method reads.
 */
package com.calnefen.rydrawing.account.mvp.login;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.SettingsManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class LoginPresenter extends BaseViewModel<LoginContract.Presenter, LoginContract.View2>
        implements LoginContract.Presenter {
    /**
     * Bundle key that PhoneLoginFragment uses to save and restore the enabled state of its verify
     * button.
     */
    static final String NEXT_BTN_ENABLED_KEY = "is_next_btn_enabled";
    private static final String UID_KEY = "uid";
    private static final String NAME_KEY = "name";
    private static final String GENDER_KEY = "gender";
    private static final String ICON_URL_KEY = "iconurl";
    /**
     * Compared with the "gender" entry of the platform map: MALE gives gender 1, FEMALE gives 2,
     * and any other value, including null, gives 0.
     */
    private static final String MALE = "男";
    private static final String FEMALE = "女";
    private static final int TYPE_NONE = 0;
    private static final int TYPE_FIRST = 1;
    private static final int TYPE_SECOND = 2;
    private static final int TYPE_THIRD = 3;
    private static final String TAG = "LoginEntryPresenter";
    /**
     * Chosen in handleArguments. In the callbacks MODE_FIRST leads to stored state 6 and a
     * verify-code request; MODE_SECOND leads to state 7 and the password screen.
     */
    private static final int MODE_FIRST = 1;
    private static final int MODE_SECOND = 2;
    static final String LOGIN_MODE_KEY = "login_mode";
    private String account;
    /**
     * Stays -1 when neither the intent nor the arguments supply "from_ac".
     */
    private int fromAc = -1;
    /**
     * Stays -1 when the arguments carry no "from_item"; handleArguments then picks the mode by
     * locale.
     */
    private int savedFromItem = -1;
    /**
     * Comes from the intent, defaulting to 0; handleLoginSuccess saves this value as "login_type".
     */
    private int fromItem = 0;
    private int loginMode = MODE_FIRST;
    /**
     * Set when a third-party result arrives, then read by onHasUserInfoChecked and passed to
     * handleLoginFailure.
     */
    private int loginType = 0;
    /**
     * Non-null only between onPageStart and onPageStop.
     */
    private LoginCallback callback;

    /**
     * All four flags stay false until initGoogleSignIn runs, so onThirdPartLogin shows only the
     * download toasts before that call.
     */
    private boolean wechatInstalled;
    private boolean qqInstalled;
    private boolean facebookInstalled;
    private boolean googleInstalled;
    /**
     * Null until initGoogleSignIn; it is passed to every Umeng getPlatformInfo call.
     */
    private UMAuthListener authListener;

    public LoginPresenter(@NonNull Application application) {
        super(application);
    }

    /**
     * Builds the listener that receives platform user info from Umeng, maps the platform to a
     * login type and a per-platform uid key, and hands the user to AccountManager.
     */
    private void createAuthListener() {
        authListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> map) {
                // A null map is treated as a network failure: loading is hidden, a toast is shown
                // and no login is requested.
                if (map == null) {
                    Logger.debug("nameuid", "null");
                    view.hideLoading();
                    view.showToast(R.string.system_msg_networking_error, Toast.LENGTH_SHORT);
                    return;
                }
                // Reset first, so a platform outside the four cases gets login type 0 and an empty
                // key. The uid is then not saved, but login_type 0 is still stored and the login
                // still requested.
                loginType = 0;
                String key = "";
                switch (platform) {
                    case WEIXIN:
                        loginType = 1;
                        key = "uid_of_wechat";
                        break;
                    case QQ:
                        loginType = 3;
                        key = "uid_of_qq";
                        break;
                    case FACEBOOK:
                        loginType = 5;
                        key = "uid_of_facebook";
                        break;
                    case GOOGLEPLUS:
                        loginType = 4;
                        key = "uid_of_google";
                        break;
                }
                int gender = 0;
                if (MALE.equals(map.get(GENDER_KEY))) {
                    gender = 1;
                } else if (FEMALE.equals(map.get(GENDER_KEY))) {
                    gender = 2;
                }
                // The key is empty only for unmatched platforms, so the per-platform uid save is
                // skipped in that case.
                if (!TextUtils.isEmpty(key)) {
                    SettingsManager.getDefault().saveString(key, map.get(UID_KEY));
                }
                // The login type is stored before AccountManager is asked to log in.
                SettingsManager.getDefault().saveInt("login_type", loginType);
                //调用登录接口
                AccountManager.getInstance().onThirdPartLogin(map.get(UID_KEY), map.get(NAME_KEY), gender, map.get(ICON_URL_KEY), loginType);
                // The "" + prefix turns a missing value into the text "null" instead of passing
                // null to Logger.
                Logger.debug("Mapoutput:uid", "" + map.get(UID_KEY));
                Logger.debug("Mapoutput:name", "" + map.get(NAME_KEY));
                Logger.debug("Mapoutput:gender", "" + map.get(GENDER_KEY));
                Logger.debug("Mapoutput:iconurl", "" + map.get(ICON_URL_KEY));
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                // An error hides loading and shows the network toast; a cancel only hides loading.
                view.hideLoading();
                view.showToast(R.string.system_msg_networking_error, Toast.LENGTH_SHORT);
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {
                view.hideLoading();
            }
        };
    }

    /**
     * Requests the default sign-in plus the email address. The view launches the flow, and the
     * result is expected back in handleGoogleSignInResult.
     */
    private void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        view.startGoogleSignIn(gso);
    }

    /**
     * Returns the "from_item" argument. onSaveInstanceState writes it back under "from_item".
     */
    @Override
    public int getSavedFromItem() {
        return savedFromItem;
    }

    @Override
    public int getSourceItem() {
        return fromItem;
    }

    @Override
    protected void onCleared() {
        // onCleared runs when the view model is destroyed; calling onPageStop here unregisters the
        // callback even if no page did.
        super.onCleared();
        onPageStop();
    }

    @Override
    public void initGoogleSignIn() {
        // Besides the Google setup this creates the Umeng listener and probes installed packages.
        // QQ counts as installed if either of its two packages is present.
        createAuthListener();
        wechatInstalled = isAppInstalled("com.tencent.mm");
        qqInstalled = isAppInstalled("com.tencent.qqlite")
                || isAppInstalled("com.tencent.mobileqq");
        facebookInstalled = isAppInstalled("com.facebook.katana");
        googleInstalled = isAppInstalled("com.google.android.gm");
    }

    @Override
    public void onPageStop() {
        // The null check makes repeated calls harmless: a second call finds no callback and does
        // nothing.
        if (callback != null) {
            LoginObserverRegistry.unregister(callback);
            callback = null;
        }
    }

    @Override
    public int getLoginMode() {
        return loginMode;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package; the exception is logged
     * and the method returns false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = getContext().getPackageManager()
                    .getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logInfo(TAG, "isInstallApp: "
                    + e.getMessage());
        }

        if (packageInfo == null) {
            return false;
        }
        return true;
    }

    @Override
    public void handleIntent(Intent intent) {
        // A null intent leaves earlier values in place. A missing "from_item" extra gives 0, not
        // -1.
        if (intent != null) {
            fromAc = intent.getIntExtra("from_ac", -1);
            fromItem = intent.getIntExtra("from_item", 0);
        }
    }

    @Override
    public String getAccountName() {
        return account;
    }

    @Override
    public void onThirdPartLogin(int partType) {
        // partType 0 to 3 selects WeChat, QQ, Facebook or Google; other values are ignored. Each
        // case either shows a download toast, or shows loading, logs an analytics event and starts
        // auth. Google goes through Google Sign-In rather than Umeng.
        switch (partType) {
            case 0:
                if (!wechatInstalled) {
                    view.showToast(R.string.user_info_account_download_wechat, Toast.LENGTH_SHORT);
                } else {
                    view.showLoading(R.string.login_view_logging);
                    MobclickAgent.onEvent(getContext(), "tap_wechat_login");
                    UMShareAPI.get(getContext()).getPlatformInfo(view.getActivity(), SHARE_MEDIA.WEIXIN, authListener);
                }
                break;
            case 1:
                if (!qqInstalled) {
                    view.showToast(R.string.user_info_account_download_qq, Toast.LENGTH_SHORT);
                } else {
                    view.showLoading(R.string.login_view_logging);
                    MobclickAgent.onEvent(getContext(), "tap_QQ_login");
                    UMShareAPI.get(getContext()).getPlatformInfo(view.getActivity(), SHARE_MEDIA.QQ, authListener);
                }
                break;
            case 2:
                if (!facebookInstalled) {
                    view.showToast(R.string.user_info_account_download_facebook, Toast.LENGTH_SHORT);
                } else {
                    view.showLoading(R.string.login_view_logging);
                    MobclickAgent.onEvent(getContext(), "tap_Facebook_login");
                    UMShareAPI.get(getContext()).getPlatformInfo(view.getActivity(), SHARE_MEDIA.FACEBOOK, authListener);
                }
                break;
            case 3:
                if (!googleInstalled) {
                    view.showToast(R.string.user_info_account_download_google, Toast.LENGTH_SHORT);
                } else {
                    view.showLoading(R.string.login_view_logging);
                    MobclickAgent.onEvent(getContext(), "tap_Google_login");
                    startGoogleSignIn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Overwrites the stored login type only while it is currently 6 or 7. For example, a stored 4
     * followed by saveLoginType(7) leaves 4 in place.
     */
    public void saveLoginType(int phoneLoginType) {
        if (SettingsManager.getDefault().getInt("login_type") == 6) {
            SettingsManager.getDefault().saveInt("login_type", phoneLoginType);
        } else if (SettingsManager.getDefault().getInt("login_type") == 7) {
            SettingsManager.getDefault().saveInt("login_type", phoneLoginType);
        }
    }

    @Override
    public void onPageStart() {
        // A new callback is created and registered on each call, so server results reach this
        // presenter until onPageStop.
        callback = new LoginCallback(getContext());
        LoginObserverRegistry.register(callback);
    }

    @Override
    public int getFromAccount() {
        return fromAc;
    }

    @Override
    public void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, and the catch below handles it. A
            // null account leads to nothing being done.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {

                String personName = account.getDisplayName();
                String personGivenName = account.getGivenName();
                String personFamilyName = account.getFamilyName();
                String personEmail = account.getEmail();

                String personId = account.getId();
                String personIdToken = account.getIdToken();
                Uri personPhoto = account.getPhotoUrl();
                Logger.debug("GoogleSignInAccount personName", personName);
                Logger.debug("GoogleSignInAccount personGivenName", personGivenName);
                Logger.debug("GoogleSignInAccount personFamilyName", personFamilyName);
                Logger.debug("GoogleSignInAccount personEmail", personEmail);
                Logger.debug("GoogleSignInAccount personId", personId);
                // Only the presence of the ID token is logged, never its value.
                if (personIdToken != null) {
                    Logger.debug("GoogleSignInAccount personIdToken", "present");
                }
                // Google login always uses type 4, the same as the GOOGLEPLUS case in the Umeng
                // listener. Gender is passed as 0, and the photo URL is passed as a string or
                // null.
                loginType = 4;
                SettingsManager.getDefault().saveInt("login_type", loginType);
                AccountManager accountManager = AccountManager.getInstance();
                if (personPhoto != null) {
                    Logger.debug("GoogleSignInAccount personPhoto", personPhoto.toString());
                    accountManager.onThirdPartLogin(personId, personName, 0, personPhoto.toString(), loginType);
                } else {
                    accountManager.onThirdPartLogin(personId, personName, 0, null, loginType);
                }

            }

        } catch (ApiException e) {
            view.hideLoading();
            view.showToast(R.string.system_msg_networking_error, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void detachView(LoginContract.View2 view) {
        // Forwards to the host view rather than detaching from the base class, so the first
        // attached view stays attached.
        this.view.onViewDetached(view);
    }

    @Override
    public void handleArguments(Bundle args) {
        // Each getter falls back to the current field, so keys absent from the Bundle keep their
        // earlier values.
        fromAc = args.getInt("from_ac", fromAc);
        account = args.getString("account", account);
        savedFromItem = args.getInt("from_item", savedFromItem);
        // Mode selection: 7 gives MODE_SECOND, 6 gives MODE_FIRST, and -1 or any other value goes
        // by locale. For example, PhoneLoginFragment.newInstance turns fromItem 0 into 6, so that
        // page uses MODE_FIRST in every locale.
        if (savedFromItem == -1) {
            loginMode = AccountUtils.isChineseLocale() ? MODE_FIRST : MODE_SECOND;
        } else if (savedFromItem == 7) {
            loginMode = MODE_SECOND;
        } else if (savedFromItem == 6) {
            loginMode = MODE_FIRST;
        } else {
            loginMode = AccountUtils.isChineseLocale() ? MODE_FIRST : MODE_SECOND;
        }
    }

    @Override
    public void attachView(LoginContract.View2 view) {
        // The first view attached (the hosting screen) receives the results; pages attached later
        // are handed to it.
        if (!isViewAttached()) {
            super.attachView(view);
        }
        this.view.onViewAttached(view);
    }

    /**
     * An inner class, so it reads and writes the presenter's view, loginMode, fromAc and loginType
     * directly.
     */
    class LoginCallback extends LoginResultObserver {

        public LoginCallback(Context context) {
            super(context);
        }

        /**
         * The parameter holds the type in effect, because it was evaluated before the field is
         * reset to 0. Example: after a Google login sets 4, a missing user profile saves 4 and
         * asks the view to bind type 4, while the field becomes 0.
         */
        private void handleLoginFailure(int loginType) {
            view.hideLoading();
            LoginPresenter.this.loginType = 0;
            SettingsManager.getDefault().saveInt("login_type", loginType);
            view.navigateToBind(loginType);
        }

        /**
         * Appends the code in parentheses to the server-unreachable string; for example, code 500
         * ends in "(500)".
         */
        private void showServerError(int errorCode) {
            String err = LoginPresenter.this.getContext().getString(R.string.server_user_info_can_not_conn_server)
                    + "(" + errorCode + ")";
            view.showToastMessage(err, Toast.LENGTH_SHORT);
        }

        @Override
        public void onAccountInfoChecked(int result, boolean isExist, String account, String name, String icon) {
            // First returns the button from its loading state. Result 1300 requests a verify code
            // of type 0. Result 1301 saves state 6 or 7 by mode, then either opens the password
            // screen (MODE_SECOND) or requests a verify code of type 3. Any other result shows the
            // server error.
            view.clearError();
            if (result == 1300) {
                AccountManager.getInstance().requestSendVerifyCode(view.getInputText(), 0);
            } else {
                if (result == 1301) {
                    int state = loginMode == MODE_FIRST ? 6 : 7;
                    saveLoginType(state);
                    if (state == 7) {
                        view.forwardCountdown(loginMode, fromAc);
                    } else {
                        AccountManager.getInstance().requestSendVerifyCode(view.getInputText(), 3);
                    }
                } else {
                    showServerError(result);
                }
            }
        }

        /**
         * Hides loading, stores fromItem as the login type, shows the success toast and asks the
         * view to open the gallery.
         */
        void handleLoginSuccess() {
            view.hideLoading();
            SettingsManager.getDefault().saveInt("login_type", fromItem);
            view.showToast(R.string.login_view_login_success, Toast.LENGTH_SHORT);
            view.navigateToGallery();
        }

        @Override
        public void onFeedbackResult(int result) {
            super.onFeedbackResult(result);
        }

        @Override
        public void onSendVerifyCodeResult(boolean success, int verifyType, int resultCode) {
            if (success) {
                if (resultCode == 0) {
                    int state = loginMode == MODE_FIRST ? 6 : 7;
                    saveLoginType(state);
                    view.forwardVerify(loginMode, fromAc, verifyType);
                } else {
                    Logger.error("onSendVerifyCodeResponse", "result code = " + resultCode);
                    if (resultCode == 1302) {
                        view.showToast(R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT);
                    } else if (resultCode == 1304) {
                        view.showToast(R.string.server_user_info_get_verify_code_too_frequently, Toast.LENGTH_SHORT);
                    } else {
                        showServerError(resultCode);
                    }
                }
            } else {
                if (resultCode == 1302) {
                    view.showToast(R.string.login_view_pls_input_valid_mobile, Toast.LENGTH_SHORT);
                } else {
                    showServerError(resultCode);
                }
            }
        }

        @Override
        public void onHasUserInfoChecked(int result, boolean hasUserInfo) {
            // Result 0 with a profile counts as success. Result 0 without a profile, or result
            // 1700, goes to the bind flow. Any other code hides loading and shows the server error
            // with that code.
            if (result == 0) {
                if (hasUserInfo) {
                    handleLoginSuccess();
                } else {
                    handleLoginFailure(loginType);
                }
            } else if (result == 1700) {
                handleLoginFailure(loginType);
            } else {
                view.hideLoading();
                String err = LoginPresenter.this.getContext().getString(R.string.server_user_info_can_not_conn_server)
                        + "(" + result + ")";
                view.showToastMessage(err, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onLoginSucceeded() {
            handleLoginSuccess();
        }

    }
}
