package com.melvafen.phaothudaichien;

/**
 * Constants about the application.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.melvafen.phaothudaichien";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 389;
  public static final String VERSION_NAME = "1.0.5";
}
