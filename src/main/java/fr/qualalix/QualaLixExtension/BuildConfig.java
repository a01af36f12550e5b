package fr.qualalix.QualaLixExtension;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /**
   * Whether or not build type is debuggable.
   */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fr.qualalix.QualaLixExtension";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "cordova";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
