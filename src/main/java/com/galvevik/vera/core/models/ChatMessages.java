package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * A page of the messages of a conversation (GET messaging/ChatThread/{threadID}), newest first:
 * offset counts the messages newer than the page. Each fetch posts it sticky; a failed one posts
 * an instance with failedFetch set. While a conversation is shown, the realtime listener
 * "ChatThreadDetailL" makes the server push each change of it (VeraFirebaseMessagingService then
 * fetches it again).
 */
public class ChatMessages {

    private static final String URL_THREAD = ConstsRest.V2_BASE_MESSAGING + "ChatThread/";

    public String threadID;
    public TextMessage.Remote[] remotes = new TextMessage.Remote[0];
    public ChatMessage[] items = new ChatMessage[0];
    public int offset;
    /**
     * The number of messages of the conversation.
     */
    public int count;
    public boolean failedFetch = false;

    /**
     * Posts the page of the conversation sticky, after installing its realtime listener.
     *
     * @param length the number of messages of the page
     * @param offset the number of newer messages to skip
     */
    public static void fetchThread(final Context context, final String threadID, final int length, final int offset) {
        if (threadID == null) {
            Logger.w("No conversation to fetch.");
            return;
        }
        RealtimeListeners listeners = ((App) context.getApplicationContext()).getRealtimeListeners();
        listeners.addListener(ConstsRest.LISTENER_TEXTMESSAGES_THREAD, new RealtimeListeners.RTCallback() {
            @Override
            public void realtimeSuccess(String name) {
                getThread(context, threadID, length, offset, true);
            }

            @Override
            public void realtimeFailed(String name, String message) {
                Logger.w("Cannot install the realtime of the conversation. " + message);
                getThread(context, threadID, length, offset, false);
            }
        });
    }

    private static void getThread(Context context, final String threadID, int length, final int offset, boolean isRealTime) {
        Map<String, String> params = new HashMap<>();
        params.put("length", String.valueOf(length));
        params.put("offset", String.valueOf(offset));
        if (isRealTime) {
            params.put("listenerName", ConstsRest.LISTENER_TEXTMESSAGES_THREAD);
        }
        RestClient.getInstance().executeGet(context, URL_THREAD + threadID, params, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                ChatMessages messages = null;
                try {
                    messages = new Gson().fromJson(reader, ChatMessages.class);
                } catch (Exception e) {
                    Logger.w("Unreadable conversation " + e.getMessage());
                }
                if (messages == null) {
                    postFailed(threadID, offset);
                    return;
                }
                if (messages.items == null) {
                    messages.items = new ChatMessage[0];
                }
                if (messages.remotes == null) {
                    messages.remotes = new TextMessage.Remote[0];
                }
                EventBus.getDefault().postSticky(messages);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the conversation " + threadID + " " + e.getMessage());
                postFailed(threadID, offset);
            }
        });
    }

    private static void postFailed(String threadID, int offset) {
        ChatMessages failed = new ChatMessages();
        failed.threadID = threadID;
        failed.offset = offset;
        failed.failedFetch = true;
        EventBus.getDefault().postSticky(failed);
    }

    /**
     * Sends a message in the conversation, then fetches its newest page again.
     */
    public static void sendIM(final Context context, String content, final String threadID) {
        JsonObject body = new JsonObject();
        body.addProperty("messageContent", content);
        RestClient.getInstance().executePost(context, URL_THREAD + threadID, null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Message sent in " + threadID);
                fetchThread(context, threadID, 40, 0);
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.w("Message not sent in " + threadID + " " + e.getMessage());
            }
        });
    }

    /**
     * The server stops pushing the changes of the conversation.
     */
    public static void stopThreadRealtime(Context context) {
        RealtimeListeners listeners = ((App) context.getApplicationContext()).getRealtimeListeners();
        if (listeners.isListenerReady(ConstsRest.LISTENER_TEXTMESSAGES_THREAD)) {
            listeners.removeListener(ConstsRest.LISTENER_TEXTMESSAGES_THREAD, null);
        }
    }
}
