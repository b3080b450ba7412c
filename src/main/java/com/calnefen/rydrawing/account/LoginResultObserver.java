/*
 * Turns servlet replies for account operations into callbacks: update reads the request code,
 * result code, business code and extras from a DataBridge and calls the matching hook. All hooks
 * do nothing here, so a subclass overrides only the ones it needs. Login posts a LoginEvent
 * through RxManager on both outcomes, while registration, password reset, the user-info check and
 * the verify-code check post one on some successes, each after its hook runs. User-info results
 * are read back from AccountManager rather than from the reply.
 */
package com.calnefen.rydrawing.account;

import android.content.Context;

import com.calnefen.login.api.LoginEvent;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.servlet.IObserver;

import java.util.ArrayList;

public class LoginResultObserver implements IObserver {

    private Context appContext;

    /**
     * Keeps the application context derived from the argument, so passing an Activity does not
     * hold that Activity for the observer's lifetime.
     */
    public LoginResultObserver(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Constant action code 1000, the same for every instance.
     */
    @Override
    public int getActionCode() {
        return 1000;
    }

    /**
     * Each recognised request code calls exactly one hook; any other code reaches default and
     * nothing happens. Cases that test for success compare the servlet code with
     * RESULT_CODE_SUCCESS, and some also require business code 0.
     */
    @Override
    public void update(DataBridge dataBridge) {
        String sign;
        // a result code of 10000 marks a successful servlet call
        switch (dataBridge.getRequestCode()) {
            // Sync result: only the servlet code decides success; the business code is not read.
            case 30010:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onSyncResult(false);
                } else {
                    onSyncResult(true);
                }
                break;
            // Password reset: success needs both servlet success and business code 0, and only
            // then is the login-success event posted, after the hook.
            case 30009:
                int resultCode = dataBridge.getResultCode();
                dataBridge.getStringExtra("sign");
                int businessCode = dataBridge.getBusniessResultCode();
                if (resultCode == DataBridge.RESULT_CODE_SUCCESS && businessCode == 0) {
                    onResetPasswordResult(true, businessCode);
                    LoginEvent successEvent = new LoginEvent();
                    successEvent.setLoginEventType(LoginEvent.EVENT_LOGIN_SUCCESS);
                    RxManager.getInstance().post(successEvent);
                } else {
                    onResetPasswordResult(false, businessCode);
                }
                break;
            // Success depends only on the servlet code; a non-zero business code still counts
            // as success. The code type defaults to -1 when the extra is absent.
            case 30003:
                resultCode = dataBridge.getResultCode();
                int codeType = dataBridge.getIntExtra("int_arg_2", -1);
                businessCode = dataBridge.getBusniessResultCode();
                if (resultCode == DataBridge.RESULT_CODE_SUCCESS) {
                    onSendVerifyCodeResult(true, codeType, businessCode);
                } else {
                    onSendVerifyCodeResult(false, codeType, businessCode);
                }
                break;
            // Same rule as the password reset: both the servlet code and business code 0 must
            // hold before event type 100 is posted.
            case 30001:
                resultCode = dataBridge.getResultCode();
                businessCode = dataBridge.getBusniessResultCode();
                if (resultCode == DataBridge.RESULT_CODE_SUCCESS && businessCode == 0) {
                    onRegisterResult(true, businessCode);
                    LoginEvent successEvent = new LoginEvent();
                    successEvent.setLoginEventType(LoginEvent.EVENT_LOGIN_SUCCESS);
                    RxManager.getInstance().post(successEvent);
                } else {
                    onRegisterResult(false, businessCode);
                }
                break;
            // Login: on success the hook runs and then a success event is posted. On failure the
            // business code goes to onLoginFailed with a fixed message and is also set as the
            // event's error code, so subscribers hear of both outcomes.
            case 30000:
                resultCode = dataBridge.getResultCode();
                businessCode = dataBridge.getBusniessResultCode();
                if (resultCode == DataBridge.RESULT_CODE_SUCCESS && businessCode == 0) {
                    onLoginSucceeded();
                    LoginEvent event = new LoginEvent();
                    event.setLoginEventType(LoginEvent.EVENT_LOGIN_SUCCESS);
                    RxManager.getInstance().post(event);
                } else {
                    onLoginFailed(businessCode, "login failed!!!");
                    LoginEvent event = new LoginEvent();
                    event.setLoginEventType(LoginEvent.EVENT_LOGIN_ERROR);
                    event.setErrorCode(businessCode);
                    RxManager.getInstance().post(event);
                }
                break;
            // The activation-email hook receives the business code whatever the servlet outcome.
            case 30019:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onActivationEmailResult(dataBridge.getBusniessResultCode());
                } else {
                    onActivationEmailResult(dataBridge.getBusniessResultCode());
                }
                break;
            // The feedback callback gets -10000 or 0 derived from the servlet code; the business
            // code is dropped.
            case 30013:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onFeedbackResult(-10000);
                } else {
                    onFeedbackResult(0);
                }
                break;
            // As for 30008: on success the loaded info is read back from AccountManager; on
            // failure the callback gets null.
            case 30005:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onUserInfoLoaded(dataBridge.getBusniessResultCode(), null);
                } else {
                    UserInfo loadedInfo = AccountManager.getInstance().getUserInfo();
                    onUserInfoLoaded(dataBridge.getBusniessResultCode(), loadedInfo);
                }
                break;
            // User-info refresh: on failure the hook still gets the business code, with null for
            // the info.
            case 30008:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onUserInfoRefreshed(dataBridge.getBusniessResultCode(), null);
                } else {
                    UserInfo newInfo = AccountManager.getInstance().getUserInfo();
                    onUserInfoRefreshed(dataBridge.getBusniessResultCode(), newInfo);
                }
                break;
            // The source is read from the extras whatever the servlet outcome, defaulting to 0.
            case 50002:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onThirdPartUnbindResult(dataBridge.getBusniessResultCode(), dataBridge.getIntExtra("int_arg_1", 0));
                } else {
                    onThirdPartUnbindResult(dataBridge.getBusniessResultCode(), dataBridge.getIntExtra("int_arg_1", 0));
                }
                break;
            // The bind source comes from int_arg_2, whereas unbinding reads int_arg_1; both
            // default to 0.
            case 50001:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onThirdPartBindResult(dataBridge.getBusniessResultCode(), dataBridge.getIntExtra("int_arg_2", 0));
                } else {
                    onThirdPartBindResult(dataBridge.getBusniessResultCode(), dataBridge.getIntExtra("int_arg_2", 0));
                }
                break;
            // A servlet failure or a non-zero business code reports false. On success, a missing
            // has_user_info extra counts as true, so the hook gets true and a login-success event
            // is posted; only an explicit false suppresses the event.
            case 50000:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS || dataBridge.getBusniessResultCode() != 0) {
                    onHasUserInfoChecked(dataBridge.getBusniessResultCode(), false);
                } else {
                    boolean hasUserInfo = dataBridge.getBooleanExtra("has_user_info", true);
                    onHasUserInfoChecked(dataBridge.getBusniessResultCode(), hasUserInfo);
                    if (hasUserInfo) {
                        LoginEvent successEvent = new LoginEvent();
                        successEvent.setLoginEventType(LoginEvent.EVENT_LOGIN_SUCCESS);
                        RxManager.getInstance().post(successEvent);
                    }
                }
                break;
            // Bindings are read from the infos extra only when both codes show success; otherwise
            // the hook receives null.
            case 50003:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS || dataBridge.getBusniessResultCode() != 0) {
                    onThirdPartBindingsLoaded(dataBridge.getBusniessResultCode(),
                            null);
                } else {
                    ArrayList<ThirdPartBindingInfo> bindings =
                            dataBridge.getParcelableArrayListExtra("infos");
                    onThirdPartBindingsLoaded(dataBridge.getBusniessResultCode(),
                            bindings);
                }
                break;
            // The rebind hook receives the business code on both servlet outcomes.
            case 30012:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onRebindResult(dataBridge.getBusniessResultCode());
                } else {
                    onRebindResult(dataBridge.getBusniessResultCode());
                }
                break;
            // Sign is read before the branch, so the failure hook also receives it; the int args
            // read on success default to 0 when absent.
            case 30006:
                resultCode = dataBridge.getResultCode();
                sign = dataBridge.getStringExtra("sign");
                businessCode = dataBridge.getBusniessResultCode();
                if (resultCode == DataBridge.RESULT_CODE_SUCCESS && businessCode == 0) {
                    onCheckVerifyCodeResult(true, sign, businessCode);
                    int firstIntArg = dataBridge.getIntExtra("int_arg_1", 0);
                    int secondIntArg = dataBridge.getIntExtra("int_arg_2", 0);
                    // the user info is only refreshed when one of the int args is set
                    if (firstIntArg != 0 || secondIntArg != 0) {
                        LoginEvent successEvent = new LoginEvent();
                        successEvent.setLoginEventType(LoginEvent.EVENT_LOGIN_SUCCESS);
                        RxManager.getInstance().post(successEvent);
                    }
                } else {
                    onCheckVerifyCodeResult(false, sign, businessCode);
                }
                break;
            // The logout hook gets 10000 when the servlet call fails and 0 when it succeeds; its
            // value argument is null in both cases.
            case 30004:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onLogoutResult(10000, null);
                } else {
                    onLogoutResult(0, null);
                }
                break;
            // On failure the hook gets -1, false and three nulls without any extras being read. On
            // success isExist defaults to false, and the hook takes account before nick, so the
            // extras are passed in that order.
            case 30007:
                if (dataBridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
                    onAccountInfoChecked(-1,
                            false,
                            null,
                            null,
                            null);
                } else {
                    String userNick = dataBridge.getStringExtra("nick");
                    String userAccount = dataBridge.getStringExtra("account");
                    String userIcon = dataBridge.getStringExtra("icon");
                    onAccountInfoChecked(dataBridge.getBusniessResultCode(),
                            dataBridge.getBooleanExtra("isExist", false),
                            userAccount,
                            userNick,
                            userIcon);
                }
                break;
            // Reset-code check: same success rule and sign handling as request 30006, but no event
            // is posted.
            case 30020:
                resultCode = dataBridge.getResultCode();
                sign = dataBridge.getStringExtra("sign");
                businessCode = dataBridge.getBusniessResultCode();
                if (resultCode == DataBridge.RESULT_CODE_SUCCESS && businessCode == 0) {
                    onCheckResetCodeResult(true, sign, businessCode);
                } else {
                    onCheckResetCodeResult(false, sign, businessCode);
                }
                break;
            // Email registration passes the servlet result code, not the business code, to the
            // hook; success depends on the servlet code alone, so on success the hook receives
            // RESULT_CODE_SUCCESS itself.
            case 30002:
                resultCode = dataBridge.getResultCode();
                if (resultCode == DataBridge.RESULT_CODE_SUCCESS) {
                    onRegisterByEmailResult(true, resultCode);
                } else {
                    onRegisterByEmailResult(false, resultCode);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The hooks below are empty defaults; update calls them synchronously on whatever thread
     * invoked it.
     */
    public void onLoginSucceeded() {

    }

    public void onLoginFailed(int errorCode, String msg) {

    }

    public void onLoginStatus(int busniessResultCode) {

    }

    /**
     * userInfo is null when the servlet call failed; otherwise it is AccountManager's current
     * info.
     */
    public void onUserInfoLoaded(int resultCode, UserInfo userInfo) {

    }

    public void onSyncResult(boolean succeeded) {

    }

    public void onThirdPartBindResult(int resultCode, int source) {

    }

    public void onHasUserInfoChecked(int resultCode, boolean hasUserInfo) {

    }

    /**
     * bindings is null unless both the servlet code and the business code signalled success.
     */
    public void onThirdPartBindingsLoaded(int resultCode, ArrayList<ThirdPartBindingInfo> bindings) {

    }

    public void onRebindResult(int resultCode) {

    }

    /**
     * isSuccess is true only with servlet success and business code 0; a sign may be passed on
     * failure too.
     */
    public void onCheckVerifyCodeResult(boolean isSuccess, String sign, int resultCode) {

    }

    public void onFeedbackResult(int resultCode) {

    }

    public void onLogoutResult(int resultCode, String value) {

    }

    public void onResetPasswordResult(boolean isSuccess, int resultCode) {

    }

    public void onCheckResetCodeResult(boolean result, String sign, int resultCode) {

    }

    /**
     * name receives the nick extra and account the account extra; all three strings are null on
     * servlet failure.
     */
    public void onAccountInfoChecked(int resultCode, boolean isExist, String account, String name, String icon) {

    }

    public void onRegisterResult(boolean isSucceeded, int resultCode) {

    }

    public void onCodeChanged(int code) {
    }

    public void onSendVerifyCodeResult(boolean isSuccess, int codeType, int resultCode) {
    }

    public void onRegisterByEmailResult(boolean isSuccess, int resultCode) {
    }

    public void onActivationEmailResult(int resultCode) {

    }

    /**
     * Called for request 30008; userInfo follows the same null rule as onUserInfoLoaded.
     */
    public void onUserInfoRefreshed(int resultCode, UserInfo userInfo) {

    }

    public void onThirdPartUnbindResult(int resultCode, int source) {
    }
}
