package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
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
 * The counters of what the user has not seen yet in the history (missed calls, voicemails, text
 * messages, group calls), as the server counts them, plus the chat counters the chat part sets.
 * Each fetch posts the counters sticky. Not to be confused with android.util.Log.
 */
public class Log {

    private static final String URL_LOG = ConstsRest.V2_BASE_HISTORY + "Log";
    private static final String KEY_STORAGE_FILE_LOG = "log-storage";
    private static final String KEY_MTRX_INVITES = "mtrxNewInvites";
    private static final String KEY_MTRX_UNREAD = "mtrxUnreadMessages";

    public int unreadMissedCalls = 0;
    public int unreadVoiceMails = 0;
    public int unreadTextMessages = 0;
    public int missedGroupsCallsCount = 0;
    public int ongoingGroupsCallsCount = 0;

    private static volatile Log instance = null;

    private static int mtrxNewInvites = -1;
    private static int mtrxUnreadMessages = -1;

    /**
     * Posts the counters sticky. The first call installs the realtime listener "historyLogL".
     * Once it is installed, the last counters are posted again without a request unless force is
     * true.
     */
    public static void fetch(final Context context, boolean force) {
        RealtimeListeners listeners = ((App) context.getApplicationContext()).getRealtimeListeners();
        if (!listeners.isListenerReady(ConstsRest.LISTENER_LOGNOTIFICATION)) {
            listeners.addListener(ConstsRest.LISTENER_LOGNOTIFICATION, new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String name) {
                    getData(context, true);
                }

                @Override
                public void realtimeFailed(String name, String message) {
                    Logger.w("Cannot install the realtime of the history counters. " + message);
                    getData(context, false);
                }
            });
        } else if (force || instance == null) {
            getData(context, true);
        } else {
            EventBus.getDefault().postSticky(instance);
        }
    }

    private static void getData(Context context, boolean isRealTime) {
        Map<String, String> params = null;
        if (isRealTime) {
            params = new HashMap<>();
            params.put("listenerName", ConstsRest.LISTENER_LOGNOTIFICATION);
        }
        RestClient.getInstance().executeGet(context, URL_LOG, params, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                Log log = null;
                try {
                    log = new Gson().fromJson(reader, Log.class);
                } catch (Exception e) {
                    Logger.w("Unreadable history counters " + e.getMessage());
                }
                if (log != null) {
                    instance = log;
                    EventBus.getDefault().postSticky(log);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the history counters " + e.getMessage());
            }
        });
    }

    /**
     * Forgets every counter (logout).
     */
    public static void reset() {
        instance = null;
        EventBus.getDefault().removeStickyEvent(Log.class);
        setMtrxNewInvites(0, true);
        setMtrxUnreadMessages(0, true);
    }

    public static int getMtrxNewInvites() {
        if (mtrxNewInvites < 0) {
            mtrxNewInvites = storage().getInt(KEY_MTRX_INVITES, 0);
        }
        return mtrxNewInvites;
    }

    public static int getMtrxUnreadMessages() {
        if (mtrxUnreadMessages < 0) {
            mtrxUnreadMessages = storage().getInt(KEY_MTRX_UNREAD, 0);
        }
        return mtrxUnreadMessages;
    }

    /**
     * @param persist true to keep the value across restarts of the app.
     */
    public static void setMtrxNewInvites(int count, boolean persist) {
        mtrxNewInvites = count;
        if (persist) {
            storage().edit().putInt(KEY_MTRX_INVITES, count).apply();
        }
    }

    /**
     * @param persist true to keep the value across restarts of the app.
     */
    public static void setMtrxUnreadMessages(int count, boolean persist) {
        mtrxUnreadMessages = count;
        if (persist) {
            storage().edit().putInt(KEY_MTRX_UNREAD, count).apply();
        }
    }

    private static SharedPreferences storage() {
        return App.getAppContext().getSharedPreferences(KEY_STORAGE_FILE_LOG, Context.MODE_PRIVATE);
    }
}
