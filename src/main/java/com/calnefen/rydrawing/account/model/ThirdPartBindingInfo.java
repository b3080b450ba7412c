package com.calnefen.rydrawing.account.model;

/**
 * One entry of the third-party binding list. source: 1 WeChat, 3 QQ, 4 Google, 5 Facebook.
 */
public class ThirdPartBindingInfo {

    private int source;

    private String uid;

    private String nickname;

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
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
}
