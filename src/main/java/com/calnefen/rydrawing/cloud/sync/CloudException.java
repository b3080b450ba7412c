/*
 * Checked exception that carries an integer error code and an optional message; only this package
 * can construct it.
 */
package com.calnefen.rydrawing.cloud.sync;

public class CloudException extends Exception {
    private final int errorCode;

    CloudException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    CloudException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
