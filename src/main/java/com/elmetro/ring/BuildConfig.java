package com.elmetro.ring;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elmetro.ring";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elmetro_ring_android";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "3.2.5";
  public static final boolean IS_LIBRARY = false;
}
