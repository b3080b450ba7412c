/*
 * Holds a device identity and a last login time. Its getters and setters copy the values with no
 * checks, and both fields start at their defaults.
 */
package com.calnefen.login.api;

public class KickInfo {

    private long lastLoginTime;
    private String devIdentity;

    public String getDevIdentity() {
        return devIdentity;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setDevIdentity(String devIdentity) {
        this.devIdentity = devIdentity;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
}
