/*
 * Mutable request holder for a third-party account, with a switch that turns the numeric source
 * into a short provider label.
 */
package com.calnefen.rydrawing.account.model;

/**
 * Third-party account sent to check a binding or to bind it to userId. source: 1 WeChat, 3 QQ,
 * 4 Google, 5 Facebook; bindingFlag 1 marks a bind made during login.
 */
public class ThirdPartLoginInfo {

    /**
     * Boxed, so it stays null until setUserId is called, unlike the int fields, which default to
     * 0.
     */
    private Long userId;

    private String uid;

    private String nickname;

    private String headImgUrl;

    private int sex;

    private int source;

    /**
     * A nullable Integer returned by getBindingFlag, but its setter takes a primitive int, so once
     * set it cannot be cleared back to null.
     */
    private Integer bindingFlag;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Integer getBindingFlag() {
        return bindingFlag;
    }

    public void setBindingFlag(int bindingFlag) {
        this.bindingFlag = bindingFlag;
    }

    /**
     * Provider name for analytics.
     */
    public String getSourceText() {
        // Unlisted codes fall through to their decimal text: source 2 gives "2", and an unset
        // source gives "0".
        switch (source) {
            case 1:
                return "WX";
            case 3:
                return "QQ";
            case 4:
                return "GOOGLE";
            case 5:
                return "FACEBOOK";
            default:
                return String.valueOf(source);
        }
    }
}
