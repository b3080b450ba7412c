/*
 * Mutable holder of five strings, each with a plain getter and setter and no checks or defaults; a
 * field stays null until its setter runs.
 */
package com.calnefen.rydrawing.account.model;

/**
 * Request body of the device-info upload: the board's serial name and firmware, and the phone.
 */
public class DeviceUpdateInfo {

    /**
     * Stored as given; neither the field nor its setter checks format or length.
     */
    private String padsn;

    private String padVersion;

    private String osType;

    private String osVersion;

    private String phoneType;

    public String getPadsn() {
        return padsn;
    }

    public void setPadsn(String padsn) {
        this.padsn = padsn;
    }

    public String getPadVersion() {
        return padVersion;
    }

    public void setPadVersion(String padVersion) {
        this.padVersion = padVersion;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }
}
