package bd.risala.mrds;

/**
 * BuildConfig. DO NOT EDIT.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "bd.risala.mrds";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.5";
  public static final String ORIGIN = "https://m.portal.example";
}
