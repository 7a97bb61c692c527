package com.renlalio.mybase;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zdc.findlocation";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_huawei";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "3.2";
}
