package com.mivitra.taxidriver;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mivitra.yagodriver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "YagoDriver";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "2.14.0";
  public static final String URL = "https://dispatch.taxiapp.example:443";
  public static final boolean IS_ALIVE = false;
  public static final String APP_ID = "yago_d";
  public static final String FLEET_ID = "yago";
  public static final int APP_REVISION = 8091;
  public static final boolean IS_SHOW_TERM_SIGNIN = true;
  public static final boolean IS_SHOW_AGREEMENT = false;
}
