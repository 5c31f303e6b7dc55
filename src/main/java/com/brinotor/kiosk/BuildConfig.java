package com.brinotor.kiosk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.brinotor.kiosk.business";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 149;
  public static final String VERSION_NAME = "0.1.149";
}
