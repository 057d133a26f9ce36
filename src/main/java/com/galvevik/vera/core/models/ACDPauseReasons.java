package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

/**
 * The reasons an ACD operator can give for a pause, as the server lists them. They are kept
 * once read; nothing is posted on the EventBus.
 */
public class ACDPauseReasons {

    private static final String URL_PAUSE_REASONS = ConstsRest.V2_BASE_CONFIG + "ACDPauseReason";

    /**
     * Empty until the first successful fetch, so callers can read items at any time.
     */
    private static ACDPauseReasons current = new ACDPauseReasons();
    private static boolean fetched = false;

    public int count = 0;
    public PauseReason[] items = new PauseReason[0];

    public static class PauseReason {
        public String acdPauseReasonID = null;
        public String text = null;
    }

    /**
     * @return the reasons of the last fetch; an empty list before it.
     */
    public static ACDPauseReasons getCurrent() {
        return current;
    }

    /**
     * Reads the reasons, unless they were already read and force is false.
     */
    public static void fetch(Context context, boolean force) {
        if (fetched && !force) {
            return;
        }
        RestClient.getInstance().executeGet(context, URL_PAUSE_REASONS, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                ACDPauseReasons reasons = null;
                try {
                    reasons = new Gson().fromJson(reader, ACDPauseReasons.class);
                } catch (Exception e) {
                    Logger.w("Cannot read the pause reasons: " + e.getMessage());
                }
                if (reasons == null) {
                    return;
                }
                if (reasons.items == null) {
                    reasons.items = new PauseReason[0];
                }
                current = reasons;
                fetched = true;
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the pause reasons: " + e.getMessage());
            }
        });
    }
}
