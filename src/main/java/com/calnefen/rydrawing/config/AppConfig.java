/*
 * Holds app-wide string constants: the display and stamp names, plus base URLs for the sync and
 * download services.
 */
package com.calnefen.rydrawing.config;

public final class AppConfig {

    private AppConfig() {}

    public static final String appName = "RoWrite";
    public static final String stampName = "stamp";

     public static final String serverUrl = "https://sync.example/";

    public static final String downloadUrl = "https://download.example/";

}
