package com.xyz.plot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "4";
  public static final String BUILD_TYPE = "debug";
  public static final String PACKAGE_NAME = "com.xyz.plot";
  public static final String FLAVOR = "";
}
