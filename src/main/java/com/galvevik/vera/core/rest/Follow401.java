/*
 * Persists two timestamps in a private SharedPreferences file: the time of the last successful GET
 * and the time of the last 401 response. Each recorder stores System.currentTimeMillis(), and each
 * getter reads the stored value back, returning -1 when nothing has been recorded yet.
 * RestClient.executeGet calls recordLastGetSuccess on each successful response that has a body.
 */
package com.galvevik.vera.core.rest;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.App;

public class Follow401 {
    private static final String FOLLOW401FILE = "flFile";
    private static final String FOLLOW401_LAST401 = "last401";
    private static final String FOLLOW401_LASTGETSUCCESS = "lastget";

    public static void recordLastGetSuccess() {
        Context context = App.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(FOLLOW401FILE, Context.MODE_PRIVATE);
        // apply() commits to the in-memory preferences at once and writes to disk in the
        // background, so a getter called right afterwards already sees the new value.
        preferences.edit().putLong(FOLLOW401_LASTGETSUCCESS, System.currentTimeMillis()).apply();
    }

    public static void recordLast401Response() {
        Context context = App.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(FOLLOW401FILE, Context.MODE_PRIVATE);
        preferences.edit().putLong(FOLLOW401_LAST401, System.currentTimeMillis()).apply();
    }

    public static long getLast401() {
        Context context = App.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(FOLLOW401FILE, Context.MODE_PRIVATE);

        return preferences.getLong(FOLLOW401_LAST401, -1);
    }

    public static long getLastSuccess() {
        Context context = App.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(FOLLOW401FILE, Context.MODE_PRIVATE);

        return preferences.getLong(FOLLOW401_LASTGETSUCCESS, -1);
    }
}
