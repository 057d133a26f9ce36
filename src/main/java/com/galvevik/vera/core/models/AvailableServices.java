/*
 * Fetches service names from a REST endpoint, normalizes them and posts the array as a sticky
 * EventBus event, keeping the result in static fields shared by every caller.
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
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AvailableServices {
    private static final String url = ConstsRest.V2_BASE_SERVICE + "AvailableServices";
    static String[] services = {};
    private static List<String> lServices = new ArrayList<>();
    public boolean failedFetch = false;

    /**
     * With a non-empty cache and force false, no request is made and the cached array is posted at
     * once.
     */
    public static void fetch(Context context, boolean force) {

        // Reuse the cached services unless a refresh is forced
        if (services.length > 0 && force == false) {
            EventBus.getDefault().postSticky(services);
            return;
        }

        RestCallback cbk = new RestCallback() {
            @Override
            public void onSuccess(Reader r) {
                Logger.d("Success");
                normalize(new Gson().fromJson(r, String[].class));
                EventBus.getDefault().postSticky(services);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Unexpected error retrieving the list of services available.");
                // The error path still posts the cached array, which may be empty, so subscribers
                // get an answer either way.
                EventBus.getDefault().postSticky(services);
            }
        };

        RestClient rest = RestClient.getInstance();
        rest.executeGet(context, url, null, cbk);
    }

    /**
     * Prefixes each name with ~ unless it already has one, then drops four services: "Voicemail"
     * becomes "~Voicemail" and is kept, while "AwayAttendant" becomes "~AwayAttendant" and is
     * dropped.
     */
    private static void normalize(String[] srv) {
        List<String> list = new ArrayList<>();
        for (String s : srv) {
            if (!s.startsWith("~")) {
                s = "~" + s;
            }
            switch (s) {
                // These services are left out of the list
                case "~AvailabilityAttendant":
                case "~PersonalAttendantService":
                case "~AwayAttendant":
                case "~RingBackTone":
                    break;
                default:
                    list.add(s);
            }
        }
        // Both fields are replaced together so the array and the list stay in step.
        lServices = list;
        services = list.toArray(new String[]{});
    }

    /**
     * Returns a copy, so callers cannot change the cached list.
     */
    public static List<String> getCurrentServicesAsList() {
        return new ArrayList<>(lServices);
    }


}
