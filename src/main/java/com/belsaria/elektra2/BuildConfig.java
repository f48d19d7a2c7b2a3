package com.belsaria.elektra2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belsaria.elektra2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10700;
  public static final String VERSION_NAME = "1.7.0";
}
