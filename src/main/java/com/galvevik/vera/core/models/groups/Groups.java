/*
 * Loads the user's groups from the configuration REST service and keeps only ACD groups. It counts
 * those in which the user is an active member, caches the result in a static instance and posts it
 * as a sticky event. fetch first makes sure a realtime listener named "GroupsL" exists. If it does
 * not, fetch registers one and loads the data from the registration callback, with the listener
 * parameter on success and as a plain request on failure. Once the listener is ready, the cached
 * instance is reposted unless the caller forces a reload or nothing is cached. destroyRealtime
 * removes that listener.
 */
package com.galvevik.vera.core.models.groups;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class Groups {

    private static final String URL_GROUPS = ConstsRest.V2_BASE_CONFIG.concat("Group");

    private static final String GROUP_TYPE_ACD = "ACDGroup";

    /**
     * Holds the server's count and is not changed by the ACD filtering, so it can exceed
     * results.length.
     */
    public int count = 0;
    public GroupSummary[] results = new GroupSummary[0];
    /**
     * Computed on the client during getData, never taken from the response.
     */
    public int countGroupsActive = 0;

    /**
     * Replaced only by a successful parse, and read by fetch to avoid refetching.
     */
    private static Groups instance = null;


    private static void getData(final Context context, final boolean isRealTime) {

        Map<String, String> params = null;
        // In realtime mode a listenerName parameter naming the GroupsL listener is passed. Polling
        // mode passes no parameters.
        if (isRealTime) {
            params = new HashMap<>();
            params.put("listenerName", "GroupsL");
        }
        RestClient.getInstance().executeGet(context, URL_GROUPS, params, new RestCallback() {

            @Override
            public void onSuccess(Reader body) {

                String str = null;
                try {
                    str = Strings.getStringFromReader(body);
                    Groups groups = new Gson().fromJson(str, Groups.class);
                    // An empty or "null" body yields null from Gson, so an empty Groups is cached
                    // and posted instead.
                    if (groups == null) {
                        Logger.i("Groups is null. Unexpected. Response body [" + str + "] ");
                        groups = new Groups();
                    } else if (groups.count > 0) {
                        // Filter list ! only ACDGroup
                        List<GroupSummary> filteredList = new LinkedList<>(Arrays.asList(groups.results));
                        // The loop walks the original array and removes from a copy, so the list
                        // is never modified while being iterated. Example: results [ACD active,
                        // Hunt, ACD inactive] leaves 2 entries and countGroupsActive 1. Filtering
                        // is skipped when count is 0.
                        for (GroupSummary group : groups.results) {
                            if (!GROUP_TYPE_ACD.equals(group.groupType)) {
                                filteredList.remove(group);
                            } else if (group.activeMember) {
                                groups.countGroupsActive++;
                            }
                        }
                        // The array is swapped only when something was removed.
                        if (filteredList.size() < groups.results.length) {
                            groups.results = filteredList.toArray(new GroupSummary[0]);
                        }
                    }


                    // Reached only after a successful parse. An exception leaves the previous
                    // cache untouched and posts nothing.
                    instance = groups;
                    EventBus.getDefault().postSticky(groups);

                } catch (Exception e) {
                    Logger.i("Unexpected error retrieving groups. body [" + str + "] error :" + e.getMessage());
                }
            }
        });
    }


    public static void fetch(final Context context, boolean bForce) {

        RealtimeListeners oRTListeners = ((App) context.getApplicationContext()).getRealtimeListeners();
        if (!oRTListeners.isListenerReady("GroupsL")) {
            // no RealTime is active. Activate it !
            RealtimeListeners.RTCallback cb = new RealtimeListeners.RTCallback() {

                @Override
                public void realtimeSuccess(String listerName) {
                    // Success, retrieve data
                    getData(context, true);
                }

                @Override
                public void realtimeFailed(String listenerName, String errorMessage) {
                    // Cannot init real time for groups
                    // Activate polling mode
                    Logger.w("Cannot install the realtime");
                    getData(context, false);
                }
            };
            // Data is loaded only when this callback fires, so nothing is posted before then.
            // bForce has no effect on this path.
            oRTListeners.addListener("GroupsL", cb);
        } else {
            // RT active is already created
            if (bForce || instance == null) {
                // Retrieve data
                getData(context, true);
            } else {
                // Replays the cached groups without a request, so sticky subscribers refresh from
                // memory.
                EventBus.getDefault().postSticky(instance);
            }
        }
    }


    public static void destroyRealtime(Context context) {

        RealtimeListeners oRTListeners = ((App) context.getApplicationContext()).getRealtimeListeners();
        RealtimeListeners.RTCallback cb = new RealtimeListeners.RTCallback() {
            @Override
            public void realtimeSuccess(String listenerName) {
                // nothing to do
            }

            @Override
            public void realtimeFailed(String listenerName, String errorMessage) {
                Logger.d("Realtime Groups not correctly removed");
            }
        };
        // A removal failure is only logged, and the cached instance is not cleared here.
        oRTListeners.removeListener("GroupsL", cb);
    }

}
