/*
 * Holds fixed build constants for the login module: a non-debug release build with its application
 * id, an empty flavor, and a version code and name, all readable at compile time.
 */
package com.calnefen.rydrawing.login;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class LoginBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calnefen.rydrawing.login";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "4.2.5.3";
    @Deprecated
    public static final String LEGACY_APPLICATION_ID = "com.calnefen.rydrawing.login";
}
