package com.alteno.gammapix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.alteno.gammapix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 158;
  public static final String VERSION_NAME = "null";
  // Fields from product flavor: pro
  public static final String DATE = "2025-01-02T15:27:39.331-0500";
  public static final String BY = "jenkins";
}
