package com.torlarex.rvmai;

/**
 * Version of the AI SDK ({@code :librvmai}).
 */
public final class SdkVersion {
    private SdkVersion() {
    }

    /** Human-readable SDK version: tag plus git sha and release date. */
    public static String getVersionName() {
        return "RVM_librvmai_0.1.0 aacf112 2026-09-19";
    }

    /** Build timestamp, independent of the release tag. */
    public static String getBuildTime() {
        return "20260925-1410";
    }

    /** Human-readable label with build timestamp. */
    public static String getFullVersion() {
        // Joins the two strings as "name (build time)", so a single label carries both the release
        // tag and the build stamp.
        return getVersionName() + " (" + getBuildTime() + ")";
    }
}
