/*
 * Fetches the conversation list and posts it as a sticky EventBus event, so a subscriber that
 * registers later still gets the latest result. fetch sends one GET; onSuccess parses it with
 * Gson, hands an unreadable or empty body to onError and keeps items non-null; onError posts an
 * empty instance flagged by failedFetch.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;

import org.greenrobot.eventbus.EventBus;

/**
 * The conversations of the text messages (GET messaging/ChatThread), the latest first. Each fetch
 * posts them sticky; a failed one posts an instance with failedFetch set.
 */
public class TextMessages {

    private static final String URL_THREADS = ConstsRest.V2_BASE_MESSAGING + "ChatThread";

    public int count;
    public TextMessage[] items = new TextMessage[0];
    public boolean failedFetch = false;

    public static void fetch(Context context) {
        RestClient.getInstance().executeGet(context, URL_THREADS, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                TextMessages messages = null;
                try {
                    messages = new Gson().fromJson(reader, TextMessages.class);
                } catch (Exception e) {
                    Logger.w("Unreadable conversations " + e.getMessage());
                }
                // A parse exception or an empty body both leave messages null; routing them
                // through onError makes the subscriber get the failed instance rather than no
                // event.
                if (messages == null) {
                    onError(new IllegalStateException("No conversations"));
                    return;
                }
                // An explicit null for items in the answer overrides the empty default, so readers
                // never meet a null array.
                if (messages.items == null) {
                    messages.items = new TextMessage[0];
                }
                EventBus.getDefault().postSticky(messages);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the conversations " + e.getMessage());
                // Its items array is empty, so failedFetch is the only thing that tells it apart
                // from an account with no conversations.
                TextMessages failed = new TextMessages();
                failed.failedFetch = true;
                EventBus.getDefault().postSticky(failed);
            }
        });
    }
}
