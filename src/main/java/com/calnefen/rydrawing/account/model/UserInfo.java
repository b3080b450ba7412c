/*
 * Mutable record of one account: fifteen fields, each with a plain getter and setter, filled
 * either one by one or all at once through the full constructor. The only derived value is
 * getProcessedNickname, which passes the stored nickname through AccountUtils.truncateToByteLimit
 * on every call. The stored nickname itself is never shortened.
 */
package com.calnefen.rydrawing.account.model;

import com.calnefen.rydrawing.account.util.AccountUtils;

/**
 * The signed-in account as the server sends it (data of a login-type reply), plus the token, the
 * password and the derived phone/head fields the client adds. Stored by UserInfoDao, keyed by
 * userId.
 */
public class UserInfo {

    /**
     * A primitive long, so an instance built with the no-arg constructor has id 0 until setUserId
     * runs.
     */
    private long userId;

    private String username;

    private String password;

    private String token;

    private String nickname;

    private String sex;

    private String phone;

    private String fullMobilePhone;

    private String email;

    /**
     * Kept as the string received; this class does not interpret it.
     */
    private String activated;

    private String portraitMin;

    private String portraitMax;

    private String headUrl;

    /**
     * The storage counters are primitive longs that default to 0; nothing here checks that
     * usedStorage stays at or below totalStorage.
     */
    private long totalStorage;

    private long usedStorage;

    /**
     * Leaves every String null and every long 0 until the setters fill them.
     */
    public UserInfo() {
    }

    /**
     * The arguments are positional and most are Strings, so swapping two adjacent ones, such as
     * phone and fullMobilePhone, compiles and silently stores them in the wrong fields; the two
     * storage longs come last.
     */
    public UserInfo(long userId, String username, String password, String token, String nickname, String sex, String phone, String fullMobilePhone, String email, String activated, String portraitMin, String portraitMax, String headUrl, long totalStorage, long usedStorage) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.token = token;
        this.nickname = nickname;
        this.sex = sex;
        this.phone = phone;
        this.fullMobilePhone = fullMobilePhone;
        this.email = email;
        this.activated = activated;
        this.portraitMin = portraitMin;
        this.portraitMax = portraitMax;
        this.headUrl = headUrl;
        this.totalStorage = totalStorage;
        this.usedStorage = usedStorage;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFullMobilePhone() {
        return fullMobilePhone;
    }

    public void setFullMobilePhone(String fullMobilePhone) {
        this.fullMobilePhone = fullMobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getActivated() {
        return activated;
    }

    public void setActivated(String activated) {
        this.activated = activated;
    }

    public String getPortraitMin() {
        return portraitMin;
    }

    public void setPortraitMin(String portraitMin) {
        this.portraitMin = portraitMin;
    }

    public String getPortraitMax() {
        return portraitMax;
    }

    public void setPortraitMax(String portraitMax) {
        this.portraitMax = portraitMax;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public long getTotalStorage() {
        return totalStorage;
    }

    public void setTotalStorage(long totalStorage) {
        this.totalStorage = totalStorage;
    }

    public long getUsedStorage() {
        return usedStorage;
    }

    public void setUsedStorage(long usedStorage) {
        this.usedStorage = usedStorage;
    }

    /**
     * The nickname cut to the length the profile views show.
     */
    public String getProcessedNickname() {
        // A null nickname is returned as null, so truncateToByteLimit never receives it; the
        // result is computed fresh on each call and is not cached.
        return nickname == null ? null : AccountUtils.truncateToByteLimit(nickname);
    }
}
