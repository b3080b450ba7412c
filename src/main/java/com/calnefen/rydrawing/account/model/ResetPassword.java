package com.calnefen.rydrawing.account.model;

/**
 * Request body of the second password-reset step: the sign from the first step and the new
 * password.
 */
public class ResetPassword {

    private String username;

    private String password;

    private String sign;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
