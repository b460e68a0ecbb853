package com.bradania.zotero;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradania.read";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "read";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.5";
  public static final boolean SIDELOAD = true;
  public static final String CLIENT_PLATFORM = "read-android";
  public static final boolean OBSERVABILITY_DEBUG = false;
  public static final String EDITION = "read";
  public static final String BRADANIA_BASE_URL = "https://app.example";
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final String TELEMETRYDECK_APP_ID = "YOUR_TELEMETRYDECK_APP_ID";
}
