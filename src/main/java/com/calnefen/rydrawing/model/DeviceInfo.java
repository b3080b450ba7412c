/*
 * Plain holder for device and app details that Gson maps to and from JSON. Most fields use their
 * own names as JSON keys, and the two annotated fields take other keys.
 */
package com.calnefen.rydrawing.model;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
    private String appVersion;
    /**
     * Read from and written to the JSON key "padVersion", not the field name.
     */
    @SerializedName("padVersion")
    private String firmwareVersion;
    private String imei;
    private String osType;
    private String osVersion;
    private String phoneType;
    /**
     * Read from and written to the JSON key "padsn".
     */
    @SerializedName("padsn")
    private String sn;
    private String userId;

    public String getAppVersion() {
        return appVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getImei() {
        return imei;
    }

    public String getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public String getSn() {
        return sn;
    }

    public String getUserId() {
        return userId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
