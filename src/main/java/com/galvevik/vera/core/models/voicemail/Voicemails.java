/*
 * Requests a window of the voicemail box through RestClient and parses the JSON answer with Gson
 * into this class. The result goes out as a sticky EventBus event, so a subscriber that registers
 * later still gets the last page. A parse failure and a transport failure both end in the same
 * failed post, which keeps the requested offset.
 */
package com.galvevik.vera.core.models.voicemail;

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
 * One page of the voicemail box (GET history/Voicemail?offset=&length=), the latest message
 * first. Each fetch posts the page sticky; a failed one posts an instance with failedFetch set.
 */
public class Voicemails {

    private static final String URL_VOICEMAIL = ConstsRest.V2_BASE_HISTORY + "Voicemail";

    /**
     * The number of messages in the whole box.
     */
    public int count;
    /**
     * Index in the whole box of items[0].
     */
    public int offset;
    /**
     * Subscribers can read items without a null check, because the fetch path below also replaces
     * a null items from the JSON with an empty array.
     */
    public VoicemailDetail[] items = new VoicemailDetail[0];
    public boolean failedFetch = false;

    /**
     * count is sent as "length", so fetch(ctx, 20, 40) asks for the messages at indexes 40 to 59.
     * offset is final so that onError can echo it back.
     */
    public static void fetch(Context context, int count, final int offset) {
        Map<String, String> queries = new HashMap<>();
        queries.put("offset", String.valueOf(offset));
        queries.put("length", String.valueOf(count));
        // A quiet callback shows no popup on error; the failed instance is the only signal to the
        // screen.
        RestClient.getInstance().executeGet(context, URL_VOICEMAIL, queries, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                Voicemails voicemails = null;
                try {
                    voicemails = new Gson().fromJson(reader, Voicemails.class);
                } catch (Exception e) {
                    // An unparsable body leaves voicemails null, so it takes the same error path
                    // as an empty answer.
                    Logger.w("Unreadable voicemails " + e.getMessage());
                }
                if (voicemails == null) {
                    // Routing through onError makes a bad answer post the same failed instance,
                    // with the requested offset, as a network error.
                    onError(new IllegalStateException("No voicemails"));
                    return;
                }
                if (voicemails.items == null) {
                    voicemails.items = new VoicemailDetail[0];
                }
                EventBus.getDefault().postSticky(voicemails);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the voicemails " + e.getMessage());
                Voicemails failed = new Voicemails();
                // The failed instance has count 0 and no items; offset tells subscribers which
                // page failed.
                failed.offset = offset;
                failed.failedFetch = true;
                EventBus.getDefault().postSticky(failed);
            }
        });
    }
}
