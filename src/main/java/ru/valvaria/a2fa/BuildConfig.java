package ru.valvaria.a2fa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.valvaria.a2faApi17";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minApi17";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "1.2.3.90";
  public static final boolean ActivityFlagSecure = true;
  public static final boolean isLowApi = true;
  public static final long BuildTimestamp = 1675672357959L;
}
