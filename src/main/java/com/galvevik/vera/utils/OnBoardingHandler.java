package com.galvevik.vera.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which onboarding screens the user has seen, by id (1: the onboarding text). A new
 * version of the app resets them, so they show again.
 */
public class OnBoardingHandler {

    private static final String ONBOARDING_FILE_NAME = "onboarding-storage";
    /**
     * Per-screen keys are this prefix plus the id, e.g. "displayed_1".
     */
    private static final String KEY_DISPLAYED = "displayed_";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(ONBOARDING_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setHasBeenDisplayed(Context context, int[] ids) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int id : ids) {
            editor.putBoolean(KEY_DISPLAYED + id, true);
        }
        editor.apply();
    }

    public static boolean hasBeenDisplayed(Context context, int id) {
        return prefs(context).getBoolean(KEY_DISPLAYED + id, false);
    }

    /**
     * Every onboarding screen counts as not seen again.
     */
    public static void reset(Context context) {
        prefs(context).edit().clear().apply();
    }
}
