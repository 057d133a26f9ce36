package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

/**
 * Restricted-app mode: the login answer may restrict the account to the application's basic
 * features (no phone control, no calendar sync). Only builds with RestTarget.SUPPORT_RESTRICTED_APP
 * honour it.
 */
public class ApplicationRestricted {

    private static final String KEY_STORAGE_FILE_RESTRICTED = "restricted-storage";
    private static final String KEY_RESTRICTED = "applicationRestricted";

    /**
     * The JSON key read in the login answer.
     */
    boolean applicationRestricted = false;

    /**
     * Keeps the flag of the MobileLogin answer. An answer that is not JSON, or has no flag, means
     * not restricted.
     */
    public static void save(Context context, String loginJson) {
        boolean restricted = false;
        try {
            ApplicationRestricted parsed = new Gson().fromJson(loginJson, ApplicationRestricted.class);
            restricted = parsed != null && parsed.applicationRestricted;
        } catch (Exception e) {
            Logger.w("Cannot read the restricted flag: " + e.getMessage());
        }
        context.getApplicationContext().getSharedPreferences(KEY_STORAGE_FILE_RESTRICTED, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_RESTRICTED, restricted).apply();
    }

    public static boolean isApplicationRestricted(Context context) {
        return RestTarget.SUPPORT_RESTRICTED_APP && context.getApplicationContext()
                .getSharedPreferences(KEY_STORAGE_FILE_RESTRICTED, Context.MODE_PRIVATE)
                .getBoolean(KEY_RESTRICTED, false);
    }
}
