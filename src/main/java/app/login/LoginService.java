/*
 * Contract of the login module: login status, user info, kicking users, device info upload,
 * logout, a help URL request and a login-screen check. SERVICE_PATH is the route LoginServiceImpl
 * is registered under.
 */
package app.login;

import com.calnefen.login.api.KickInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.servlet.ResultData;

import common.framework.base.Destroyable;
import io.reactivex.Observable;

public interface LoginService extends Destroyable {
    String SERVICE_PATH = "/login/service";
    String LOGIN_PATH = "/login/login";
    String ADVICE_PATH = "/login/advice";
    String USERINFO_PATH = "/login/userinfo";

    int getLoginStatus();

    Observable<ResultData<String>> fetchUserHelpUrl(String serviceId, String appVersionName);

    UserInfo getUserInfo();

    void refreshUserInfo();

    /**
     * The code decides whether a kick happens; only some codes lead to one.
     */
    void kickWithCode(int code, KickInfo info);

    void kickUser(KickInfo info);

    void uploadDeviceInfo(String deviceSn, String deviceVersion);

    void logout(boolean isRequestService);

    boolean isLoginActivity(BaseActivity baseActivity);
}
