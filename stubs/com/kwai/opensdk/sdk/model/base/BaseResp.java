// Stand-in for the Kwai open SDK BaseResp: the answer to a request.
package com.kwai.opensdk.sdk.model.base;

public class BaseResp {
    public int errorCode;
    public String errorMsg;
    public String transaction;
    public String platform;
    private final String command;

    public BaseResp(String command, int errorCode, String errorMsg) {
        this.command = command;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getCommand() {
        return command;
    }
}
