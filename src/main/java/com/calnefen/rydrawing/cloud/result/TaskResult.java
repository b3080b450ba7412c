package com.calnefen.rydrawing.cloud.result;

/**
 * Represent result with an unit work.
 */

public class TaskResult {

    /**
     * Success
     */
    public static final int STATUS_SUCCESS = 1;
    /**
     * Failed
     */
    public static final int STATUS_FAILED = 2;

    /**
     * Should retry
     */
    public static final int STATUS_RETRY = 3;


    /**
     * A new instance has resultCode 0, which matches none of the STATUS_ values.
     */
    public int resultCode;
    public int retryCount;

    public Object payload;

}
