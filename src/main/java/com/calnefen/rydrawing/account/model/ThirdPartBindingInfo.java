/*
 * Holds one binding's source code, uid and nickname, and flattens them to and from a Parcel.
 * CREATOR rebuilds an instance through the protected Parcel constructor, which reads the fields in
 * the same order writeToParcel writes them.
 */
package com.calnefen.rydrawing.account.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the third-party binding list. source: 1 WeChat, 3 QQ, 4 Google, 5 Facebook.
 * Parcelable so the list can travel in an Intent.
 */
public class ThirdPartBindingInfo implements Parcelable {

    private int source;

    private String uid;

    private String nickname;

    public ThirdPartBindingInfo() {
    }

    /**
     * Reads an int, then a string, then a string; this order must match writeToParcel exactly, or
     * the values land in the wrong fields.
     */
    protected ThirdPartBindingInfo(Parcel in) {
        source = in.readInt();
        uid = in.readString();
        nickname = in.readString();
    }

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

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(source);
        dest.writeString(uid);
        dest.writeString(nickname);
    }

    public static final Creator<ThirdPartBindingInfo> CREATOR = new Creator<ThirdPartBindingInfo>() {
        @Override
        public ThirdPartBindingInfo createFromParcel(Parcel in) {
            return new ThirdPartBindingInfo(in);
        }

        @Override
        public ThirdPartBindingInfo[] newArray(int size) {
            // The slots start null; this is used when a typed array of these is unparcelled.
            return new ThirdPartBindingInfo[size];
        }
    };
}
