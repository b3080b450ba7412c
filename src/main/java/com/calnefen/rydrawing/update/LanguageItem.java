/*
 * One language resource: its version, language key and zip download URL, readable directly within
 * the package.
 */
package com.calnefen.rydrawing.update;

public class LanguageItem {
    String version;
    String lang;
    String url;

    public String getLang() {
        return lang;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }
}
