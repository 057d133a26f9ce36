/*
 * Persists one unsent message draft per room in a private SharedPreferences file, using the room
 * id itself as the key. Loading a draft also removes it, so each draft is returned once. Writes
 * use apply, so they are committed asynchronously.
 */
package com.galvevik.vera.mtrxwrapper;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;

public class MtrxDraft {
    private static final String MTRX_DRAFT = "mtrx-draft";

    /**
     * Saving again under the same room id replaces that room's previous draft.
     */
    public static void saveDraft(Context context, String roomId, String message) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_DRAFT, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(roomId, message).apply();
    }

    public static String loadDraft(Context context, String roomId) {
        // The contains check means an absent draft returns "" without touching storage, and only a
        // present entry is read and then deleted.
        if (hasDraftMessage(context, roomId)) {
            final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_DRAFT, MODE_PRIVATE);
            final String result = sharedPref.getString(roomId, "");
            deleteDraft(context, roomId); // a draft is consumed once loaded
            return result;
        }
        return "";
    }

    public static boolean hasDraftMessage(Context context, String roomId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_DRAFT, MODE_PRIVATE);
        return sharedPref.contains(roomId);
    }

    public static void deleteDraft(Context context, String roomId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_DRAFT, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(roomId).apply();
    }

    /**
     * Remove all the persistent drafts, used on reset
     */
    static void reset(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(MTRX_DRAFT, MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear().apply();
    }
}
