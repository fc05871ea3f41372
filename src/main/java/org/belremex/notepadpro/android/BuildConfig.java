package org.belremex.notepadpro.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.belremex.notepadpro.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "post14";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "2.24";
}
