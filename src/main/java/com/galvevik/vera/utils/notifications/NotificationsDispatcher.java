package com.galvevik.vera.utils.notifications;

import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Turns the history counters the server pushes (Log) into the finer events the screens wait for:
 * when the missed or ongoing group calls change, EventGroupCallsHistoryChanged is posted.
 */
public class NotificationsDispatcher {

    private static NotificationsDispatcher instance = null;

    private int missedGroupsCalls = -1;
    private int ongoingGroupsCalls = -1;

    /**
     * Posted when the group calls history has changed.
     */
    public static class EventGroupCallsHistoryChanged {
    }

    /**
     * Starts the dispatcher; later calls do nothing.
     */
    public static synchronized void initialize() {
        if (instance == null) {
            instance = new NotificationsDispatcher();
            EventBus.getDefault().register(instance);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(Log log) {
        boolean changed = log.missedGroupsCallsCount != missedGroupsCalls || log.ongoingGroupsCallsCount != ongoingGroupsCalls;
        boolean first = missedGroupsCalls < 0;
        missedGroupsCalls = log.missedGroupsCallsCount;
        ongoingGroupsCalls = log.ongoingGroupsCallsCount;
        if (changed && !first) {
            Logger.d("Group calls history changed");
            EventBus.getDefault().post(new EventGroupCallsHistoryChanged());
        }
    }
}
