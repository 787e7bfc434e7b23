package com.jalvitia.dev;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.bigy.fprmobilecheckout";
  
  public static final String BUILD_TYPE = "release";
  
  public static final boolean DEBUG = false;
  
  public static final String VERSION_NAME = "5.7.0";
  
  public static final int VERSION_CODE = 5070080;
}
