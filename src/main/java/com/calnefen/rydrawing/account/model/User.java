/*
 * Mutable holder of the three login strings, with plain getters and setters and no checks; each
 * stays null until set, so a login without a code leaves it null.
 */
package com.calnefen.rydrawing.account.model;

/**
 * Request body of the password login: {username, password, code}.
 */
public class User {

    private String username;

    private String password;

    private String code;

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
}
