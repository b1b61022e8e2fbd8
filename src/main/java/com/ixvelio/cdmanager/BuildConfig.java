package com.ixvelio.cdmanager;

/*
 * 自動生成されたファイル。DO NOT MODIFY.
 *这个类是自动生成的，不要修改。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvelio.cdmanager";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.1";
  public static final int VERSION_CODE = 36;
}
