package jp.co.peldarel.brc1hbleapp.dit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.peldarel.brc1hbleapp.dit";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.4.8";
  public static final int VERSION_CODE = 20408;
}
