// Stand-in for Tencent qcloud core QCloudServiceException: the server answered with an error.
package com.tencent.qcloud.core.common;

/**
 * Status code, error code and request id start unset (0 and null) until their setters run, and
 * toString prints all three after the message.
 */
public class QCloudServiceException extends Exception {
    private int statusCode;
    private String errorCode;
    private String requestId;

    public QCloudServiceException(String message) {
        super(message);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + getMessage() + " (Status Code: " + statusCode + "; Error Code: " + errorCode
                + "; Request ID: " + requestId + ")";
    }
}
