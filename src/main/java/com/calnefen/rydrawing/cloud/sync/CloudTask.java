/*
 * Contract for a Runnable sync step: lifecycle callbacks, cancellation, an error code, and the
 * Status codes that doWork returns.
 */
package com.calnefen.rydrawing.cloud.sync;

public interface CloudTask extends Runnable {

    int doWork();

    void onStart();

    void onEnd();

    void onCancel();

    void onError(int errorCode);

    void cancel();

    int getErrorCode();

    boolean isCanceled();

    interface Status {
        int STATUS_OK = 0;
        int STATUS_CANCELED = 1;
        int STATUS_ERROR = 2;
        int STATUS_SKIP = 3;

    }
}
