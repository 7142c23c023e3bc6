package net.talraren.homeangel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean DEV = false;
  public static final String APPLICATION_ID = "net.talraren.homeangel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "1.3.4";
}
