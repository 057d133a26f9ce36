/*
 * Decides root status in isRooted, which reads the switch matching the build type and, only when
 * it is on, asks three private probes in turn. The || stops at the first probe that answers true,
 * so later probes do not run. The probes share no state: each reads only the build tags, the file
 * system or the package manager.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galvevik.vera.BuildConfig;
import com.galvevik.vera.core.rest.RestTarget;

import java.io.File;

/**
 * Tells whether the device is rooted: a build signed with test keys, an su binary in one of the
 * usual places, or a root manager app installed. Release builds check when
 * RestTarget.ROOTED_DEVICE_DETECTION_PROD is set, debug builds when ..._TEST is set.
 */
public class RootDetection {

    /**
     * Only existence is checked, so a path that exists but cannot be run still counts. A path the
     * app may not see makes File.exists return false.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    /**
     * Matched by exact package name; any one installed is enough.
     */
    private static final String[] ROOT_PACKAGES = {
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.topjohnwu.magisk"
    };

    public static boolean isRooted(Context context) {
        boolean detectionOn = BuildConfig.DEBUG ? RestTarget.ROOTED_DEVICE_DETECTION_TEST : RestTarget.ROOTED_DEVICE_DETECTION_PROD;
        // With the switch off, no probe runs and no warning is logged, so every device counts as
        // not rooted.
        if (!detectionOn) {
            return false;
        }
        boolean rooted = isTestKeysBuild() || hasSuBinary() || hasRootPackage(context);
        if (rooted) {
            Logger.w("Rooted device detected");
        }
        return rooted;
    }

    private static boolean isTestKeysBuild() {
        // Build.TAGS may be null, hence the check. A match anywhere in the comma-separated tags
        // counts, e.g. "release-keys,test-keys".
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasRootPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            try {
                // Only whether the lookup succeeds matters; the returned info is dropped. A
                // missing package throws NameNotFoundException and the loop tries the next name.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
