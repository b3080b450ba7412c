/*
 * Mutable holder of the five registration strings, with plain getters and setters; all start null,
 * and nothing here requires code or sign to be set or stops both from being set.
 */
package com.calnefen.rydrawing.account.model;

/**
 * Request body of a registration by phone (sign from the code check) or email (code).
 */
public class RegisterByUserName {

    private String username;

    private String password;

    private String code;

    private String sign;

    /**
     * Stored as passed; no locale format is enforced here.
     */
    private String language;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
