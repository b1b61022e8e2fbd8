package com.ixvelio.cdmanager;

/*
 * 自動生成されたファイル。DO NOT MODIFY.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvelio.cdmanager";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.1";
  public static final int VERSION_CODE = 36;
}
