/*
 * Turns numbered account request codes carried by a DataBridge into HTTP calls against baseUrl
 * through the AccountConnectClient singleton, then parses the JSON replies and hands each bridge
 * on with appWorker.sendMessage(1000, bridge). request reads positional extras (str_arg_N,
 * int_arg_N), normalises usernames, encrypts passwords and picks the endpoint and HTTP verb.
 * receive copies the reply's errorCode into the bridge's business result code, then dispatches on
 * the same request code. Several branches update the user info or token held by the AccountManager
 * singleton. Login-type replies go through handleLoginResponse, which may run a synchronous
 * third-party binding call before completing the login.
 */
package com.calnefen.rydrawing.account;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.model.DeviceUpdateInfo;
import com.calnefen.rydrawing.account.model.RegisterByUserName;
import com.calnefen.rydrawing.account.model.ResetPassword;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.ThirdPartLoginInfo;
import com.calnefen.rydrawing.account.model.User;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.network.AccountConnectClient;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.servlet.BaseServlet;
import com.calnefen.rydrawing.servlet.CommonResponseBody;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.util.EncryptUtils;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.Logger;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Consumer;
import okhttp3.ResponseBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class AccountServlet extends BaseServlet {

    public static final String TAG = "AccountServlet";
    /**
     * JSON field holding the server's business error code. The binding callback reads it through
     * this constant, while receive uses the same literal "errorCode".
     */
    protected static final String ERROR_CODE_KEY = "errorCode";


    /**
     * Prefix for every endpoint path. With this empty default the URLs are just the paths, such as
     * "/user/info".
     */
    protected String baseUrl = "";


    /**
     * Builds and sends one request for the bridge's request code, passing this servlet to every
     * AccountConnectClient call. A null bridge is ignored. An unlisted code reaches default and
     * sends nothing, but both debug logs still run with url still null.
     */
    @Override
    public void request(DataBridge bridge) {
        if (bridge == null) {
            return;
        }
        String url = null;
        switch (bridge.getRequestCode()) {
            // Login: str_arg_1 is the username and str_arg_2 is a password or a code. int_arg_1
            // selects the mode and defaults to 4, which takes the password path.
            case 30000:
                url = baseUrl + "/auth/account/login";
                String username = bridge.getStringExtra("str_arg_1");
                String password = bridge.getStringExtra("str_arg_2");
                int loginType = bridge.getIntExtra("int_arg_1", 4);
                User user = new User();
                // Mode 5 switches to the code-login endpoint and sends str_arg_2 unchanged as the
                // code. Any other mode RSA-encrypts it with EncryptUtils before setting it as the
                // password.
                if (loginType == 5) {
                    url = baseUrl + "/auth/code/login";
                    user.setCode(password);
                } else {
                    String pwd = EncryptUtils.encryptRsa(password, "MIGfMA0GCSjDNNw2MHJTMUSUN2SGKXIAaSTIkCRO4ekoCkktnQ5r2Bffnyz+5WuIdBO9413wiAuu0HAtezmbLw+r7z6HKG6A0ck6XOZ/eoql3ReeJigu7xFN/I+xiMaMV76/slto7TdoeFUaWE1BOgJUF7hf2aBpFR4UDMYwLhZIvl2kg6CcNBVy5UcfwW3cBz++AZUn+QRqnPSCWVIGLYIX");
                    user.setPassword(pwd);
                }
                if (!AccountUtils.isValidEmail(username)) {
                    if (!username.startsWith("+")) {
                        username = "+86" + username;
                        user.setUsername(username);
                    } else {
                        user.setUsername(username);
                    }
                } else {
                    username = username.trim().toLowerCase();
                    user.setUsername(username);
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, user, this);
                break;
            // Both register codes build the same body. str_arg_3 is a verification token whose
            // field depends on the kind of username.
            case 30001:
            case 30002:
                url = baseUrl + "/auth/account/register";
                String userName = bridge.getStringExtra("str_arg_1");
                String pwd = bridge.getStringExtra("str_arg_2");
                String sign = bridge.getStringExtra("str_arg_3");
                RegisterByUserName registerByUserName = new RegisterByUserName();
                registerByUserName.setUsername(userName);
                // Only a non-email name without a leading "+" gets the "+86" prefix. The local
                // userName keeps its raw form for the isMobileNumber test below.
                if (!AccountUtils.isValidEmail(userName) && !userName.startsWith("+")) {
                    registerByUserName.setUsername("+86" + userName);
                }
                pwd = EncryptUtils.encryptRsa(pwd, "MIGfMA0GCSjDNNw2MHJTMUSUN2SGKXIAaSTIkCRO4ekoCkktnQ5r2Bffnyz+5WuIdBO9413wiAuu0HAtezmbLw+r7z6HKG6A0ck6XOZ/eoql3ReeJigu7xFN/I+xiMaMV76/slto7TdoeFUaWE1BOgJUF7hf2aBpFR4UDMYwLhZIvl2kg6CcNBVy5UcfwW3cBz++AZUn+QRqnPSCWVIGLYIX");
                registerByUserName.setPassword(pwd);
                // isMobileNumber is tested on the raw name, before any prefix. A match puts
                // str_arg_3 into sign, and any other name, such as an email, puts it into code.
                if (AccountUtils.isMobileNumber(userName)) {
                    registerByUserName.setSign(sign);
                } else {
                    registerByUserName.setCode(sign);
                }
                registerByUserName.setLanguage(LocaleUtils.getLanguage());
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, registerByUserName, this);
                break;
            case 30007:
                // Availability check: GET /auth/register/check?username=<name>, using the same
                // "+86" rule. receive turns error 1301 or 1300 into the isExist extra.
                username = bridge.getStringExtra("str_arg_1");
                if (!AccountUtils.isValidEmail(username) && !username.startsWith("+")) {
                    username = "+86" + username;
                }
                try {
                    url = baseUrl + "/auth/register/check?";
                    url = url + "username=" + username;

                } catch (Exception ignored) {

                }
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            case 30003:
                // Requests a verification code. int_arg_2 names the purpose and defaults to -1.
                url = baseUrl + "/auth/phone/code/obtain?";
                int type = bridge.getIntExtra("int_arg_2", -1);
                username = bridge.getStringExtra("str_arg_1");
                if (!AccountUtils.isValidEmail(username)) {
                    // only numbers without a country prefix are encrypted
                    if (!username.startsWith("+")) {
                        username = EncryptUtils.encryptRsaUrlEncoded("+86" + username, "MIGfMA0GCSjDNNw2MHJTMUSUN2SGKXIAaSTIkCRO4ekoCkktnQ5r2Bffnyz+5WuIdBO9413wiAuu0HAtezmbLw+r7z6HKG6A0ck6XOZ/eoql3ReeJigu7xFN/I+xiMaMV76/slto7TdoeFUaWE1BOgJUF7hf2aBpFR4UDMYwLhZIvl2kg6CcNBVy5UcfwW3cBz++AZUn+QRqnPSCWVIGLYIX");
                    }
                    try {
                        url = url + "phone=" + username;

                        // Purpose mapping: 0, 1 and 6 add "&type=1", and 2, 3 and 7 add "&type=2".
                        // Any other value, including the default -1, adds no type parameter.
                        switch (type) {
                            case 0:
                            case 1:
                            case 6:
                                url = url + "&type=1";
                                break;
                            case 2:
                            case 3:
                            case 7:
                                url = url + "&type=2";
                                break;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "REQUEST_CODE_REGISTER_GET_VERIFY_CODE:" + e.getMessage());
                    }
                } else {
                    // The email branch rebuilds url from baseUrl, so the phone endpoint set above
                    // is replaced rather than extended. It sends the address as typed, plus the
                    // current language.
                    url = baseUrl + "/auth/email/code/obtain?";
                    url = url + "email=" + username;
                    url += "&language=" + LocaleUtils.getLanguage();
                }

                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            case 30008:
                // Profile update: PUT of a JSON body with nickName from str_arg_2 and sex from
                // str_arg_3. receive handles the reply together with 30005 and caches the returned
                // user.
                url = baseUrl + "/user/info/update";
                bridge.getStringExtra("str_arg_1");
                String nikeName = bridge.getStringExtra("str_arg_2");
                String sex = bridge.getStringExtra("str_arg_3");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("nickName", nikeName);
                    jsonObject.put("sex", sex);
                } catch (Exception e) {
                    Logger.error("TAG", "REQUEST_CODE_UPDATE_USER_INFO : " + e.getMessage());
                }
                AccountConnectClient.getInstance().sendPutRequest(url, bridge, jsonObject.toString(), this);
                break;
            case 30006:
                // Verifies a code. int_arg_1 is read into type, but both branches of the ternary
                // below build the same phone parameter.
                url = baseUrl + "/auth/phone/code/check?";
                username = bridge.getStringExtra("str_arg_1");
                String code = bridge.getStringExtra("str_arg_2");
                type = bridge.getIntExtra("int_arg_1", 0);
                int codeType = bridge.getIntExtra("int_arg_2", -1);
                if (!AccountUtils.isValidEmail(username)) {
                    if (!username.startsWith("+")) {
                        username = "+86" + username;
                    }
                    try {
                        url = type == 1 ? url + "phone=" + username : url + "phone=" + username;
                        // codeType 0 yields type=1, and 1 or 2 yields type=2. Any other value,
                        // including the default -1, leaves out both code and type. Example:
                        // "13800000000", "1234" and codeType 0 give
                        // "phone=+8613800000000&code=1234&type=1".
                        switch (codeType) {
                            case 0:
                                url = url + "&code=" + code;
                                url = url + "&type=1";
                                break;
                            case 1:
                            case 2:
                                url = url + "&code=" + code;
                                url = url + "&type=2";
                                break;
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "REQUEST_CODE_CHECK_VERIFY_CODE:" + e.getMessage());
                    }
                } else {
                    // Email codes use their own endpoint, with no type parameter.
                    url = baseUrl + "/auth/email/code/check?";
                    url = url + "email=" + username;
                    url = url + "&code=" + code;
                }

                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            case 30020:
                // Checks a password-reset code with a JSON body of code and username. receive
                // copies any "sign" in the reply into the bridge.
                url = baseUrl + "/auth/password/reset/verify";
                username = bridge.getStringExtra("str_arg_1");
                code = bridge.getStringExtra("str_arg_2");
                if (!AccountUtils.isValidEmail(username) && !username.startsWith("+")) {
                    username = "+86" + username;
                }
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("code", code);
                    jObj.put("username", username);
                } catch (Exception e) {
                    Logger.error("TAG", "REQUEST_CODE_RESET_PASSWORD_CHECK_VERIFY_CODE : " + e.getMessage());
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, jObj.toString(), this);
                break;
            case 30009:
                // Resets the password. The new password is RSA-encrypted the same way as at login,
                // and str_arg_3 goes in as sign. receive routes the reply through
                // handleLoginResponse.
                url = baseUrl + "/auth/password/reset";
                username = bridge.getStringExtra("str_arg_1");
                if (!AccountUtils.isValidEmail(username) && !username.startsWith("+")) {
                    username = "+86" + username;
                }
                password = bridge.getStringExtra("str_arg_2");
                sign = bridge.getStringExtra("str_arg_3");
                ResetPassword resetPassword = new ResetPassword();
                password = EncryptUtils.encryptRsa(password, "MIGfMA0GCSjDNNw2MHJTMUSUN2SGKXIAaSTIkCRO4ekoCkktnQ5r2Bffnyz+5WuIdBO9413wiAuu0HAtezmbLw+r7z6HKG6A0ck6XOZ/eoql3ReeJigu7xFN/I+xiMaMV76/slto7TdoeFUaWE1BOgJUF7hf2aBpFR4UDMYwLhZIvl2kg6CcNBVy5UcfwW3cBz++AZUn+QRqnPSCWVIGLYIX");
                resetPassword.setPassword(password);
                resetPassword.setSign(sign);
                resetPassword.setUsername(username);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, resetPassword, this);
                break;
            case 30010:
                url = baseUrl + "user/portrait";
                bridge.getStringExtra("str_arg_1");
                bridge.getStringExtra("str_arg_2");

                break;
            case 30012:
                // Changes the bound phone or email. str_arg_1 is the old name and may be null,
                // str_arg_2 is the new name and str_arg_3 the code.
                url = baseUrl + "/user/account/rebind";
                String oldName = bridge.getStringExtra("str_arg_1");
                String newName = bridge.getStringExtra("str_arg_2");
                // Prefixing happens only when the new name is not an email. Example: old
                // "13800000000" and new "13900000000" become "+8613800000000" and
                // "+8613900000000". With an email as the new name, the old name is sent as typed.
                if (!AccountUtils.isValidEmail(newName)) {
                    if (oldName != null && !oldName.startsWith("+")) {
                        oldName = "+86" + oldName;
                    }
                    if (!newName.startsWith("+")) {
                        newName = "+86" + newName;
                    }
                }
                String verifyCode = bridge.getStringExtra("str_arg_3");
                JSONObject requestBody = new JSONObject();
                try {
                    // A null old name leaves "original" out of the body entirely.
                    if (oldName != null) {
                        requestBody.put("original", oldName);
                    }
                    requestBody.put("username", newName);
                    requestBody.put("code", verifyCode);
                } catch (Exception e) {
                    Log.e(TAG, "REQUEST_CODE_CHANGE_BINDING :" + e.getMessage());
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, requestBody.toString(), this);
                break;
            case 30004:
                // Logout is a DELETE with an empty body.
                url = baseUrl + "/user/logout";
                AccountConnectClient.getInstance().sendDeleteRequest(url, bridge, "", this);
                break;
            case 30011:
                // Checks whether a phone or email is already bound. int_arg_1 == 1 selects the
                // email endpoint and field, and any other value selects mobilePhone with the "+86"
                // rule.
                url = baseUrl + "/user/checkMobilePhoneBind";
                type = bridge.getIntExtra("int_arg_1", 0);
                username = bridge.getStringExtra("str_arg_1");
                requestBody = new JSONObject();
                if (type != 1 && !username.startsWith("+")) {
                    username = "+86" + username;
                }
                try {
                    if (type == 1) {
                        url = baseUrl + "/user/checkEmailBind";
                        requestBody.put("email", username);
                    } else {
                        requestBody.put("mobilePhone", username);
                    }
                    // userId comes from the cached user. Any exception in this block, including
                    // one from a missing cached user, is swallowed, and the body is sent with
                    // whatever fields were already put.
                    requestBody.put("userId", AccountManager.getInstance().getUserInfo().getUserId());
                } catch (Exception ignored) {
                }

                AccountConnectClient.getInstance().sendPostRequest(url, bridge, requestBody.toString(), this);
                break;
            case 30013:
                // Feedback that also carries the app version name. Request code 30017 posts to the
                // same endpoint without the version.
                url = baseUrl + "/auth/feedback";
                String feedback = bridge.getStringExtra("str_arg_1");
                JSONObject json = new JSONObject();
                try {
                    json.put("content", feedback);
                    json.put("version", AccountUtils.getAppVersionName(AppHolder.getAppContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, json.toString(), this);
                break;
            case 30015:
                // Code login by phone. A name that isMobileNumber accepts gets "+86" added
                // unconditionally. Any other name is trimmed and lower-cased, so "+8613800000000"
                // is sent unchanged if isMobileNumber rejects it.
                url = baseUrl + "/auth/phone/code/login";
                username = bridge.getStringExtra("str_arg_1");
                code = bridge.getStringExtra("str_arg_2");
                jsonObject = new JSONObject();
                String phone = AccountUtils.isMobileNumber(username)
                        ? "+86" + username : username.trim().toLowerCase();
                try {
                    jsonObject.put("code", code);
                    jsonObject.put("phone", phone);
                } catch (Exception e) {
                    Logger.error("TAG", "REQUEST_CODE_UPDATE_USER_INFO : " + e.getMessage());
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, jsonObject.toString(), this);
                break;
            case 30017:
                url = baseUrl + "/auth/feedback";
                feedback = bridge.getStringExtra("str_arg_1");
                json = new JSONObject();
                try {
                    json.put("content", feedback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, json.toString(), this);
                break;
            case 30005:
                // Fetches the current user's profile. receive merges the result into the cached
                // user.
                url = baseUrl + "/user/info";
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            case 50000:
                // Asks whether a third-party identity (uid, nickname, avatar URL, sex, source) is
                // bound. receive treats the reply as a login, but handleLoginResponse skips its
                // binding step for this code.
                url = baseUrl + "/auth/third/checkBinding";
                String uid = bridge.getStringExtra("str_arg_1");
                String name = bridge.getStringExtra("str_arg_2");
                String icon = bridge.getStringExtra("str_arg_3");
                int sexType = bridge.getIntExtra("int_arg_1", 0);
                int source = bridge.getIntExtra("int_arg_2", 0);
                ThirdPartLoginInfo info = new ThirdPartLoginInfo();
                info.setUid(uid);
                info.setNickname(name);
                info.setHeadImgUrl(icon);
                info.setSex(sexType);
                info.setSource(source);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, info, this);
                break;
            case 50001:
                // Binds a third-party identity to the logged-in user. This has the same fields as
                // 50000 plus the cached user's id, so it needs a cached user.
                url = baseUrl + "/user/third/binding";
                uid = bridge.getStringExtra("str_arg_1");
                name = bridge.getStringExtra("str_arg_2");
                icon = bridge.getStringExtra("str_arg_3");
                sexType = bridge.getIntExtra("int_arg_1", 0);
                source = bridge.getIntExtra("int_arg_2", 0);
                AccountManager manager = AccountManager.getInstance();
                info = new ThirdPartLoginInfo();
                info.setUserId(manager.getUserInfo().getUserId());
                info.setUid(uid);
                info.setNickname(name);
                info.setHeadImgUrl(icon);
                info.setSex(sexType);
                info.setSource(source);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, info, this);
                break;
            case 50002:
                // Unbinding reads source from int_arg_1, while 50000 and 50001 read it from
                // int_arg_2.
                url = baseUrl + "/user/third/unbinding";
                source = bridge.getIntExtra("int_arg_1", 0);
                uid = bridge.getStringExtra("str_arg_1");
                info = new ThirdPartLoginInfo();
                info.setSource(source);
                info.setUid(uid);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, info, this);
                break;
            case 50003:
                // Lists bound third-party accounts. receive decodes the userInfos array into the
                // "infos" parcelable list.
                url = baseUrl + "/user/third/bindingList";
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            case 30040:
                // Uploads device details: str_arg_1 and str_arg_2 go into padsn and padVersion,
                // alongside the platform's release version and model.
                url = baseUrl + "/user/deviceInfo/upload";
                String sSid16 = bridge.getStringExtra("str_arg_1");
                String version = bridge.getStringExtra("str_arg_2");
                DeviceUpdateInfo duc = new DeviceUpdateInfo();
                duc.setPadsn(sSid16);
                duc.setPadVersion(version);
                duc.setOsType("android");
                duc.setOsVersion(Build.VERSION.RELEASE);
                duc.setPhoneType(Build.MODEL);
                AccountConnectClient.getInstance().sendPostRequest(url, bridge, duc, this);
                break;
            case 30016:
                // Token refresh. receive stores any non-empty returned token in AccountManager.
                url = baseUrl + "/user/token/refresh";
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            case 30019:
                // Asks the server to send an email activation message in the current language.
                url = baseUrl + "/user/email/activation/send?";
                url = url + "language=" + LocaleUtils.getLanguage();
                AccountConnectClient.getInstance().sendGetRequest(url, bridge, this);
                break;
            default:
                break;
        }
        // Runs for every bridge that reaches the switch, so the url logged is null for codes that
        // set none.
        Logger.debug("AccountServlet.request:", url);
        Logger.debug("AccountServlet.request", "request code :" + bridge.getRequestCode());
    }

    /**
     * Handles a completed bridge. A result code other than RESULT_CODE_SUCCESS is forwarded at
     * once, without parsing. Otherwise the body's errorCode becomes the business result code, and
     * the request code decides what is extracted or cached before forwarding.
     */
    @Override
    public void receive(DataBridge bridge) {
        if (bridge.getResultCode() != DataBridge.RESULT_CODE_SUCCESS) {
            appWorker.sendMessage(1000, bridge);
            return;
        }

        String strResult = bridge.getPlainResult();
        // Stays -1 when the body is not JSON or has no integer errorCode. In that case the
        // business code is left as it was. Only the 30012 branch reads this local value.
        int errorCode = -1;
        try {
            JSONObject jObject = new JSONObject(strResult);
            errorCode = jObject.getInt("errorCode");
            bridge.setBusniessResultCode(errorCode);
            Logger.error(TAG, "request code :" + bridge.getRequestCode() + " , error_code : " + errorCode);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        // Codes not listed here, such as 30010, 30017 and 30040, reach default and send no
        // message.
        switch (bridge.getRequestCode()) {
            case 30000:
            case 30001:
            case 30002:
            case 30009:
            case 30015:
            case 50000:
                handleLoginResponse(strResult, bridge);
                break;
            // These replies need no extraction. The receiver reads the business result code set
            // above.
            case 30003:
            case 30004:
            case 30011:
            case 30013:
            case 30018:
            case 30019:
            case 50001:
            case 50002:
                appWorker.sendMessage(1000, bridge);
                break;
            case 30005:
            case 30008:
                try {
                    // Shared by profile fetch and update. Only errorCode 0 with a non-null user
                    // changes the cached user, but the bridge is forwarded in every case.
                    CommonResponseBody gC = new Gson().fromJson(strResult, CommonResponseBody.class);
                    if (gC.getErrorCode() == 0) {
                        UserInfo userInfo = new Gson().fromJson(gC.getData(), UserInfo.class);
                        if (userInfo != null) {
                            // The avatar URL prefers the small portrait and falls back to the
                            // large one. When both are null, headUrl is left untouched.
                            if (userInfo.getPortraitMin() != null) {
                                userInfo.setHeadUrl(userInfo.getPortraitMin());
                            } else if (userInfo.getPortraitMax() != null) {
                                userInfo.setHeadUrl(userInfo.getPortraitMax());
                            }
                            // Phone split: "+8613800000000" gives fullMobilePhone "+8613800000000"
                            // and phone "13800000000". An unprefixed "13800000000" keeps phone and
                            // gets fullMobilePhone "+8613800000000".
                            if (!TextUtils.isEmpty(userInfo.getPhone())) {
                                if (userInfo.getPhone().startsWith("+86")) {
                                    userInfo.setFullMobilePhone(userInfo.getPhone());
                                    userInfo.setPhone(userInfo.getPhone().substring(3));
                                } else {
                                    userInfo.setFullMobilePhone("+86" + userInfo.getPhone());
                                }
                            }
                            // The profile reply may omit password and token, so non-empty cached
                            // values are carried over. A null cached user throws here, is logged,
                            // and the cache is not updated.
                            UserInfo oldUserInfo = AccountManager.getInstance().getUserInfo();
                            userInfo.setPassword(TextUtils.isEmpty(userInfo.getPassword()) ? oldUserInfo.getPassword() : userInfo.getPassword());
                            userInfo.setToken(TextUtils.isEmpty(userInfo.getToken()) ? oldUserInfo.getToken() : userInfo.getToken());
                            // The username is set to the local phone number without its prefix. It
                            // is null or empty when the reply has no phone.
                            userInfo.setUsername(userInfo.getPhone());
                            AccountManager.getInstance().setUserInfo(userInfo);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "REQUEST_CODE_UPDATE_USER_INFO : " + e.getMessage());
                }
                appWorker.sendMessage(1000, bridge);
                break;
            case 30007:
                try {
                    // 1301 means the name is taken: isExist is true and the small portrait, if
                    // any, is passed back as "icon". 1300 means it is free. Any other code marks
                    // the bridge failed.
                    CommonResponseBody gC = new Gson().fromJson(strResult, CommonResponseBody.class);
                    if (gC.getErrorCode() == 1301) {
                        bridge.putExtra("isExist", true);
                        UserInfo userInfo = new Gson().fromJson(gC.getData(), UserInfo.class);
                        if (userInfo != null) {
                            if (userInfo.getPortraitMin() != null) {
                                bridge.putExtra("icon", userInfo.getPortraitMin());
                            }
                        }
                    } else if (gC.getErrorCode() == 1300) {
                        bridge.putExtra("isExist", false);
                    } else {
                        bridge.setResultCode(DataBridge.RESULT_CODE_FAILED);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "REQUEST_CODE_CHECK_USERNAME_AVALIABLE:" + e.getMessage());
                }
                appWorker.sendMessage(1000, bridge);
                break;
            case 30016:
                try {
                    Gson gS = new Gson();
                    // Only the token is taken from the refresh reply. The rest of the cached user
                    // is untouched.
                    CommonResponseBody gC = gS.fromJson(strResult, CommonResponseBody.class);
                    if (gC.getErrorCode() == 0) {
                        UserInfo userInfo = gS.fromJson(gC.getData(), UserInfo.class);
                        if (userInfo != null) {
                            String token = userInfo.getToken();
                            if (!TextUtils.isEmpty(token)) {
                                AccountManager.getInstance().setToken(token);
                                Logger.debug("token", "new token received");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("REQUEST_CODE_CHANGE_TICKET", e.getMessage());
                }
                appWorker.sendMessage(1000, bridge);
                break;
            case 30006:
            case 30020:
                // Shared by both code checks. The reply's data is reparsed as JSON text, and
                // "sign" is copied into the bridge, or null when absent. The business code is then
                // overwritten with the reply's own errorCode.
                CommonResponseBody signBody = new Gson().fromJson(strResult, CommonResponseBody.class);
                if (signBody.getErrorCode() == 0) {
                    try {
                        bridge.putExtra("sign", new JSONObject(signBody.getData().toString()).optString("sign", null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bridge.setBusniessResultCode(signBody.getErrorCode());
                appWorker.sendMessage(1000, bridge);
                break;
            case 50003:
                try {
                    Gson gS = new Gson();
                    CommonResponseBody gC = gS.fromJson(strResult, CommonResponseBody.class);
                    if (gC.getErrorCode() == 0) {
                        // The data object holds the list under "userInfos". Gson decodes it
                        // through a TypeToken so the element type is kept.
                        JSONObject jsonObject = new JSONObject(gC.getData().toString());
                        JSONArray array = jsonObject.getJSONArray("userInfos");
                        ArrayList<ThirdPartBindingInfo> infos = gS.fromJson(array.toString(), new TypeToken<ArrayList<ThirdPartBindingInfo>>() {
                        }.getType());
                        if (infos != null) {
                            Logger.debug(TAG, "bind account size :" + infos.size());
                            bridge.putParcelableArrayListExtra("infos", infos);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("REQUEST_CODE_CHANGE_TICKET", e.getMessage());
                }
                appWorker.sendMessage(1000, bridge);
                break;
            case 30012:
                // Uses the errorCode parsed above, so a non-JSON reply (-1) leaves the cache
                // alone. The new name is read from str_arg_2, the extra the request was built
                // from. Example: "+8613900000000" sets fullMobilePhone to that value and phone to
                // "13900000000", and an email address updates email only.
                if (errorCode == 0) {
                    String newPhoneNum = bridge.getStringExtra("str_arg_2");
                    AccountManager mgr = AccountManager.getInstance();
                    UserInfo userInfo = mgr.getUserInfo();
                    if (AccountUtils.isValidEmail(newPhoneNum)) {
                        userInfo.setEmail(newPhoneNum);
                    } else if (newPhoneNum.startsWith("+86")) {
                        userInfo.setFullMobilePhone(newPhoneNum);
                        userInfo.setPhone(newPhoneNum.substring(3));
                    } else {
                        userInfo.setPhone(newPhoneNum);
                        userInfo.setFullMobilePhone("+86" + newPhoneNum);
                    }
                    mgr.setUserInfo(userInfo);
                }
                appWorker.sendMessage(1000, bridge);
                break;
            default:
                break;
        }
        Logger.debug("AccountServlet.response", "request code :" + bridge.getRequestCode());
    }

    /**
     * Finishes login, register, password-reset, code-login and third-party-check replies. A
     * non-zero errorCode is copied into the result code and forwarded. Otherwise the user is
     * decoded, optionally bound to a pending third-party identity, cached in AccountManager and
     * LoginHelper, and forwarded. Every path ends with exactly one sendMessage(1000, bridge).
     */
    void handleLoginResponse(String strResult, final DataBridge bridge) {
        Gson gS = new Gson();
        CommonResponseBody gC = gS.fromJson(strResult, CommonResponseBody.class);
        if (gC.getErrorCode() == 0) {
            UserInfo userInfo = gS.fromJson(gC.getData(), UserInfo.class);
            // errorCode 0 with no user data is forwarded with has_user_info false, and nothing is
            // cached.
            if (userInfo == null) {
                bridge.putExtra("has_user_info", false);
                appWorker.sendMessage(1000, bridge);
                return;
            }
            // Unlike receive, only a "+86" number is split here. An unprefixed phone gets no
            // fullMobilePhone.
            if (!TextUtils.isEmpty(userInfo.getPhone())) {
                if (userInfo.getPhone().startsWith("+86")) {
                    userInfo.setFullMobilePhone(userInfo.getPhone());
                    userInfo.setPhone(userInfo.getPhone().substring(3));
                }
            }

            final AccountManager mgr = AccountManager.getInstance();
            // The token comes from the bridge, not the reply body. The password is the str_arg_2
            // extra as the caller supplied it: the password for login and register, or the code
            // for code-based logins.
            userInfo.setToken(bridge.getToken());
            userInfo.setPassword(bridge.getStringExtra("str_arg_2"));

            userInfo.setUsername(userInfo.getPhone());

            // A pending third-party identity left in AccountManager is bound to the new account
            // here. This is skipped for 50000, which is itself the third-party check.
            ThirdPartLoginInfo thirdPartLoginInfo = mgr.getThirdPartLoginInfo();
            final UserInfo userInfoBind = new UserInfo();
            if (thirdPartLoginInfo != null && bridge.getRequestCode() != 50000) {
                thirdPartLoginInfo.setUserId(userInfo.getUserId());
                thirdPartLoginInfo.setBindingFlag(1);


                // The user is published to LoginHelper before the binding call. The callback
                // clears it again unless binding succeeds, and a completed login republishes it at
                // the end.
                LoginHelper.setUserInfo(userInfo);

                // binds the pending third party account synchronously before the login result is delivered
                AccountConnectClient.getInstance().sendPostRequestSync(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> responseBody) throws Exception {
                        boolean request_flag = false;
                        try {
                            // The business code is reset to 0 before the status check. A non-200
                            // status therefore leaves business code 0 with result code
                            // RESULT_CODE_FAILED, which still stops the login below.
                            int code = responseBody.code();
                            bridge.setBusniessResultCode(0);
                            if (code == 200) {
                                bridge.setResultCode(DataBridge.RESULT_CODE_SUCCESS);
                                String strResult = responseBody.body().string();
                                Logger.debug(TAG, strResult);
                                int errorCode = new JSONObject(strResult).getInt(ERROR_CODE_KEY);
                                // A non-zero binding errorCode becomes the business code, so the
                                // final check skips the login even though the login reply itself
                                // succeeded.
                                if (errorCode != 0) {
                                    bridge.setBusniessResultCode(errorCode);

                                } else {
                                    CommonResponseBody gC = gS.fromJson(strResult, CommonResponseBody.class);
                                    UserInfo userInfo = gS.fromJson(gC.getData(), UserInfo.class);
                                    if (userInfo == null) {
                                        Logger.error(TAG, "bind info should not be null");
                                    } else {
                                        // Only non-empty profile fields from the binding reply are
                                        // kept. They are merged over the login reply's values
                                        // below.
                                        if (!TextUtils.isEmpty(userInfo.getNickname())) {
                                            userInfoBind.setNickname(userInfo.getNickname());
                                        }

                                        if (!TextUtils.isEmpty(userInfo.getPortraitMin())) {
                                            userInfoBind.setPortraitMin(userInfo.getPortraitMin());
                                        }

                                        if (!TextUtils.isEmpty(userInfo.getPortraitMax())) {
                                            userInfoBind.setPortraitMax(userInfo.getPortraitMax());
                                        }

                                        if (!TextUtils.isEmpty(userInfo.getSex())) {
                                            userInfoBind.setSex(userInfo.getSex());
                                        }
                                    }
                                    // Set on every errorCode-0 path, including when the binding
                                    // reply has no user data. Every other path clears LoginHelper.
                                    request_flag = true;
                                }
                            } else {
                                bridge.setResultCode(DataBridge.RESULT_CODE_FAILED);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "request error" + e.getMessage());
                            bridge.setResultCode(DataBridge.RESULT_CODE_FAILED);
                        }
                        if (!request_flag) {
                            LoginHelper.setUserInfo(null);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // A transport error only marks the bridge failed, which makes the final check
                    // below forward without logging in.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.error(TAG, "request error:" + throwable.getMessage());
                        bridge.setResultCode(DataBridge.RESULT_CODE_FAILED);
                    }
                }, baseUrl + "/user/third/binding", thirdPartLoginInfo);
            }
            // Both transport and business success are required. Without a binding call these are
            // the values receive set from the login reply.
            if (bridge.getResultCode() == DataBridge.RESULT_CODE_SUCCESS && bridge.getBusniessResultCode() == 0) {
                if (!TextUtils.isEmpty(userInfoBind.getNickname())) {
                    userInfo.setNickname(userInfoBind.getNickname());
                }

                if (!TextUtils.isEmpty(userInfoBind.getPortraitMin())) {
                    userInfo.setPortraitMin(userInfoBind.getPortraitMin());
                }

                if (!TextUtils.isEmpty(userInfoBind.getPortraitMax())) {
                    userInfo.setPortraitMax(userInfoBind.getPortraitMax());
                }
                if (!TextUtils.isEmpty(userInfoBind.getSex())) {
                    userInfo.setSex(userInfoBind.getSex());
                }
                // headUrl prefers the small portrait after the merge, so an avatar from the
                // binding reply wins.
                if (!TextUtils.isEmpty(userInfo.getPortraitMin())) {
                    userInfo.setHeadUrl(userInfo.getPortraitMin());
                } else if (!TextUtils.isEmpty(userInfo.getPortraitMax())) {
                    userInfo.setHeadUrl(userInfo.getPortraitMax());
                }
                LoginHelper.setUserInfo(userInfo);
                // The analytics sign-in uses the pending identity's source text as the provider,
                // or an empty string without one, and the user id as a string.
                MobclickAgent.onProfileSignIn(thirdPartLoginInfo != null ? thirdPartLoginInfo.getSourceText() : "", "" + userInfo.getUserId());

                // The user is handed to AccountManager first, and the token is then stored
                // separately from the same user.
                mgr.onLoginSuccess(userInfo);
                AccountManager.getInstance().setToken(userInfo.getToken());

                appWorker.sendMessage(1000, bridge);
            } else {
                // Failed binding or a non-zero business code still forwards the bridge, with the
                // failure codes already set.
                appWorker.sendMessage(1000, bridge);
            }


        } else {
            // The server's error code is placed in the result code itself, so the receiver sees it
            // instead of RESULT_CODE_FAILED.
            bridge.setResultCode(gC.getErrorCode());
            appWorker.sendMessage(1000, bridge);
        }
    }

}
