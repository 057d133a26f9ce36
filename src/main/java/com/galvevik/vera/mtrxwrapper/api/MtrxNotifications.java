/*
 * Contract for updating the invite and message unread counters, handling incoming live events, and
 * resetting notification state.
 */
package com.galvevik.vera.mtrxwrapper.api;

import com.galvevik.vera.mtrxwrapper.MtrxLiveEvents;

public interface MtrxNotifications {
    void setUnreadInvitesCounter(final int number);

    void setUnreadMessagesCounter(final int number);

    void computeNewEvents(MtrxLiveEvents liveEvents);

    void reset();

}
