/*
 * App update response with a status, a message and a hasNew flag. App holds the new build's
 * version, size, md5, download URL, force-update flag and descriptive texts, including English
 * variants.
 */
package com.calnefen.rydrawing.update;

public class UpdateInfo {
    public App app;
    public int status;
    public String msg;
    public boolean hasNew;

    public static class App {
        public int versionCode;
        public int forceUpdateFlag;
        public long size;
        public String name;
        public String versionName;
        public String md5;
        public String packageName;
        public String updateInfo;
        public String apkUrl;
        public String description;
        public String brief;
        public String englishUpdate;
        public String englishDesc;

    }
}
