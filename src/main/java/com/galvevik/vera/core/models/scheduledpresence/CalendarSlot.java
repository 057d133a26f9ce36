/*
 * Serializable data holder for one calendar slot; every field is a public string that starts null
 * and is read and written directly by callers.
 */
package com.galvevik.vera.core.models.scheduledpresence;

import java.io.Serializable;

public class CalendarSlot implements Serializable {

    public String alias = null;
    public String customPresenceState = null;
    public String description = null;
    public String presenceState = null;
    public String restUri = null;
    public String endDateTime = null;
    public String startDateTime = null;

    public String linkID = null;
    public String slotSourceName =null;
    public String externalSlotId =null;

    /**
     * Sent as the model of newly created slots.
     */
    public static final String ABSOLUTE_TIMESLOT = "AbsoluteTimeSlot";
    public  static final String WEEK_SLOT = "WeekSlot";
}
