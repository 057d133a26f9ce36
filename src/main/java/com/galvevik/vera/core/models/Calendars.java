/*
 * Synchronizes the device calendar into the user's server presence calendar. It checks the
 * calendar permission, finds the calendar id in the current UserProfile, and reads the device
 * events once from now to the end of the configured window, keyed by an external slot id. It then
 * reads the server timeline in pages of PAGE_LENGTH, gathering every slot in one list, and
 * compares it with the device events. Events with no slot are posted, and slots of this source
 * that have lost their event are deleted. A single callback counts these requests down, and the
 * last one to finish posts the SyncExternalCalendarStatusEvent.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.core.device.LocalCalendars;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.scheduledpresence.CalendarSlot;
import com.galvevik.vera.core.models.scheduledpresence.PresenceTimeLine;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copies the events of the device's primary calendars into the user's presence calendar on the
 * server, as calendar slots marked with their source, for the number of days set in
 * SettingsCalendar. A slot whose device event is gone is deleted; the others are left as they are.
 */
public class Calendars {

    /**
     * The source name of the slots this class creates; the slots of other sources are never
     * touched.
     */
    static final String SLOT_SOURCE_NAME = "AndroidCalendar";

    /**
     * The calendar id is appended after the trailing slash; a page shorter than PAGE_LENGTH marks
     * the last page, and ONE_DAY is in milliseconds.
     */
    private static final String URI_TIMELINE = ConstsRest.V2_BASE_SERVICE + "TimeLine/";
    private static final String URI_SLOT = ConstsRest.V2_BASE_CONFIG + "CalendarSlot";
    private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
    private static final int PAGE_LENGTH = 100;

    /**
     * These are non-zero so that an error value of 0 can stand for success.
     */
    public static final int ERROR_ACCESS_DENIED = 1;
    public static final int ERROR_NO_CALENDAR = 2;
    public static final int ERROR_SERVER = 3;

    /**
     * The outcome of one synchronization.
     */
    public static class SyncExternalCalendarStatusEvent {
        /**
         * In every publish call this is true exactly when error is 0.
         */
        public final boolean isSucessfull;
        /**
         * 0 on success, else ERROR_ACCESS_DENIED, ERROR_NO_CALENDAR or ERROR_SERVER.
         */
        public final int error;

        SyncExternalCalendarStatusEvent(boolean isSucessfull, int error) {
            this.isSucessfull = isSucessfull;
            this.error = error;
        }
    }

    /**
     * Runs one synchronization; the result is posted as a SyncExternalCalendarStatusEvent.
     */
    public static void syncExternalCalendar(final Context context) {
        // The permission is checked before LocalCalendars is read, and a refusal ends the sync
        // with no network call.
        if (!Permission.checkCalendarReadPermission(context)) {
            Logger.w("No permission to read the device calendar. No sync.");
            publish(false, ERROR_ACCESS_DENIED);
            return;
        }

        // The id is needed for both the timeline URL and the "calendar" path of each new slot.
        final String calendarId = getCalendarId();
        if (calendarId == null) {
            Logger.w("No user calendar. No sync.");
            publish(false, ERROR_NO_CALENDAR);
            return;
        }

        // The window runs from now: 7 days gives end = start + 604,800,000 ms. The device is read
        // once here, before any request, so the comparison uses a single snapshot.
        final long start = System.currentTimeMillis();
        final long end = start + SettingsCalendar.getSyncPeriodInDays(context) * ONE_DAY;
        final Map<String, LocalCalendars.LocalEvent> deviceEvents = readDeviceEvents(context, start, end);

        // Paging starts at offset 0 with an empty list that every page appends to.
        fetchTimeLine(context, calendarId, 0, new ArrayList<CalendarSlot>(), deviceEvents, start, end);
    }

    /**
     * Reads the timeline page by page, then applies the collected slots.
     */
    private static void fetchTimeLine(final Context context, final String calendarId, final int offset,
                                      final List<CalendarSlot> slots,
                                      final Map<String, LocalCalendars.LocalEvent> deviceEvents,
                                      final long start, final long end) {
        Map<String, String> queries = new HashMap<>();
        queries.put("offset", String.valueOf(offset));
        queries.put("length", String.valueOf(PAGE_LENGTH));
        RestClient.getInstance().executeGet(context, URI_TIMELINE + calendarId, queries, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                PresenceTimeLine timeLine = null;
                try {
                    timeLine = new Gson().fromJson(reader, PresenceTimeLine.class);
                } catch (Exception e) {
                    Logger.w("Unreadable timeline " + e.getMessage());
                }
                // An unreadable or flagged answer ends the sync with ERROR_SERVER before any slot
                // is created or deleted.
                if (timeLine == null || timeLine.isError) {
                    publish(false, ERROR_SERVER);
                    return;
                }
                if (timeLine.items != null) {
                    Collections.addAll(slots, timeLine.items);
                }
                // A full page may have more after it. With 250 slots, offsets 0, 100 and 200 are
                // read, and the 50-item page triggers apply. With exactly 100 slots, one extra
                // empty page is read.
                if (timeLine.items != null && timeLine.items.length >= PAGE_LENGTH) {
                    fetchTimeLine(context, calendarId, offset + PAGE_LENGTH, slots, deviceEvents, start, end);
                } else {
                    apply(context, calendarId, slots.toArray(new CalendarSlot[0]), deviceEvents, start, end);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot read the timeline " + e.getMessage());
                publish(false, ERROR_SERVER);
            }
        });
    }

    /**
     * @return the device events of the window, by their external slot id.
     */
    private static Map<String, LocalCalendars.LocalEvent> readDeviceEvents(Context context, long start, long end) {
        Map<String, LocalCalendars.LocalEvent> events = new HashMap<>();
        for (LocalCalendars.LocalCalendar calendar : LocalCalendars.getPrimariesCalendarEvents(context, start, end)) {
            for (LocalCalendars.LocalEvent event : calendar.events) {
                // Events without both dates are skipped. Two events with the same key keep only
                // the last one read.
                if (event.dateStart == null || event.dateEnd == null) {
                    continue;
                }
                events.put(externalSlotId(event), event);
            }
        }
        return events;
    }

    /**
     * An event occurrence is named by its sync id (or calendar) and its start, so each occurrence
     * of a recurring event gets its own slot.
     */
    private static String externalSlotId(LocalCalendars.LocalEvent event) {
        // An empty sync id falls back to the calendar id, so the key looks like "abc@" followed by
        // the start.
        String id = !TextUtils.isEmpty(event._syncId) ? event._syncId : event.calendarId;
        return id + "@" + event.dateStart;
    }

    private static void apply(Context context, String calendarId, CalendarSlot[] slots,
                              Map<String, LocalCalendars.LocalEvent> deviceEvents, long start, long end) {
        // The copy leaves deviceEvents intact, and each matched slot removes its event, so what
        // remains is the set to create.
        Map<String, LocalCalendars.LocalEvent> toCreate = new HashMap<>(deviceEvents);
        List<String> toDelete = new ArrayList<>();
        if (slots != null) {
            for (CalendarSlot slot : slots) {
                // Null slots and slots of other sources are never matched or deleted.
                if (slot == null || !SLOT_SOURCE_NAME.equals(slot.slotSourceName)) {
                    continue;
                }
                // remove runs for every own-source slot before the other tests. A slot with no
                // device event is deleted only if it starts inside the window (the device was read
                // for the window alone) and has a restUri.
                if (toCreate.remove(slot.externalSlotId) == null && isInWindow(slot, start, end) && slot.restUri != null) {
                    toDelete.add(slot.restUri);
                }
            }
        }

        final int total = toCreate.size() + toDelete.size();
        Logger.i("Calendar sync: " + toCreate.size() + " slot(s) to create, " + toDelete.size() + " to delete");
        // With nothing to send no callback would ever run, so success is posted here.
        if (total == 0) {
            publish(true, 0);
            return;
        }

        // All requests share one callback. With 3 creates and 2 deletes, pending starts at 5. If
        // any one fails, the fifth completion posts false with ERROR_SERVER.
        final AtomicInteger pending = new AtomicInteger(total);
        final AtomicBoolean failed = new AtomicBoolean(false);
        RestCallback callback = new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                done();
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Calendar slot not synchronized " + e.getMessage());
                failed.set(true);
                done();
            }

            private void done() {
                // decrementAndGet is atomic, so only the completion that reaches 0 posts the
                // result.
                if (pending.decrementAndGet() == 0) {
                    publish(!failed.get(), failed.get() ? ERROR_SERVER : 0);
                }
            }
        };

        String presenceState = SettingsCalendar.getPresenceState(context);
        // A native event, or an empty custom title, leaves the description as the device event's
        // title.
        String customTitle = SettingsCalendar.isNativeEvent(context) ? null : SettingsCalendar.getCustomEventTitle(context);
        for (Map.Entry<String, LocalCalendars.LocalEvent> entry : toCreate.entrySet()) {
            LocalCalendars.LocalEvent event = entry.getValue();
            String body;
            try {
                JSONObject obj = new JSONObject();
                obj.put("model", CalendarSlot.ABSOLUTE_TIMESLOT);
                obj.put("active", true);
                obj.put("calendar", "v2/mobile/Calendar/" + calendarId);
                obj.put("presenceState", presenceState);
                obj.put("description", TextUtils.isEmpty(customTitle) ? event.title : customTitle);
                obj.put("startDateTime", event.dateStart);
                obj.put("endDateTime", event.dateEnd);
                obj.put("slotSourceName", SLOT_SOURCE_NAME);
                // This key is what the next sync matches against the device events.
                obj.put("externalSlotId", entry.getKey());
                body = obj.toString();
            } catch (JSONException e) {
                // A body that cannot be built counts as a failed request, so the counter still
                // reaches zero.
                callback.onError(e);
                continue;
            }
            RestClient.getInstance().executePost(context, URI_SLOT, null, body, callback);
        }
        for (String restUri : toDelete) {
            // restUri is relative and is prefixed with BASE_PATH.
            RestClient.getInstance().executeDelete(context, ConstsRest.BASE_PATH + restUri, null, callback);
        }
    }

    private static boolean isInWindow(CalendarSlot slot, long start, long end) {
        try {
            // startDateTime is read as epoch milliseconds, with both bounds inclusive. An
            // unparsable start gives false, so that slot is kept.
            long slotStart = Long.parseLong(slot.startDateTime);
            return slotStart >= start && slotStart <= end;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The calendar id is the last path segment of the profile's calendar: "a/Calendar/42" gives
     * "42".
     */
    private static String getCalendarId() {
        UserProfile profile = UserProfile.getCurrent();
        // A null here makes syncExternalCalendar post ERROR_NO_CALENDAR.
        if (profile == null || profile.user == null || TextUtils.isEmpty(profile.user.calendar)) {
            return null;
        }
        String[] parts = profile.user.calendar.split("/");
        // A calendar made only of slashes splits to an empty array and gives null.
        return parts.length > 0 ? parts[parts.length - 1] : null;
    }

    private static void publish(boolean success, int error) {
        // The event goes to the default EventBus.
        EventBus.getDefault().post(new SyncExternalCalendarStatusEvent(success, error));
    }
}
