package com.calnefen.rydrawing.servlet;

/**
 * Reply envelope with a typed payload; also used in-process, where errorCode holds the HTTP
 * status (200 = fine, the default), -10000 or a business code.
 */
public class ResultData<T> {

    private int status;
    private int errorCode = 200;
    private String errorMessage;
    private long timestamp;
    private T data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Server time in milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
