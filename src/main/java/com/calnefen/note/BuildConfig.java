package com.calnefen.note;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnefen.note";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "4.2.5.3";
  @Deprecated
  public static final String APPLICATION_ID_DEPRECATED = "com.calnefen.note";
}
