package com.jalderex.tvlite;

/**
 * Compile-time constants for the launcher.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.jalderex.tvlite";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 301;
    public static final String VERSION_NAME = "1.0.0-tvlite";

    /** Default backend URL. */
    public static final String DEFAULT_BACKEND_URL = "https://api.display-backend.example";

    /** Default player URL, served by the default backend. */
    public static final String DEFAULT_PLAYER_URL =
        DEFAULT_BACKEND_URL + "/player";

    /** Target URL; the same as the default player URL. */
    public static final String TARGET_URL = DEFAULT_PLAYER_URL;
}
