/*
 * Routed LoginService that keeps no state of its own. Almost every method delegates to the
 * AccountManager singleton. The exceptions are fetchUserHelpUrl, which returns
 * AccountConnectClient's Observable unchanged, and isLoginActivity, which checks only the
 * activity's type. init and destroy do nothing, so no call order is needed beyond obtaining the
 * service through its route.
 */
package app.login;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.login.api.KickInfo;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.activity.LoginActivity;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.account.network.AccountConnectClient;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.servlet.ResultData;

import io.reactivex.Observable;

/**
 * Implementation of the login module service.
 */
@Route(path = LoginService.SERVICE_PATH)
public class LoginServiceImpl implements LoginService {
    private static final String TAG = "LoginServiceImpl";

    @Override
    public void init(Context context) {
    }

    @Override
    public void kickUser(KickInfo info) {
        AccountManager.getInstance().onKicked(info);
    }

    @Override
    public int getLoginStatus() {
        return AccountManager.getInstance().getLoginStatus();
    }

    @Override
    public Observable<ResultData<String>> fetchUserHelpUrl(String serviceId, String appVersionName) {
        return AccountConnectClient.getInstance().getUserHelpUrl(serviceId, appVersionName);
    }

    @Override
    public UserInfo getUserInfo() {
        return AccountManager.getInstance().getUserInfo();
    }

    @Override
    public void refreshUserInfo() {
        AccountManager.getInstance().requestUserInfo();
    }

    @Override
    public void kickWithCode(int reason, KickInfo info) {
        // The interface names this parameter code; here it is reason, the same value.
        kickOnCodes(reason, info);
    }

    @Override
    public void uploadDeviceInfo(String deviceSn, String deviceVersion) {
        AccountManager.getInstance().requestUploadDeviceInfo(deviceSn, deviceVersion);
    }

    @Override
    public void logout(boolean isRequestService) {
        AccountManager.getInstance().logout(isRequestService);
    }

    @Override
    public boolean isLoginActivity(BaseActivity baseActivity) {
        // True for LoginEntryActivity, LoginActivity and their subclasses; a null argument gives
        // false, since instanceof is false on null.
        return baseActivity instanceof LoginEntryActivity
                || baseActivity instanceof LoginActivity;
    }


    private void kickOnCodes(int reason, KickInfo info) {
        // Only the five listed codes lead to onKicked; any other code returns without action.
        // kickUser, by contrast, kicks without any check.
        switch (reason) {
            case 1308:
            case 1309:
            case 1401:
            case 1402:
            case 1409:
                AccountManager.getInstance().onKicked(info);
                break;
        }
    }

    @Override
    public void destroy() {
    }
}
