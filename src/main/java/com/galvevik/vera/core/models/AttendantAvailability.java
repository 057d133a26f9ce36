package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * The availability attendant: a voice message that answers the user's calls while their presence
 * says they are not available, and what follows it. The field names are the JSON keys. Each fetch
 * and each accepted update posts the settings on the EventBus.
 */
public class AttendantAvailability {

    private static final String URL = ConstsRest.V2_BASE_SERVICE + "AvailabilityAttendant";

    private static AttendantAvailability current = null;

    public ServiceFwd serviceFwd = new ServiceFwd();
    public IvrProperties ivrProperties = new IvrProperties();

    public static class ServiceFwd {
        public boolean activated = false;
        /**
         * True: only business calls reach the attendant; false: all calls.
         */
        public boolean filterBusinessCallsOnly = false;
    }

    /**
     * What the caller may do after the message.
     */
    public static class IvrProperties {
        /**
         * True: the call ends after the message; false: a menu offers the redirections below.
         */
        public boolean ExitAfterReason = true;
        public boolean ActivateSubstitute = false;
        public boolean ActivateVM = false;
        public boolean ActivateMobile = false;
        public boolean ActivateReceptionist = false;
        /**
         * The message is also played in English.
         */
        public boolean UseEnglishLanguage = false;
    }

    /**
     * Posts the settings; they are read again unless they were already read and force is false.
     */
    public static void fetch(Context context, boolean force) {
        if (current != null && !force) {
            EventBus.getDefault().post(current.clone());
            return;
        }
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                publish(reader);
            }
        });
    }

    /**
     * Sends the whole settings. The server's answer is posted; when it refuses them, the settings
     * are read again so the screens show what is in force.
     */
    public static void update(final Context context, AttendantAvailability availability) {
        final Context appContext = context.getApplicationContext();
        String body = new Gson().toJson(availability, AttendantAvailability.class);
        RestClient.getInstance().executePut(appContext, URL, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                publish(reader);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                fetch(appContext, true);
            }
        });
    }

    private static void publish(Reader reader) {
        AttendantAvailability availability = null;
        try {
            availability = new Gson().fromJson(reader, AttendantAvailability.class);
        } catch (Exception e) {
            Logger.w("Unreadable availability attendant " + e.getMessage());
        }
        if (availability == null) {
            return;
        }
        if (availability.serviceFwd == null) {
            availability.serviceFwd = new ServiceFwd();
        }
        if (availability.ivrProperties == null) {
            availability.ivrProperties = new IvrProperties();
        }
        current = availability;
        EventBus.getDefault().post(availability.clone());
    }

    /**
     * A deep copy: the screens edit their copy without touching the posted settings.
     */
    @Override
    public AttendantAvailability clone() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this, AttendantAvailability.class), AttendantAvailability.class);
    }
}
