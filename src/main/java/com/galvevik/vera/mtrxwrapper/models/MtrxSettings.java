/*
 * Stores display and notification preferences in one private SharedPreferences file through static
 * getters and setters, so no instance or call order is needed. The notification type has a global
 * value plus optional per-room overrides stored under a prefixed key, and the per-room getter
 * falls back to the global value when no override exists. Writes use apply and are asynchronous.
 */
package com.galvevik.vera.mtrxwrapper.models;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;

public class MtrxSettings {

    private static final String MTRX_FILE_NAME = "mtrxSettingsSharedPref";

    private static final String MTRX_SYSTEM_MESSAGES = "mtrxsm";

    public static boolean isSystemMessagesHidden(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        // An absent key returns true, so system messages count as hidden until set otherwise.
        return sharedPref.getBoolean(MTRX_SYSTEM_MESSAGES, true);
    }

    public static void setSystemMessagesHidden(Context context, boolean isHidden) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(MTRX_SYSTEM_MESSAGES, isHidden).apply();
    }

    private static final String MTRX_NOTIFICATIONS_TYPE = "mtrxnotiftype";

    public static int getNotificationsType(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        // An unset global type reads as 0.
        return sharedPref.getInt(MTRX_NOTIFICATIONS_TYPE, 0);
    }

    /**
     * A room key is this prefix plus the room id; for example, room "abc" is stored as
     * "mtrxnotiftype_room_abc", separate from the global key.
     */
    private static final String MTRX_NOTIFICATIONS_ROOM_TYPE = "mtrxnotiftype_room_";

    public static boolean hasRoomNotificationOverride(Context context, String roomId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        return sharedPref.contains(MTRX_NOTIFICATIONS_ROOM_TYPE + roomId);
    }

    /**
     * Removing the override makes the per-room getter fall back to the global value again.
     */
    public static void resetRoomNotificationOverride(Context context, String roomId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(MTRX_NOTIFICATIONS_ROOM_TYPE + roomId).apply();
    }

    public static int getNotificationsType(Context context, String roomId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        // The contains check is needed because getInt can only supply a fixed default; for
        // example, with global 2 and no override this returns 2, and with override 1 it returns 1
        // whatever the global is.
        if (sharedPref.contains(MTRX_NOTIFICATIONS_ROOM_TYPE + roomId)) {
            return sharedPref.getInt(MTRX_NOTIFICATIONS_ROOM_TYPE + roomId, 0);
        } else {
            return getNotificationsType(context);
        }
    }

    /**
     * Writes only this room's override and leaves the global type untouched.
     */
    public static void setNotificationsType(Context context, int notificationType, String roomId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(MTRX_NOTIFICATIONS_ROOM_TYPE + roomId, notificationType).apply();
    }

    /**
     * Changes the global type, which affects only rooms that have no override.
     */
    public static void setNotificationsType(Context context, int notificationType) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(MTRX_NOTIFICATIONS_TYPE, notificationType).apply();
    }

    private static final String MTRX_SORT_ROOMS_ALPHABETICAL = "mtrxsortAlpha";

    public static boolean isRoomsSortedAlphabetically(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        // Rooms are not sorted alphabetically unless this was set to true.
        return sharedPref.getBoolean(MTRX_SORT_ROOMS_ALPHABETICAL, false);
    }

    public static void setRoomsSortAlphabetical(Context context, boolean isSortedAlphabetical) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_FILE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(MTRX_SORT_ROOMS_ALPHABETICAL, isSortedAlphabetical).apply();
    }

}
