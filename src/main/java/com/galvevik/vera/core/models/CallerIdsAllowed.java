package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * The caller ids the user may choose from. A fetch posts the list sticky on the EventBus.
 */
public class CallerIdsAllowed {

    private static final String URL_USER = ConstsRest.V2_BASE_CONFIG + "IUser/";

    /**
     * True when there are too many to offer a choice; items is then not meant to be shown.
     */
    public boolean hasTooMuch = false;
    public CallerID[] items = new CallerID[0];

    public static class CallerID {
        public String restUri = null;
        public String displayNumber = null;
        public String label = null;
    }

    /**
     * @param userId the user; null takes the one of the current profile.
     */
    public static void fetch(Context context, String userId) {
        if (TextUtils.isEmpty(userId) && UserProfile.getCurrent() != null) {
            userId = UserProfile.getCurrent().userId;
        }
        if (TextUtils.isEmpty(userId)) {
            Logger.w("No user id. Cannot fetch the caller ids.");
            return;
        }
        RestClient.getInstance().executeGet(context, URL_USER + userId + "/CallerIds", null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                CallerIdsAllowed allowed = null;
                try {
                    allowed = new Gson().fromJson(reader, CallerIdsAllowed.class);
                } catch (Exception e) {
                    Logger.w("Unreadable caller ids " + e.getMessage());
                }
                if (allowed == null) {
                    return;
                }
                if (allowed.items == null) {
                    allowed.items = new CallerID[0];
                }
                EventBus.getDefault().postSticky(allowed);
            }
        });
    }
}
