package com.garroza.makeitmove;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.garroza.makeitmove.beta";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 20;

  public static final String VERSION_NAME = "0.1.0-beta.20";
}
