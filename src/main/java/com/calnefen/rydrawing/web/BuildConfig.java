package com.calnefen.rydrawing.web;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calnefen.rydrawing.web";
    @Deprecated
    public static final String PACKAGE_NAME = "com.calnefen.rydrawing.web";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "4.2.5.3";
}
