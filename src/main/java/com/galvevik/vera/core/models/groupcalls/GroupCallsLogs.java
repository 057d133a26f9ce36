package com.galvevik.vera.core.models.groupcalls;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the group call history (GroupCalls) and keeps the last answer, so that a thread's
 * details are at hand when its row is opened.
 */
public class GroupCallsLogs {

    private static final String URL_GROUP_CALL_HISTORY = ConstsRest.V2_BASE_HISTORY + "GroupCallHistory";

    private static GroupCallsDetail[] threads = null;

    /**
     * Posts the threads sticky as a GroupCalls.Summary[] (the latest first), or GroupCalls.EventFailed.
     * Without force, the last threads are posted again without a request if there are some.
     */
    public static void fetchSummary(Context context, boolean force) {
        if (!force && threads != null) {
            postSummary(threads);
            return;
        }
        RestClient.getInstance().executeGet(context, URL_GROUP_CALL_HISTORY, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                GroupCalls groupCalls = null;
                try {
                    groupCalls = new Gson().fromJson(reader, GroupCalls.class);
                } catch (Exception e) {
                    Logger.w("Unreadable group call history " + e.getMessage());
                }
                if (groupCalls == null) {
                    onError(new IllegalStateException("No group call history"));
                    return;
                }
                GroupCallsDetail[] received = groupCalls.items == null ? new GroupCallsDetail[0] : groupCalls.items;
                threads = received;
                postSummary(received);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the group call history " + e.getMessage());
                EventBus.getDefault().post(new GroupCalls.EventFailed());
            }
        });
    }

    /**
     * The bus finds subscribers by the exact class of the event, so the array is posted as a
     * GroupCalls.Summary[].
     */
    private static void postSummary(GroupCallsDetail[] details) {
        EventBus.getDefault().postSticky(Arrays.copyOf(details, details.length, GroupCalls.Summary[].class));
    }

    /**
     * The thread at index in the last fetched threads. When creationTimeStamp is not "0", the
     * thread created at that time is taken instead, wherever it is now.
     *
     * @return null when there is no such thread.
     */
    public static GroupCallsDetail getDetailCallsHistory(int index, String creationTimeStamp) {
        GroupCallsDetail[] current = threads;
        if (current == null) {
            return null;
        }
        if (creationTimeStamp != null && !"0".equals(creationTimeStamp)) {
            for (GroupCallsDetail detail : current) {
                if (creationTimeStamp.equals(detail.creationTimeStamp)) {
                    return detail;
                }
            }
            return null;
        }
        if (index < 0 || index >= current.length) {
            return null;
        }
        return current[index];
    }
}
