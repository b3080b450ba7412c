/*
 * Defines the string keys and integer codes that the login, registration, binding and account
 * screens exchange. Several integer groups reuse the same small values (0, 1, 2 and so on). A
 * value therefore has meaning only together with the key or request it travels with.
 */
package com.calnefen.rydrawing.config;

public final class LoginConstants {

    private LoginConstants() {
    }

    public static final String fromAccountKey = "from_ac";

    /**
     * request code
     */

    public static final int requestLogin = 0b1100100;

    /**
     * In decimal the request codes are 100, 101 and 102. For example, requestLogin is 0b1100100 =
     * 64+32+4 = 100.
     */
    public static final int requestBind = 0b1100101;

    public static final int requestUnbind = 0b1100110;


    public static final String loginStateKey = "login_state";

    /**
     * result code
     */

    public static final int resultLoginSuccess = 0b1101110;

    /**
     * The result codes run from 110 to 115 in decimal (0b1101110 = 64+32+8+4+2 = 110), so they
     * never collide with the request codes 100–102.
     */
    public static final int resultLoginFailed = 0b1101111;

    public static final int resultBindSuccess = 0b1110000;

    public static final int resultBindFailed = 0b1110001;

    public static final int resultUnbindSuccess = 0b1110010;

    public static final int resultUnbindFailed = 0b1110011;



    public static final String isThreePartLoginBindKey = "is_three_part_login_bind";


    /**
     * The values 0–7 each mark a distinct source. fromSourceThirdParty and fromSourceOther share 6
     * and 7 with fromItemRequest and fromItemResult, but those two travel under fromItemKey
     * instead.
     */
    public static final int fromSourceLogin = 0;

    public static final int fromSourceRegister = 1;

    public static final int fromSourceReset = 2;

    public static final int fromSourceBind = 3;

    public static final int fromSourceChangePhone = 4;

    public static final int fromSourceRecover = 5;

    public static final int fromSourceThirdParty = 6;

    public static final int fromSourceOther = 7;


    public static final String fromItemKey = "from_item";

    public static final int fromItemRequest = 6;

    public static final int fromItemResult = 7;

    public static final String loginTypeKey = "login_type";

    /**
     * The login types are numbered 0–7 without gaps, and loginTypeOther is the last.
     */
    public static final int loginTypeAccount = 0;

    public static final int loginTypePhone = 1;

    public static final int loginTypeMail = 2;

    public static final int loginTypeWechat = 3;

    public static final int loginTypeQq = 4;

    public static final int loginTypeFacebook = 5;

    public static final int loginTypeGoogle = 6;

    public static final int loginTypeOther = 7;

    /**
     * Wechat, QQ, Facebook and Google each have a status, nickname and uid key. Phone and mail
     * have only a status key.
     */
    public static final String statusOfBindWechatKey = "status_of_bind_wechat";
    public static final String statusOfBindQqKey = "status_of_bind_qq";
    public static final String statusOfBindFacebookKey = "status_of_bind_facebook";
    public static final String statusOfBindGoogleKey = "status_of_bind_google";
    public static final String statusOfBindPhoneKey = "status_of_bind_phone";
    public static final String statusOfBindMailKey = "status_of_bind_mail";

    public static final String nicknameOfBindWechatKey = "nickname_of_bind_wechat";
    public static final String nicknameOfBindQqKey = "nickname_of_bind_qq";
    public static final String nicknameOfBindFacebookKey = "nickname_of_bind_facebook";
    public static final String nicknameOfBindGoogleKey = "nickname_of_bind_google";

    public static final String uidOfWechatKey = "uid_of_wechat";
    public static final String uidOfQqKey = "uid_of_qq";
    public static final String uidOfFacebookKey = "uid_of_facebook";
    public static final String uidOfGoogleKey = "uid_of_google";

    /**
     * These three values are likely read alongside the statusOfBind keys. They reuse 0–2, so they
     * can only be told apart from other codes by context.
     */
    public static final int statusSuccess = 0;

    public static final int statusFailure = 1;

    public static final int statusPending = 2;

    public static final String isLoginKey = "isLogin";

    public static final String isBindingKey = "isBinding";
    public static final String isBindingPreKey = "isBindingPre";

    public static final String nickKey = "nick";
    public static final String buzTypeKey = "buzType";

    public static final String changeBindingKey = "change_binding";

    /**
     * These match loginTypePhone (1) and loginTypeMail (2) numerically, but they are a separate
     * set.
     */
    public static final int bindTypePhone = 1;
    public static final int bindTypeMail = 2;
    public static final String newBindingKey = "newBinding";

    public static final String resetPwdKey = "reset_pwd";

    public static final String isFromUserInfoKey = "is_from_user_info";

    public static final String newPhoneNumKey = "new_phone_num";

    public static final String isFromLoginActivityKey = "is_from_login_activity";

    public static final String accountKey = "account";

    public static final String keepAliveKey = "keep_alive";

    public static final String hasUserInfoKey = "has_user_info";

    public static final String accountTypeKey = "account_type";


    public static final String isChinaMainlandPhoneLoginKey = "is_china_mainland_phone_login";
    public static final String isChinaMainlandPhoneLoginShowKey = "is_china_mainland_phone_login_show";

    public static final String isNeedScanKey = "is_need_scan";


    /**
     * The design size 1080×1920 has a width/height ratio of 0.5625 (9:16). The large screen size
     * 1440×1920 has a ratio of 0.75 (3:4).
     */
    public static final int designWidth = 1080;
    public static final int designHeight = 1920;

    public static final int screenWidthLarge = 1440;

    public static final int screenHeightLarge = 1920;

    /**
     * These are two distinct environment names, and code compares against them by exact string.
     */
    public static final String testEnv = "calnefen_test";

    public static final String marketEnv = "calnefen_market";


    public static final String userConfirmedPermissionKey = "user_confirmed_permission";
}
