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
 * The rules that restrict the calls and SMS the user may make (set by the company). A fetch posts
 * them as a Rule[] on the EventBus; a failure posts an empty one.
 */
public class RestrictedCallRules {

    private static final String URL = ConstsRest.V2_BASE_CONFIG + "RestrictedCallRule";

    private static RestrictedCallRules current = null;

    public int count = 0;
    public Rule[] items = new Rule[0];

    public static class Rule {
        public boolean activated = false;
        public boolean applyToSMS = false;
        public boolean applyToVoiceCall = false;
        public String label = null;
    }

    /**
     * Posts the rules; they are read again unless they were already read and force is false.
     */
    public static void fetch(Context context, boolean force) {
        if (current != null && !force) {
            EventBus.getDefault().post(current.items);
            return;
        }
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                RestrictedCallRules rules = null;
                try {
                    rules = new Gson().fromJson(reader, RestrictedCallRules.class);
                } catch (Exception e) {
                    Logger.w("Unreadable restricted call rules " + e.getMessage());
                }
                if (rules == null || rules.items == null) {
                    EventBus.getDefault().post(new Rule[0]);
                    return;
                }
                current = rules;
                EventBus.getDefault().post(rules.items);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the restricted call rules: " + e.getMessage());
                EventBus.getDefault().post(new Rule[0]);
            }
        });
    }
}
