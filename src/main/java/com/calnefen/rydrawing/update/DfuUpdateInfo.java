/*
 * Response of the Dfu update check: a return code, an error message and Data describing the
 * package, with its download URL, md5, version, size and device type.
 */
package com.calnefen.rydrawing.update;

public class DfuUpdateInfo {
    public int returnCode;
    public String errorMessage;
    public DfuUpdateInfo.Data data;

    public static class Data {
        public String downloadUrl;
        public String md5;
        public String packageName;
        public String packageInfo;
        public String versionName;
        public long versionCode;
        public long packageSize;
        public String packageType;
        public String remark;
        public String deviceType;
    }
}
