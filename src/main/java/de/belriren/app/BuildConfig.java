package de.belriren.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.belriren.app.test";
  public static final String BUILD_TYPE = "publicTest";
  public static final String VERSION_NAME = "0.3.18";
  public static final int VERSION_CODE = 21;
}
