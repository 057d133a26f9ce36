package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.groupcalls.GroupCalls;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Reader;

/**
 * An "open number": a number of the enterprise platform that the phone dials over GSM and that the
 * platform connects to the wanted destination, so the call leaves as an enterprise call. The server
 * gives one per call: POST {V2_BASE_CALL_CONTROL}OpenNumber with {"destination": ..., "service":
 * "call" | "voicemail"} answers {"phoneNumber": ...}, which is then dialed natively.
 */
public class OpenNumber {

    public String phoneNumber;

    /**
     * Calls a number through an open number.
     */
    public static void fetchPhoneNumber(Context context, String number) {
        fetch(context, number, "call");
    }

    /**
     * Calls back the caller of a group call thread through an open number, as the group: the
     * body also names the group ("groupAddressNumber"), whose number the callee sees.
     */
    public static void fetchCallAsGroup(Context context, GroupCalls.Summary summary) {
        String number = TextUtils.isEmpty(summary.remoteNumberE164) ? summary.remoteNumber : summary.remoteNumberE164;
        fetch(context, number, "call", "", summary.groupAddressNumber);
    }

    /**
     * Reaches the voicemail service for a number (leaves a message in its box) through an open
     * number.
     */
    public static void fetchVoicemailService(Context context, String number) {
        fetch(context, number, "voicemail");
    }

    /**
     * Joins a meeting by phone: the meeting's dial-in number is called through an open number,
     * and the meeting number follows as tones once connected (after two pauses, ended by #).
     */
    public static void fetchZoomDialInService(Context context, String dialInNumber, String meetingNumber) {
        fetch(context, dialInNumber, "call", ",," + meetingNumber + "#");
    }

    private static void fetch(Context context, final String number, String service) {
        fetch(context, number, service, "");
    }

    private static void fetch(Context context, final String number, String service, final String tones) {
        fetch(context, number, service, tones, null);
    }

    /**
     * @param tones what is dialed after the open number, "" for nothing
     * @param groupAddressNumber the group the call leaves as, or null
     */
    private static void fetch(Context context, final String number, String service, final String tones, String groupAddressNumber) {
        JsonObject body = new JsonObject();
        body.addProperty("destination", number);
        body.addProperty("service", service);
        if (groupAddressNumber != null) {
            body.addProperty("groupAddressNumber", groupAddressNumber);
        }
        RestClient.getInstance().executePost(context, ConstsRest.V2_BASE_CALL_CONTROL + "OpenNumber", null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                OpenNumber openNumber = null;
                try {
                    openNumber = new Gson().fromJson(reader, OpenNumber.class);
                } catch (JsonParseException e) {
                    Logger.w("Cannot read the open number: " + e.getMessage());
                }
                if (openNumber == null || TextUtils.isEmpty(openNumber.phoneNumber)) {
                    Logger.w("No open number for " + number);
                    ErrorManager.showPopup(App.getAppContext(), R.string.error_phonecontrol_genericError, "", ErrorManager.ErrorLevel.WARNING);
                    return;
                }
                Logger.i("Open number " + openNumber.phoneNumber + " for " + service);
                CallMaker.getInstance().makeNativeCall(CallLocal.createOutgoingCall(openNumber.phoneNumber + tones, 511, null, false));
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot get an open number for " + number + ": " + e.getMessage());
            }
        });
    }
}
