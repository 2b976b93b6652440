package dev.ssdd.rtdb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Fields from build type: release
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String LIBRARY_PACKAGE_NAME = "dev.ssdd.rtdb";
}
