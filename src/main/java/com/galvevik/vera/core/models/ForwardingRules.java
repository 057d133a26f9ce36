/*
 * Fetches the user's call forwarding rules with a GET, gives each rule its display label and sorts
 * them. It then keeps the result as the shared current list and posts it, not sticky, on the
 * EventBus. An unreadable or null answer still becomes an empty list that is kept and posted. A
 * failed request only logs, so the previous list stays current.
 */
package com.galvevik.vera.core.models;

import android.content.Context;

import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * The user's call forwarding rules, as the server lists them. Each fetch posts the new list.
 */
public class ForwardingRules {

    private static final String URL = ConstsRest.V2_BASE_CONFIG + "Forwarding";

    public int count = 0;
    public ForwardingRule[] results = new ForwardingRule[0];

    /**
     * Replaced whole by each successful fetch on the callback thread; volatile lets getCurrent on
     * any thread see the newest reference.
     */
    private static volatile ForwardingRules current = null;

    /**
     * @return the last fetched list, or null before the first fetch.
     */
    public static ForwardingRules getCurrent() {
        return current;
    }

    public static void fetch(Context context) {
        RestClient.getInstance().executeGet(context, URL, null, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                ForwardingRules rules = null;
                try {
                    rules = new Gson().fromJson(reader, ForwardingRules.class);
                } catch (Exception e) {
                    Logger.w("Unreadable forwarding rules " + e.getMessage());
                }
                if (rules == null) {
                    rules = new ForwardingRules();
                }
                // An explicit JSON null for results overrides the empty default; without this
                // reset the loop and the sort would throw.
                if (rules.results == null) {
                    rules.results = new ForwardingRule[0];
                }
                // The list shows the display labels, in their order.
                for (ForwardingRule rule : rules.results) {
                    if (rule != null) {
                        ForwardingRuleConverter.computeDisplayLabel(rule);
                    }
                }
                // Non-null rules keep ForwardingRule.compareTo order and null entries go last, so
                // for example [null, r] becomes [r, null].
                Arrays.sort(rules.results, (a, b) -> a == null ? (b == null ? 0 : 1) : b == null ? -1 : a.compareTo(b));
                current = rules;
                EventBus.getDefault().post(rules);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the forwarding rules " + e.getMessage());
            }
        });
    }
}
