package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Reader;

/**
 * The number shown to the people the user calls (CLI), and whether it is hidden. A change is
 * followed by a fetch of the profile, which carries the caller id in force
 * (UserProfile.customCallerIDs.call).
 */
public class CallerId {

    private static final String URL_USER = ConstsRest.V2_BASE_CONFIG + "IUser/";

    /**
     * A caller id as the screens hold it.
     */
    public static class Call {
        public boolean hideCallerID = false;
        public String label = null;
        public String pstnNumber = null;
        /**
         * The allowed caller id (CallerIdsAllowed.CallerID.restUri).
         */
        public String restUri = null;
        public String callerID = null;

        public Call() {
        }
    }

    /**
     * @param restUri the caller id to use, one of CallerIdsAllowed; null keeps the current one.
     */
    public static void updateCallerID(Context context, boolean hide, String restUri, String userId) {
        JSONObject body = new JSONObject();
        try {
            body.put("hideCallerID", hide);
            if (!TextUtils.isEmpty(restUri)) {
                body.put("restUri", restUri);
            }
        } catch (JSONException e) {
            Logger.w("Cannot write the caller id " + e.getMessage());
            return;
        }
        send(context, userId, body.toString());
    }

    public static void hideCallerId(Context context, String userId, boolean hide) {
        send(context, userId, "{\"hideCallerID\": " + hide + "}");
    }

    private static void send(Context context, String userId, String body) {
        final Context appContext = context.getApplicationContext();
        if (TextUtils.isEmpty(userId) && UserProfile.getCurrent() != null) {
            userId = UserProfile.getCurrent().userId;
        }
        if (TextUtils.isEmpty(userId)) {
            Logger.w("No user id. Cannot change the caller id.");
            return;
        }
        String url = URL_USER + userId + "/customCallerID";
        RestClient.getInstance().executePut(appContext, url, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                UserProfile.fetch(appContext, true);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                // The screens changed the cached profile before sending; the fetch puts it back.
                UserProfile.fetch(appContext, true);
            }
        });
    }
}
