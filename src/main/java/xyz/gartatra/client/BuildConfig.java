package xyz.gartatra.client;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String DYNAMIC_SDK_VERSION = "1.33.3";
    public static final String LIBRARY_PACKAGE_NAME = "xyz.gartatra.client";
}
