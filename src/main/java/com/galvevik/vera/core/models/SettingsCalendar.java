package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences of the device-calendar synchronization: whether it runs by itself, how many days
 * ahead it reads, the title and presence state given to the synchronized slots. All of them share
 * one private preferences file.
 */
public class SettingsCalendar {

    private static final String SETTINGS_CALENDAR_FILE_NAME = "settings-calendar-storage";

    private static final String KEY_AUTOMATED_SYNC = "automatedSync";
    private static final String KEY_SYNC_PERIOD = "syncPeriodInDays";
    private static final String KEY_NATIVE_EVENT = "nativeEvent";
    private static final String KEY_CUSTOM_TITLE = "customEventTitle";
    private static final String KEY_PRESENCE_STATE = "presenceState";

    private static final int DEFAULT_SYNC_PERIOD_IN_DAYS = 7;
    private static final String DEFAULT_PRESENCE_STATE = "$professionalActivity$notAtDesk$meeting$customerMeeting";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(SETTINGS_CALENDAR_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAutomatedSyncEnabled(Context context) {
        return prefs(context).getBoolean(KEY_AUTOMATED_SYNC, false);
    }

    public static void setAutomatedSync(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_AUTOMATED_SYNC, enable).apply();
    }

    public static int getSyncPeriodInDays(Context context) {
        return prefs(context).getInt(KEY_SYNC_PERIOD, DEFAULT_SYNC_PERIOD_IN_DAYS);
    }

    public static void setSyncPeriodInDays(Context context, int days) {
        prefs(context).edit().putInt(KEY_SYNC_PERIOD, days).apply();
    }

    /**
     * @return true when a synchronized slot takes the title of its device event, false when it
     * takes the custom title.
     */
    public static boolean isNativeEvent(Context context) {
        return prefs(context).getBoolean(KEY_NATIVE_EVENT, true);
    }

    public static void setUseNativeEvent(Context context, boolean useNativeEvent) {
        prefs(context).edit().putBoolean(KEY_NATIVE_EVENT, useNativeEvent).apply();
    }

    public static String getCustomEventTitle(Context context) {
        return prefs(context).getString(KEY_CUSTOM_TITLE, "");
    }

    public static void setCustomEventTitle(Context context, String title) {
        prefs(context).edit().putString(KEY_CUSTOM_TITLE, title).apply();
    }

    /**
     * @return the presence state given to the synchronized slots, a presence path such as
     * "$professionalActivity$notAtDesk$meeting$customerMeeting".
     */
    public static String getPresenceState(Context context) {
        return prefs(context).getString(KEY_PRESENCE_STATE, DEFAULT_PRESENCE_STATE);
    }

    public static void setPresenceState(Context context, String presenceState) {
        prefs(context).edit().putString(KEY_PRESENCE_STATE, presenceState).apply();
    }
}
