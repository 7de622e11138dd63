package com.pelravel.dinankit.kiosk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelravel.dinankit.kiosk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "0.2.1";
  public static final String API_BASE_URL = "https://attendance-vendor.example/app/api/";
  public static final String UPDATE_MANIFEST_URL = "https://attendance-vendor.example/app/kiosk-update.json";
}
