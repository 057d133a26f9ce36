package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Reader;
import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

/**
 * The user's presence: the state in force now and the next change. It is Serializable because the
 * presence screen hands it to the scheduled presence screen in a Bundle. A fetch or an update posts
 * the new Presence on the EventBus.
 */
public class Presence implements Serializable {

    private static final String URL = ConstsRest.V2_BASE_SERVICE + "Presence";

    private Current current = new Current();
    /**
     * Null when nothing is planned.
     */
    private Next next = null;

    public static class Current implements Serializable {
        /**
         * A presence path such as "$professionalActivity$notAtDesk$lunch".
         */
        public String presenceState = null;
        public String customPresenceState = null;
        /**
         * True when a recurring week slot sets the state.
         */
        public boolean isWeekSlot = false;
        public boolean isBankHoliday = false;
        /**
         * Milliseconds since the epoch, as text; null for a permanent state.
         */
        public String endTimestamp = null;
    }

    public static class Next implements Serializable {
        public String presenceState = null;
        /**
         * When the next state starts (so when the current one ends), in milliseconds since the
         * epoch, as text.
         */
        public String startTimestamp = null;
    }

    public Current getCurrent() {
        return current;
    }

    public Next getNext() {
        return next;
    }

    public static void fetch(Context context) {
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                publish(reader);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the presence: " + e.getMessage());
            }
        });
    }

    /**
     * Sets the state until the user changes it.
     */
    public void updatePresenceStatePermanent(Context context, String state) {
        update(context, state, null);
    }

    /**
     * Sets the state until endMillis (milliseconds since the epoch); the server then returns to
     * the permanent state.
     */
    public void updatePresenceStateTimestamp(Context context, String state, long endMillis) {
        update(context, state, String.valueOf(endMillis));
    }

    private static void update(final Context context, String state, String endTimestamp) {
        JSONObject body = new JSONObject();
        try {
            body.put("presenceState", state);
            // A null value leaves the key out, which makes the state permanent.
            body.put("endTimestamp", endTimestamp);
        } catch (JSONException e) {
            Logger.w("Cannot write the presence " + e.getMessage());
            return;
        }
        final Context appContext = context.getApplicationContext();
        RestClient.getInstance().executePut(appContext, URL, null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                publish(reader);
                // The profile holds the presence too (home screen, caller id from presence).
                UserProfile.fetch(appContext, true);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                fetch(appContext);
            }
        });
    }

    private static void publish(Reader reader) {
        Presence presence = null;
        try {
            presence = new Gson().fromJson(reader, Presence.class);
        } catch (Exception e) {
            Logger.w("Unreadable presence " + e.getMessage());
        }
        if (presence == null) {
            return;
        }
        if (presence.current == null) {
            presence.current = new Current();
        }
        EventBus.getDefault().post(presence);
    }
}
