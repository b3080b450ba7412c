package com.calnefen.rydrawing.servlet;

import com.google.gson.JsonElement;

/**
 * The common JSON reply envelope: {status, errorCode, errorMessage, timestamp, data}. data is
 * kept as raw JSON and parsed again by the caller.
 */
public class CommonResponseBody<T> {

    private int status;
    private int errorCode;
    private String errorMessage;
    private long timestamp;
    private JsonElement data;

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Server time in milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public JsonElement getData() {
        return data;
    }
}
