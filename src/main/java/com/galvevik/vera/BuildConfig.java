package com.galvevik.vera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.softphone";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "partner";
    public static final int VERSION_CODE = 123066;
    public static final String VERSION_NAME = "1.0.161002 (#123066 20220926-145332 M0 stable-b3f111dc)-R";
}
