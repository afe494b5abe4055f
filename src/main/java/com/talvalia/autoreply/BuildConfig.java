package com.talvalia.autoreply;

/** Build constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talvalia.autoreply";
    public static final String BUILD_DATE = "Dec 9, 2026";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "10.02";
    public static final int VERSION_CODE = 127;
}
