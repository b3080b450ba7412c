// Stand-in for the Kwai open SDK BaseReq: command, session and target platforms of a request.
package com.kwai.opensdk.sdk.model.base;

public abstract class BaseReq {
    public String transaction;
    public String sessionId;
    public String thirdExtraInfo;
    private String[] platformArray;

    public void setPlatformArray(String[] platformArray) {
        this.platformArray = platformArray;
    }

    public String[] getPlatformArray() {
        return platformArray;
    }
}
