package com.evmelin.android.edu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evmelin.android.edu.tjnkyy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tjnkyy";
  public static final int VERSION_CODE = 500;
  public static final String VERSION_NAME = "1.1.500";
}
