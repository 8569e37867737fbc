package jp.co.welrenix.superstarsmtown;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.welrenix.superstarsmtown";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 108299;
  public static final String VERSION_NAME = "3.3.0";
}
