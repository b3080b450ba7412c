/*
 * Reads and writes the stored login state: token, user id, account name and a first-start flag.
 * Reads go through SettingsManager.getInstance(). Writes go through the editor from
 * getSharedPreferences() and end in commit(), so each write finishes before its setter returns.
 * Being logged in depends only on a token being stored.
 */
package com.calnefen.login.api;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.util.SettingsManager;

public final class LoginHelper {

    //登录状态相关

    public static final String IS_FIRST_START = "l_f_st";

    public static final String LAST_LOGIN_TOKEN = "l_l_tn";

    public static final String LAST_LOGIN_ID = "l_l_id";

    public static final String LAST_LOGIN_ACCOUNT = "l_l_a";

    private LoginHelper() {
    }

    public static String getToken() {
        return SettingsManager.getInstance().getString(LAST_LOGIN_TOKEN);
    }

    public static String getUid() {
        return SettingsManager.getInstance().getString(LAST_LOGIN_ID);
    }

    public static String getUsername() {
        return SettingsManager.getInstance().getString(LAST_LOGIN_ACCOUNT);
    }

    /**
     * Returns true when the flag has never been stored.
     */
    public static boolean isFirstLogin() {
        return SettingsManager.getInstance().getBoolean(IS_FIRST_START, true);
    }

    /**
     * TextUtils.isEmpty counts both a null token and a zero-length token as logged out.
     */
    public static boolean isLogin() {
        return !TextUtils.isEmpty(getToken());
    }

    public static void setIsFirstLogin(boolean value) {
        SettingsManager.getSharedPreferences().edit().putBoolean(IS_FIRST_START, value).commit();
    }

    public static void setToken(String token) {
        SettingsManager.getSharedPreferences().edit().putString(LAST_LOGIN_TOKEN, token).commit();
    }

    public static void setUid(String uid) {
        SettingsManager.getSharedPreferences().edit().putString(LAST_LOGIN_ID, uid).commit();
    }

    /**
     * A null userInfo writes null for the token, the name and the id. The user id is stored as its
     * decimal string. Each setter commits on its own, so the three values are written in three
     * separate commits.
     */
    public static void setUserInfo(@Nullable UserInfo userInfo) {
        setToken(userInfo != null ? userInfo.getToken() : null);
        setUsername(userInfo != null ? userInfo.getUsername() : null);
        setUid(userInfo != null ? String.valueOf(userInfo.getUserId()) : null);
    }

    public static void setUsername(String username) {
        SettingsManager.getSharedPreferences().edit().putString(LAST_LOGIN_ACCOUNT, username).commit();
    }
}
