/*
 * Caches the voicemail-notification restrictions read from the server in a static field and
 * answers the getters from that cache. fetch skips the network when a value is cached and force is
 * false; otherwise it sends a GET and replaces the cache only when Gson yields an object, so a
 * failed or unreadable answer keeps the previous value. While nothing is cached, the getters
 * report nothing allowed: false and an empty list.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the operator lets the user choose for the voicemail notifications. Until it has been read,
 * nothing is allowed.
 */
public class UserRestrictions {

    private static final String URL_RESTRICTIONS = ConstsRest.V2_BASE_CONFIG + "UserRestrictions";

    /**
     * Stays null until a fetch parses an answer; the getters read null as nothing allowed.
     */
    private static UserRestrictions current = null;

    public boolean voicemailNotificationsBySMSAllowed = false;
    /**
     * The e-mail notification choices offered, among "NoNotification", "NotificationByEmail",
     * "NotificationByEmailWithVMAttached", "NotificationByEmailWithVMAttachedMarkedAsRead" and
     * "NotificationByEmailWithVMAttachedNotStored".
     */
    public String[] voicemailNotificationEmailAllowed = new String[0];

    public static void fetch(Context context, boolean force) {
        fetch(context, force, null);
    }

    /**
     * @param then run once the restrictions are known (or could not be read), on the thread of
     *             the answer.
     */
    public static void fetch(Context context, boolean force, final Runnable then) {
        // On a cache hit, then runs synchronously on the calling thread before fetch returns.
        if (current != null && !force) {
            if (then != null) {
                then.run();
            }
            return;
        }
        RestClient.getInstance().executeGet(context, URL_RESTRICTIONS, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                try {
                    UserRestrictions restrictions = new Gson().fromJson(reader, UserRestrictions.class);
                    // An empty body gives null here, which leaves the earlier cache in place, so a
                    // forced fetch that gets nothing keeps the old restrictions.
                    if (restrictions != null) {
                        current = restrictions;
                    }
                } catch (Exception e) {
                    Logger.w("Cannot read the user restrictions: " + e.getMessage());
                }
                // then runs after a good answer, after a parse failure and after an error alike,
                // so a caller waiting on it is released once per request.
                if (then != null) {
                    then.run();
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the user restrictions: " + e.getMessage());
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    public static boolean isVoicemailNotificationsBySMSAllowed() {
        return current != null && current.voicemailNotificationsBySMSAllowed;
    }

    public static List<String> getVoicoicemailNotificationEmailAllowed() {
        // Before any successful fetch, or when the answer held an explicit null list, the caller
        // gets an empty list.
        if (current == null || current.voicemailNotificationEmailAllowed == null) {
            return new ArrayList<>();
        }
        // Arrays.asList gives a fixed-size view backed by the cached array: add and remove throw
        // UnsupportedOperationException and set writes into the cache, unlike the ArrayList
        // returned above.
        return Arrays.asList(current.voicemailNotificationEmailAllowed);
    }
}
