package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the call history, as the server gives it (GET history/CallLog, see CallLogs).
 */
public class CallLog implements HistoryItemInterface {

    public String callHistoryId;
    public String restUri;
    /**
     * Milliseconds since the epoch, as text.
     */
    public String timestamp;
    public String remoteNumber;
    public String remoteNumberE164;
    public String remoteLabel;
    /**
     * "EXTERNAL_NUMBER" for a number outside the enterprise.
     */
    public String remoteType;
    public String remoteContactId;
    public String remoteUrlPhoto;
    public String restUriContact;
    public String calledNumber;
    public String calledLabel;
    /**
     * Set with fwdAppliedType when a forwarding rule sent a missed call on.
     */
    public String redirectedToLabel;
    public String fwdAppliedType;
    /**
     * Why a missed call ended: "NOT_ANSWERED", "BUSY", "CALLER_CANCEL", "CALL_DECLINED", ...
     */
    public String disconnectCause;
    public boolean isIncoming;
    public boolean isMissed;
    public boolean isRejected;
    public boolean read;
    public int talkDurationSecond;

    public CallLog() {
    }

    @Override
    public String getIdentifier() {
        return callHistoryId;
    }

    @Override
    public String getTimeStamp() {
        return timestamp;
    }

    @Override
    public boolean getRead() {
        return read;
    }

    /**
     * Marks the entry as seen on the server (PUT restUri?rt=read {"read":true}); the counters
     * (Log) are fetched again once it is done. The entry itself keeps its read state until the
     * list is fetched again.
     */
    public void markAsRead(final Context context) {
        Map<String, String> queryParam = new HashMap<>();
        queryParam.put("rt", "read");

        JSONObject data = new JSONObject();
        try {
            data.put("read", true);
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }

        RestClient.getInstance().executePut(context, ConstsRest.BASE_PATH + restUri, queryParam, data.toString(), new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                Log.fetch(context, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot mark the call log " + callHistoryId + " as read " + e.getMessage());
            }
        });
    }

    @Override
    public String toString() {
        return "CallLog{" + callHistoryId + ", " + timestamp + ", " + remoteNumber + ", incoming=" + isIncoming
                + ", missed=" + isMissed + ", rejected=" + isRejected + ", cause=" + disconnectCause + "}";
    }
}
