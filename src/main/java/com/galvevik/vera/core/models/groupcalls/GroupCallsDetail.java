package com.galvevik.vera.core.models.groupcalls;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thread of the group call history with all its calls (GroupCallsLogs.getDetailCallsHistory).
 */
public class GroupCallsDetail extends GroupCalls.Summary {

    public String restUri;
    public String remoteUrlPhoto;
    /**
     * The calls of the thread, the latest first.
     */
    public GroupCalls.Occurence[] ocurrences = new GroupCalls.Occurence[0];

    /**
     * Answer of setThreadProcessed.
     */
    public static class EventThreadProcessedStatus {
        public boolean isSuccess;

        EventThreadProcessedStatus(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }

    /**
     * Marks the thread processed or not (PUT restUri {"processed": bool}); answers with
     * EventThreadProcessedStatus. On success the counters (Log) are fetched again, which makes
     * the thread list fetch again (NotificationsDispatcher.EventGroupCallsHistoryChanged).
     */
    public void setThreadProcessed(final boolean processed) {
        JSONObject data = new JSONObject();
        try {
            data.put("processed", processed);
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }

        RestClient.getInstance().executePut(App.getAppContext(), ConstsRest.BASE_PATH + restUri, null, data.toString(), new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                threadState = processed ? GroupCalls.THREAD_PROCESSED : GroupCalls.THREAD_NOT_PROCESSED;
                EventBus.getDefault().post(new EventThreadProcessedStatus(true));
                Log.fetch(App.getAppContext(), true);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot change the state of the group call thread " + threadId + " " + e.getMessage());
                EventBus.getDefault().post(new EventThreadProcessedStatus(false));
            }
        });
    }
}
