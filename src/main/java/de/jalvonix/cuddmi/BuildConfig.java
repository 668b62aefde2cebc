package de.jalvonix.cuddmi;

/**
 * Build-time constants: the app version and the address of the update source.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.erzaehlraum.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.11.0-beta.1";
  public static final String UPDATE_BASE_URL = "https://update.example/";
}
