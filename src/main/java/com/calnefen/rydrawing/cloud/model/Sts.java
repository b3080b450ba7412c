/*
 * Temporary storage credentials and bucket location from the server, plus an expiry on the device
 * clock.
 */
package com.calnefen.rydrawing.cloud.model;

public class Sts {
    public String tmpSecretId;
    public String tmpSecretKey;
    public String sessionToken;
    public long expiredTime;
    public String appId;
    public String bucket;
    public String region;

    public long localExpiredTime;

}
