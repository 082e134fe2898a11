package com.torlarex.smartrecycling.uidemo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torlarex.smartrecycling.uidemo";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.0.0.20260925-1410";
    public static final int VERSION_CODE = 3007;
    public static final String SERVER_HOST_DEV = "//dev.alpha.example/";
    public static final String SERVER_HOST_PRO = "//prod.alpha.example/";
    public static final String SG_SERVER_HOST_DEV = "//dev.beta.example/";
    public static final String SG_SERVER_HOST_PRO = "//prod.gamma.example/";
    public static final boolean IS_TEST = true;
    public static final boolean IS_SG_SERVER = true;
}
