/*
 * Base for cloud sync steps. run() calls onStart, then calls doWork unless the step is already
 * canceled, and maps the returned status to onEnd, onCancel or onError. It then calls notify on
 * the CloudAutoMachine passed in, which wakes one thread waiting on its monitor. A step whose
 * doWork returns STATUS_SKIP is not notified here; a later setStatus or finish call runs the same
 * status handling and sends the notify. cancel may be called from another thread, which is why the
 * canceled flag is volatile.
 */
package com.calnefen.rydrawing.cloud.sync;

import android.util.Log;

import com.calnefen.rydrawing.util.Logger;

public class BaseCloudStep implements CloudTask {

    public static final String TAG = "CloudStep";

    /**
     * Monitor notified when the step ends; when null, nothing is notified.
     */
    private CloudAutoMachine lock;

    protected int status = Status.STATUS_OK;

    protected volatile boolean canceled;

    /**
     * Read by handleCode when it reports an error, so set it through setErrorCode before the error
     * status is reported.
     */
    private int errorCode;

    /**
     * Any status other than OK or CANCELED counts as an error and also sets canceled, including
     * STATUS_SKIP if it reaches here.
     */
    private void handleCode(int result) {
        switch (result) {
            case Status.STATUS_OK:
                onEnd();
                break;
            case Status.STATUS_CANCELED:
                onCancel();
                break;
            case Status.STATUS_ERROR:
                canceled = true;
                onError(errorCode);
                Log.e("CloudStep", "error code : " + errorCode);
                break;
            default:
                canceled = true;
                onError(errorCode);
        }
    }

    protected void finish(int result) {
        handleCode(result);
        if (lock != null) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    public BaseCloudStep(CloudAutoMachine machine) {
        lock = machine;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setStatus(int status) {
        this.status = status;
        finish(status);
    }

    @Override
    public void cancel() {
        status = Status.STATUS_CANCELED;
        canceled = true;
    }

    @Override
    public int doWork() {
        Logger.debug(TAG, getClass().getName() + " -> doWork");
        // If cancel ran before this call, the stored status becomes STATUS_CANCELED; subclasses
        // call super.doWork to get this check.
        if (canceled) {
            status = Status.STATUS_CANCELED;
        }
        return status;
    }

    @Override
    public void onEnd() {
        Logger.debug(TAG, getClass().getName() + " onEnd");
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void onCancel() {
        Logger.debug(TAG, getClass().getName() + " onCancel");
    }

    @Override
    public void onError(int errorCode) {
        Log.e(TAG, getClass().getName() + " onError, error code = " + errorCode);
    }

    @Override
    public void onStart() {
        Logger.debug(TAG, getClass().getName() + " onStart");
    }

    @Override
    public void run() {
        onStart();
        if (canceled) {
            onCancel();
        }
        boolean calculating = false;
        if (!canceled) {
            int result = doWork();
            if (result == Status.STATUS_SKIP) {
                calculating = true;
            } else {
                handleCode(result);
            }
        }
        if (!calculating) {
            if (lock != null) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    }

    public CloudAutoMachine getLock() {
        return lock;
    }
}
