package com.vm5.adnsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vm5.adnsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "VMFiveADN";

  public static final boolean ADN_DEBUG = false;
  public static final boolean ADPLAY_DEBUG = false;
  public static final String BUILD_VERSION = "0.0.11";
  public static final boolean GAMEWALL_MODE = false;
  public static final boolean NATIVE_ADAPTER_DEBUG = false;
}
