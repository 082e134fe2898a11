package com.torlarex.data;

public final class BuildConfig {

    public static final String LIBRARY_PACKAGE_NAME = "com.torlarex.data";
    public static final boolean IS_TEST = true;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
