package app.zenvono;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.zenvono";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "3.0.9";
  public static final String LICENSE_API_BASE = "https://license.example/locacao/apps/api";
  public static final String OSRMROUTE_TOKENS = "YOUR_OSRM_TOKEN_1,YOUR_OSRM_TOKEN_2";
}
