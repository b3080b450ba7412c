/*
 * Holds a login event type and an error code.
 */
package com.calnefen.login.api;

public class LoginEvent {
    public static final int EVENT_LOGIN_SUCCESS = 100;
    public static final int EVENT_LOGOUT_SUCCESS = 101;
    public static final int EVENT_LOGIN_ERROR = 102;
    /**
     * The event type and the error code both start at 0, which none of the three EVENT_ constants
     * equals, so an event whose type was never set matches no constant.
     */
    private int loginEventType;
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public int getLoginEventType() {
        return loginEventType;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setLoginEventType(int loginEventType) {
        this.loginEventType = loginEventType;
    }
}
