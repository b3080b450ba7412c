package com.calnefen.rydrawing.hwr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.calnefen.rydrawing.hwr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "4.2.5.3";
  public static final String LIBRARY_PACKAGE_NAME = "com.calnefen.rydrawing.hwr";
}
