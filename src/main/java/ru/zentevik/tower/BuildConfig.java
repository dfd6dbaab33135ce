package ru.zentevik.tower;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zentevik.tower";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "om";
  public static final int VERSION_CODE = 2750;
  public static final String VERSION_NAME = "3.25.3";
}
