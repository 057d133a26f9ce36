/*
 * Sends the e-mail address as the email query parameter of a GET on the chat overlay's
 * ExternalMember path and turns the outcome into a ResultExternalMember. A readable body is parsed
 * with Gson, and its typeResult is then derived only from whether a matrixID came back. A failed
 * request becomes RESULT_NOT_FOUND or RESULT_SERVER_ERROR depending on the error. Callers wait for
 * the posted result rather than a return value.
 */
package com.galvevik.vera.core.models.mtrx;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.mtrxwrapper.MtrxConstants;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Looks up, by e-mail address, a chat user outside the directory through the app server's chat
 * overlay. Every answer is posted once on the EventBus as a ResultExternalMember.
 */
public class SearchExternalMember {

    static final String URL_EXTERNALMEMBER = MtrxConstants.V2_BASE_MTRXOVERLAY + "ExternalMember";

    public static final int RESULT_FOUND = 1;
    public static final int RESULT_NOT_FOUND = 2;
    public static final int RESULT_SERVER_ERROR = 3;
    public static final int RESULT_INVALID_RESPONSE = 4;

    /**
     * typeResult is one of the RESULT_* values; the other fields are set only with RESULT_FOUND.
     */
    public static class ResultExternalMember {
        public int typeResult = RESULT_NOT_FOUND;
        public String displayName = null;
        public String avatarURL = null;
        public String matrixID = null;
        public String enterpriseName = null;
    }

    public static void fetchSearch(Context context, String email) {
        Map<String, String> urlParams = new HashMap<>(1);
        urlParams.put("email", email);

        RestClient.getInstance().executeGet(context, URL_EXTERNALMEMBER, urlParams, new RestCallback() {
            @Override
            public void onSuccess(Reader body) {
                super.onSuccess(body);
                ResultExternalMember result;
                try {
                    // The body is read into a string before parsing. Gson gives null for an empty
                    // string, and a malformed body throws; both end as RESULT_INVALID_RESPONSE.
                    result = new Gson().fromJson(Strings.getStringFromReader(body), ResultExternalMember.class);
                } catch (Exception e) {
                    Logger.w("Unreadable external member response. " + e.getMessage());
                    result = null;
                }
                if (result == null) {
                    result = new ResultExternalMember();
                    result.typeResult = RESULT_INVALID_RESPONSE;
                } else {
                    // Any typeResult the server sent is overwritten. For example,
                    // {"displayName":"A"} without a matrixID gives RESULT_NOT_FOUND, although
                    // displayName stays set.
                    result.typeResult = TextUtils.isEmpty(result.matrixID) ? RESULT_NOT_FOUND : RESULT_FOUND;
                }
                EventBus.getDefault().post(result);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                ResultExternalMember result = new ResultExternalMember();
                // A 404 GenericException means no such member. Any other failure, including
                // exceptions that are not GenericException, is reported as RESULT_SERVER_ERROR.
                result.typeResult = (e instanceof GenericException && ((GenericException) e).getReasonCode() == 404)
                        ? RESULT_NOT_FOUND : RESULT_SERVER_ERROR;
                EventBus.getDefault().post(result);
            }
        });
    }
}
