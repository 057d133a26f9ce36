package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * One page of the call history (GET history/CallLog?offset=&length=), the latest call first. Each
 * fetch posts the page sticky; a failed one posts an instance with failedFetch set. Deletions
 * answer with DeleteStatus.
 */
public class CallLogs {

    private static final String URL_CALL_LOG = ConstsRest.V2_BASE_HISTORY + "CallLog";

    /**
     * The number of entries of the whole history, as the server counts them.
     */
    public int count;
    /**
     * Index in the whole history of items[0].
     */
    public int offset;
    public CallLog[] items = new CallLog[0];
    public boolean failedFetch = false;

    public static class DeleteStatus {
        public boolean success;

        DeleteStatus(boolean success) {
            this.success = success;
        }
    }

    /**
     * @param count  the number of entries wanted
     * @param offset index of the first one in the whole history
     */
    public static void fetch(Context context, int count, final int offset) {
        Map<String, String> queries = new HashMap<>();
        queries.put("offset", String.valueOf(offset));
        queries.put("length", String.valueOf(count));
        RestClient.getInstance().executeGet(context, URL_CALL_LOG, queries, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                CallLogs callLogs = null;
                try {
                    callLogs = new Gson().fromJson(reader, CallLogs.class);
                } catch (Exception e) {
                    Logger.w("Unreadable call logs " + e.getMessage());
                }
                if (callLogs == null) {
                    onError(new IllegalStateException("No call logs"));
                    return;
                }
                if (callLogs.items == null) {
                    callLogs.items = new CallLog[0];
                }
                EventBus.getDefault().postSticky(callLogs);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the call logs " + e.getMessage());
                CallLogs failed = new CallLogs();
                failed.offset = offset;
                failed.failedFetch = true;
                EventBus.getDefault().postSticky(failed);
            }
        });
    }

    /**
     * Deletes the whole call history (DELETE history/CallLog).
     */
    public static void clear(Context context) {
        RestClient.getInstance().executeDelete(context, URL_CALL_LOG, null, deleteCallback(context, 1));
    }

    /**
     * Deletes the entries (DELETE history/CallLog/{callHistoryId}, one request each). One
     * DeleteStatus answers them all; it fails if any of them failed.
     */
    public static void delete(Context context, String[] ids) {
        RestCallback callback = deleteCallback(context, ids.length);
        for (String id : ids) {
            RestClient.getInstance().executeDelete(context, URL_CALL_LOG + "/" + id, null, callback);
        }
    }

    private static RestCallback deleteCallback(final Context context, final int requests) {
        return new RestCallback() {
            private int pending = requests;
            private boolean success = true;

            @Override
            public void onSuccess(Reader reader) {
                done(true);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot delete call logs " + e.getMessage());
                done(false);
            }

            private synchronized void done(boolean ok) {
                success &= ok;
                if (--pending == 0) {
                    Log.fetch(context, true);
                    EventBus.getDefault().post(new DeleteStatus(success));
                }
            }
        };
    }
}
