package com.talnerix.pro;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talnerix.pro";
    public static final String BUILD_TYPE     = "debug";
    public static final int    VERSION_CODE   = 200;
    public static final String VERSION_NAME   = "2.0.0.1";
    public static final boolean DEBUG         = Boolean.parseBoolean("true");
}
