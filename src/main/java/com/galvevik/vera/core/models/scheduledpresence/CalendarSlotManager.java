/*
 * Creates, updates and deletes calendar slots over REST and reports each outcome as a StatusCRUD
 * event on the default EventBus, so callers subscribe for results rather than get return values.
 * Server replies go through one shared callback whose events carry a null detail, while local
 * failures post one with an empty detail. Creation also needs the current user's calendar path.
 */
package com.galvevik.vera.core.models.scheduledpresence;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSlotManager {

    private final static String CREATION_URI_ABSOLUTE = ConstsRest.V2_BASE_CONFIG + "CalendarSlot";

    /**
     * Shared by all three requests; the posted event carries no hint of which operation finished.
     */
    private final static RestCallback callback = new RestCallback() {
        @Override
        public void onSuccess(Reader inputStream) {
            EventBus.getDefault().post(new StatusCRUD(true, null));
        }

        @Override
        public void onError(Exception e) {
            EventBus.getDefault().post(new StatusCRUD(false, null));
        }
    };

    /**
     * Copies eight fields one by one; slotSourceName and externalSlotId are not copied and stay
     * null in the result.
     */
    public static CalendarSlot cloneSlot(CalendarSlot other){
        CalendarSlot cloned = new CalendarSlot();
        cloned.alias = other.alias;
        cloned.customPresenceState = other.customPresenceState;
        cloned.presenceState = other.presenceState;
        cloned.description = other.description;
        cloned.startDateTime = other.startDateTime;
        cloned.endDateTime = other.endDateTime;
        cloned.linkID = other.linkID;
        cloned.restUri = other.restUri;
        return  cloned;
    }

    public static void updateSlot(CalendarSlot slot) {

        // restUri is appended as is, for example "a/b" gives "/restletrouter/a/b".
        String uri = "/restletrouter/" + slot.restUri;
        Logger.d("URI" + uri);

        // On a serialization error the request is still sent, with an empty body
        String data = null;
        try {
            // Without the create flag the body holds only the five editable fields, not model,
            // active or calendar.
            data = toJson(slot, false, null);
        } catch (JSONException e) {
            publishError();
        }

        RestClient.getInstance().executePut(App.getAppContext(), uri, null, data, callback);

    }

    public static void createSlot(CalendarSlot slot) {

        UserProfile profile = UserProfile.getCurrent();

        if (profile == null || profile.user == null || profile.user.calendar == null) {
            Logger.w("User Profile is null / or calendar does not exists. This is unexpected! Cannot complete.");
            publishError();
            return;
        }

        String[] calendarUrii = profile.user.calendar.split("/");

        // String.split drops trailing empty strings, so "a/b/c" and "a/b/c/" both give "c"; a path
        // made only of slashes gives an empty array and stops here.
        String calendarID = calendarUrii.length > 0 ? calendarUrii[calendarUrii.length - 1] : null;

        if (calendarID == null) {
            Logger.w("Unexpected! Cannot proceed. Calendar id is not found");
            publishError();
            return;
        }

        // The ID is placed under a fixed path, whatever prefix the profile's calendar path had.
        String calendarUri = "v2/mobile/Calendar/" + calendarID;

        String data = null;
        try {
            data = toJson(slot, true, calendarUri);
        } catch (JSONException e) {
            publishError();
            return;
        }

        RestClient.getInstance().executePost(App.getAppContext(), CREATION_URI_ABSOLUTE, null, data, callback);

    }

    public static void deleteSlot(String path) {
        String uri = "/restletrouter/" + path;
        RestClient.getInstance().executeDelete(App.getAppContext(), uri, null, callback);
    }

    /**
     * Android's JSONObject.put removes the key for a null value, so slot fields that are null are
     * left out of the body rather than sent as null.
     */
    private static String toJson(CalendarSlot slot, boolean createNewState, String calendarUri) throws JSONException {
        JSONObject obj = new JSONObject();
        if (createNewState) {
            obj.put("model", CalendarSlot.ABSOLUTE_TIMESLOT);
            obj.put("active", true);
            obj.put("calendar", calendarUri);
        }
        obj.put("customPresenceState", slot.customPresenceState);
        obj.put("description", slot.description);
        obj.put("endDateTime", slot.endDateTime);
        obj.put("startDateTime", slot.startDateTime);
        obj.put("presenceState", slot.presenceState);

        return obj.toString();
    }


    private static void publishError() {
        EventBus.getDefault().post(new StatusCRUD(false, ""));
    }

    /**
     * Event posted for each create, update or delete outcome; the package-private constructor
     * limits creating it to this package.
     */
    public static class StatusCRUD {
        public final boolean isSuccess;
        public final String detailError;

        StatusCRUD(boolean isSuccess, String error) {
            this.isSuccess = isSuccess;
            this.detailError = error;
        }
    }

}
