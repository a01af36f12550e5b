package com.pelberix.keyos.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.pelberix.keyos.player";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "cordova";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";

  // Fields from product flavor: cordova
  public static final boolean CORDOVA = false;
}
