/*
 * Reads the device's calendars and events through the CalendarContract content provider. It keeps
 * only primary calendars and expands repeating events into separate occurrences inside a time
 * window. getPrimariesCalendarEvents is the entry point: it lists the calendars, then for each
 * primary one it queries plain events with getDeviceCalendarEvents. It then appends the
 * occurrences produced by getDeviceCalendarRulesEvents, which feeds each repeating row to
 * rruleParser. rruleParser relies on getCalendarPattern, convertDurationToMilliseconds and
 * getLocalEvent. Times are epoch milliseconds, and values are kept as the strings the cursor
 * returns.
 */
package com.galvevik.vera.core.device;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.galvevik.vera.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalCalendars {

    /**
     * Holds one calendars row with every column as a string. events is filled only for calendars
     * returned by getPrimariesCalendarEvents.
     */
    public static class LocalCalendar {
        public String id = null;
        public String accountName = null;
        public String calendarDisplayName = null;
        public String ownerAccount = null;
        /**
         * This is the raw column text; primaries are detected by comparing it with "1".
         */
        public String isPrimary = null;
        public String syncEvents = null;
        /**
         * Starts as an empty list, so events is never null, even for calendars whose events were
         * never loaded.
         */
        public List<LocalEvent> events = new ArrayList<>(0);

        public String toString() {
            return "\n[id:"+id+", accountName:"+accountName+", calendarDisplayName:"+calendarDisplayName+
                    ", ownerAccount:"+ownerAccount+", isPrimary:"+isPrimary+", syncEvents:"+syncEvents+"]";
        }
    }

    /**
     * Holds either a stored event or one computed occurrence of a repeating event. dateStart and
     * dateEnd are epoch milliseconds written as strings.
     */
    public static class LocalEvent {
        public String calendarId = null;
        public String dateStart = null;
        public String dateEnd = null;
        public String title = null;
        public String _syncId = null;
        public String allday = null;
        public String rdate = null;
        public String rrule = null;
        public String exdate = null;
        public String exrule = null;
        public String duration = null;
        public String toString() {
            return "\n[calendarId:"+calendarId+", dateStart:"+dateStart+", dateEnd:"+dateEnd+", title:"+title+
                    ", _syncId:"+_syncId+", allday:"+allday+", rdate:"+rdate+
                    ", rrule:"+rrule+", exdate:"+exdate+", exrule:"+exrule+", duration:"+duration+"]";
        }
    }

    /**
     * Lists every calendar on the device, sorted by display name. The getString indexes below
     * follow the order of the projection.
     */
    private static ArrayList<LocalCalendar> getDeviceCalendarsList(Context context) {
        String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Calendars._ID,								// 0
                CalendarContract.Calendars.ACCOUNT_NAME,					// 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,			// 2
                CalendarContract.Calendars.OWNER_ACCOUNT,					// 3
                CalendarContract.Calendars.IS_PRIMARY,						// 4
                CalendarContract.Calendars.SYNC_EVENTS,						// 5
        };

        ArrayList<LocalCalendar> localCalendars = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor calendarCursor = contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                EVENT_PROJECTION,
                null,
                null,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);

        // A null cursor yields an empty list. The cursor is closed after all rows have been
        // copied.
        if(calendarCursor != null) {
            while(calendarCursor.moveToNext()) {
                final LocalCalendar localCalendar = new LocalCalendar();
                localCalendar.id = calendarCursor.getString(0);
                localCalendar.accountName = calendarCursor.getString(1);
                localCalendar.calendarDisplayName = calendarCursor.getString(2);
                localCalendar.ownerAccount = calendarCursor.getString(3);
                localCalendar.isPrimary = calendarCursor.getString(4);
                localCalendar.syncEvents = calendarCursor.getString(5);
                localCalendars.add(localCalendar);
            }
            calendarCursor.close();
        }
        return localCalendars;
    }

    /**
     * Returns the calendar's stored events, followed by the occurrences expanded from its
     * repeating events.
     */
    private static ArrayList<LocalEvent> getDeviceCalendarEvents(Context context,String id,long startTime, long endTime) {
        Logger.d("Search calendar event from "+ startTime +" "+ endTime);

        String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.TITLE,
                CalendarContract.Events._SYNC_ID,
                CalendarContract.Events.ALL_DAY
        };

        String selection;
        String[] selectionArgs;

        // The window is applied only when both bounds are positive. For example, startTime 0
        // returns every event of the calendar regardless of time.
        if (startTime > 0 && endTime > 0) {
            // An event must lie entirely inside the window: DTSTART at or after the start and
            // DTEND at or before the end. Deleted rows and rows with an empty sync id are
            // excluded. The values are bound as arguments rather than concatenated.
            selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?) AND (" + CalendarContract.Events.DTSTART + " >= ?) AND (" +
                    CalendarContract.Events.DTEND + " <= ?)" +
                    " AND (" + CalendarContract.Events.DELETED + " != 1)" +
                    " AND (" + CalendarContract.Events._SYNC_ID + " != '')" +
                    ")";
            selectionArgs = new String[]{id, Long.toString(startTime), Long.toString(endTime)};

        } else {
            selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?)" +
                    " AND (" + CalendarContract.Events.DELETED + " != 1)" +
                    " AND (" + CalendarContract.Events._SYNC_ID + " != '')" +
                    ")";
            selectionArgs = new String[]{id};
        }

        ArrayList<LocalEvent> localEvents = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor calendarCursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                selection, selectionArgs, CalendarContract.Events.DTSTART);
        if(calendarCursor != null) {
            Logger.d("find events cursor != null");
            while(calendarCursor.moveToNext()) {
                Logger.d("find events");
                LocalEvent localEvent = new LocalEvent();
                localEvent.calendarId = calendarCursor.getString(0);
                localEvent.dateStart = calendarCursor.getString(1);
                localEvent.dateEnd = calendarCursor.getString(2);
                localEvent.title = calendarCursor.getString(3);
                localEvent._syncId = calendarCursor.getString(4);
                localEvent.allday = calendarCursor.getString(5);
                Logger.d("add calendar event " + localEvent);
                localEvents.add(localEvent);
            }
            calendarCursor.close();
        }
        // The repeating-event occurrences are appended after the plain events, so the combined
        // list is not sorted by start time as a whole.
        ArrayList<LocalEvent> addRrule = getDeviceCalendarRulesEvents(context, id, startTime, endTime);
        if (addRrule.size() > 0)
            localEvents.addAll(addRrule);
        return localEvents;
    }

    /**
     * Only calendars whose IS_PRIMARY text equals "1" are returned, each with its events loaded
     * for the given window.
     */
    public static ArrayList<LocalCalendar> getPrimariesCalendarEvents(Context context, long timeStart, long timeEnd) {
        ArrayList<LocalCalendar> deviceCalendars = getDeviceCalendarsList(context);
        ArrayList<LocalCalendar> primariesCalendars = new ArrayList<>(0);
        for(LocalCalendar calendar : deviceCalendars) {
            if("1".equals(calendar.isPrimary)) {
                calendar.events = getDeviceCalendarEvents(context, calendar.id, timeStart, timeEnd);
                primariesCalendars.add(calendar);
            }
        }
        return primariesCalendars;
    }

    /**
     * The query selects every repeating row of the calendar without any time filter; the window is
     * applied later, in rruleParser.
     */
    private static ArrayList<LocalEvent> getDeviceCalendarRulesEvents(Context context, String id, long startTime, long endTime) {

        Logger.d("Search calendar occurrence rules event from "+ startTime +" "+ endTime);
        String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Events.CALENDAR_ID,							// 0
                CalendarContract.Events.DTSTART,                            // 1
                CalendarContract.Events.DTEND,
                CalendarContract.Events.TITLE,                              // 3
                CalendarContract.Events._SYNC_ID,
                CalendarContract.Events.ALL_DAY,                            // 5
                CalendarContract.Events.RDATE,
                CalendarContract.Events.RRULE,                             // 7
                CalendarContract.Events.EXDATE,
                CalendarContract.Events.EXRULE,                            // 9
                CalendarContract.Events.DURATION,                          // 10
        };

        String selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?)" +
                " AND (" + CalendarContract.Events.RRULE + " != '')" +
                " AND (" + CalendarContract.Events.DELETED + " != 1)" +
                " AND (" + CalendarContract.Events._SYNC_ID + " != '')" +
                ")";
        String[] selectionArgs = new String[] {id};
        ArrayList<LocalEvent> localEvents = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor calendarCursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                selection, selectionArgs, CalendarContract.Events.DTSTART);
        if(calendarCursor != null) {
            Logger.d("find occurrence rules events cursor != null");
            while(calendarCursor.moveToNext()) {
                // Index 7 is RRULE and index 10 is DURATION. A row is expanded only when both are
                // non-empty, because the parser needs the rule and the length of each occurrence.
                if (!TextUtils.isEmpty(calendarCursor.getString(7)) && !TextUtils.isEmpty(calendarCursor.getString(10))) {
                    ArrayList<LocalEvent> tmp = rruleParser(calendarCursor, startTime, endTime);
                    if (tmp.size() > 0)
                        localEvents.addAll(tmp);
                }
            }
            calendarCursor.close();
        }
        return localEvents;
    }

    /**
     * Expands one repeating row into occurrences that fall within start and end. It returns an
     * empty list when the series begins after end.
     */
    private static ArrayList<LocalEvent> rruleParser(Cursor cursor, long start, long end) {

        ArrayList<LocalEvent> eventList = new ArrayList<>();
        // DTSTART is the first occurrence of the series. A series that starts after the window
        // ends yields nothing.
        long startTime = Long.parseLong(cursor.getString(1));

        if (startTime > end)
            return eventList;

        String rrule = cursor.getString(7);
        Logger.d("RRULE: "+rrule);
        final long eventDuration = convertDurationToMilliseconds(cursor.getString(10));

        HashMap<String,String>  rruleMap = new HashMap<>();
        int i = 0;

        // The rule is a list of KEY=VALUE pairs separated by ';'
        String [] p = rrule.split("[=;]");
        while (i < p.length) {
            rruleMap.put(p[i++], p[i++]);
        }

        String byday = "";
        String freq = "";
        String count = "";
        String interval = "";
        long until = 0;

        // Only UNTIL, COUNT, BYDAY, FREQ and INTERVAL are used; any other key is ignored.
        for (Map.Entry<String,String> entry : rruleMap.entrySet()) {
            switch (entry.getKey()) {
                case "UNTIL":
                    if (!TextUtils.isEmpty(entry.getValue())) {
                        try {
                            // parse reads the leading yyyyMMdd digits in the default time zone and
                            // ignores any trailing text. One day is added so that occurrences
                            // ending on the UNTIL day still count. A parse failure leaves until at
                            // 0, which means no limit.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                            Date endRecur = sdf.parse(entry.getValue());
                            until = endRecur.getTime() + 24*60*60*1000;
                        } catch (ParseException e) {
                            Logger.w("Error " + e.getMessage());
                        }
                    }
                    break;
                case "COUNT":
                    count = entry.getValue();
                    break;
                case "BYDAY":
                    byday = entry.getValue();
                    break;
                case "FREQ":
                    freq = entry.getValue();
                    break;
                case "INTERVAL":
                    interval = entry.getValue();
                    break;
                default:
                    break;
            }
        }

        // number is the position of the occurrence in the series, from 1; INTERVAL defaults to 1.
        // Non-numeric text throws NumberFormatException.
        int number = 1;
        int step = 1;
        if (!TextUtils.isEmpty(interval)) step = Integer.parseInt(interval);

        // The window length in whole days, with a minimum of 1. A 7-day window gives 7, and a
        // 12-hour window gives 0, which becomes 1. The main loop then runs ceil(offset / step)
        // times at most.
        int offset = (int)((end - start) / (24*60*60*1000));
        if (offset == 0)
            offset = 1;

        // This is the Calendar field that each step advances, chosen from FREQ.
        int calendarPattern = getCalendarPattern(freq);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);

        // Moves the series forward from DTSTART until it is no longer before the window start,
        // counting each skipped occurrence in number. For example, a DAILY rule whose DTSTART is
        // three days before start ends with number 4.
        while (calendar.getTime().before(new Date(start))) {
            number ++;
            calendar.add(calendarPattern, step);
        }

        for (i = 0; i < offset; i += step) {
            long s = calendar.getTimeInMillis();
            long e = s + eventDuration;

            // The calendar is advanced before the checks below, so the next pass starts from the
            // next occurrence even when this one is emitted.
            calendar.add(calendarPattern, step);

            // With COUNT=5, occurrences numbered 1 to 5 pass, and reaching number 6 ends the loop.
            if (!TextUtils.isEmpty(count) && Integer.parseInt(count) < number) {
                Logger.d("Discarded count limit! " + cursor.getString(3));
                break;
            }
            number ++;

            // This stops the whole expansion rather than skipping one occurrence, since each later
            // occurrence only starts later.
            if (s > end || s < start) {
                Logger.d("Discarded out of range: " + cursor.getString(3) + ", s:" + s);
                break;
            }

            // UNTIL is compared with the occurrence's end time, not its start.
            if (until != 0 && e >  until) {
                Logger.d("Discarded out of until date: " + cursor.getString(3) + " until:" + until);
                break;
            }

            // For each BYDAY code, the seven days starting at s are scanned. A day is emitted when
            // its English weekday abbreviation, cut to two uppercase letters, equals the code and
            // the day starts before end.
            if(!TextUtils.isEmpty(byday)) {
                String[] days = byday.split(",");
                for(String day : days) {
                    // Locale.ENGLISH keeps abbreviations such as "MO" matching the rule codes
                    // whatever the device locale is.
                    SimpleDateFormat sf = new SimpleDateFormat("E", Locale.ENGLISH);
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(s);

                    for (int j = 0; j < 7; ++j) {
                        long s1 = c.getTimeInMillis();
                        long e1 = s1 + eventDuration;

                        c.add(Calendar.DAY_OF_YEAR, 1);
                        String d = sf.format(s1).toUpperCase().substring(0, 2);
                        if (d.equals(day) && s1 < end) {
                            // This break ends only the seven-day scan for the current code; the
                            // other codes and later steps still run.
                            if ((until != 0 && e1 > until))
                                break;

                            eventList.add(getLocalEvent(cursor, s1, e1));
                        }
                    }
                }
            } else {
                // Without BYDAY, the stepped occurrence itself is emitted.
                eventList.add(getLocalEvent(cursor, s, e));
            }
        }
        return eventList;
    }

    /**
     * Maps DAILY, WEEKLY and MONTHLY to their Calendar fields. Any other value, including an empty
     * FREQ, steps by YEAR.
     */
    private static int getCalendarPattern(String freq) {
        if("DAILY".equals(freq)) {
            return Calendar.DAY_OF_YEAR;
        } else if("WEEKLY".equals(freq)) {
            return Calendar.WEEK_OF_YEAR;
        } else if("MONTHLY".equals(freq)) {
            return Calendar.MONTH;
        }
        return Calendar.YEAR;
    }

    /**
     * Copies the identifying columns from the current cursor row and stores the computed
     * occurrence times as millisecond strings.
     */
    private static LocalEvent getLocalEvent(Cursor calendarCursor, long s, long e) {
        LocalEvent localEvent = new LocalEvent();
        localEvent.calendarId = calendarCursor.getString(0);
        localEvent.dateStart = String.valueOf(s);
        localEvent.dateEnd = String.valueOf(e);
        localEvent.title = calendarCursor.getString(3);
        localEvent._syncId = calendarCursor.getString(4);
        localEvent.allday = calendarCursor.getString(5);
        return localEvent;
    }

    /**
     * Parses the DURATION column's period text into milliseconds. Every early return gives 0,
     * because result is never changed.
     */
    private static long convertDurationToMilliseconds(String duration) {

        long result = 0;
        int digit = 0;
        int n;

        int len = duration.length();
        int pos = 0;
        int sign = +1;

          // Optional sign
          if (duration.charAt(pos) == '-') {
              sign = -1;
              pos++;
          } else if (duration.charAt(pos) == '+') {
              pos++;
          }

          if (len < pos) {
              return result;
          }

          // 'P' for period
          if (duration.charAt(pos) != 'P') {
              Logger.d("Error expected P at index="+pos);
              return result;
          }
          pos++;

          // Just an optional 'T'
          if (duration.charAt(pos) == 'T') {
              pos++;
          }

          int w = 0; // number of weeks
          int d = 0; // number of days
          int h = 0; // number of hours
          int m = 0; // number of minutes
          int s = 0; // number of seconds

          // Digits accumulate until a unit letter stores them and resets the count. 'M' is always
          // read as minutes, and 'T' is accepted anywhere. For example, "P1W2DT3H" gives w=1, d=2
          // and h=3.
          while (pos < len) {
              int c = duration.charAt(pos);
              if ('0' <= c && c <= '9') {
                  digit = 10 * digit + (c - '0');
                  pos++;
              } else if (c == 'W') {
                  w = digit;
                  digit = 0;
                  pos++;
              } else if (c == 'H') {
                  h = digit;
                  digit = 0;
                  pos++;
              } else if (c == 'M') {
                  m = digit;
                  digit = 0;
                  pos++;
              } else if (c == 'S') {
                  s = digit;
                  digit = 0;
                  pos++;
              } else if (c == 'D') {
                  d = digit;
                  digit = 0;
                  pos++;
              } else if (c == 'T') {
                  // no-op; just allow this character at any position
                  pos++;
              } else {
                  Logger.d("Error unexpected char " + (char)c + " at index: "+pos);
                  return result;
              }
          }

          // Continuing the example: 604800 + 172800 + 10800 = 788400 seconds. This sum is computed
          // as an int before the conversion below.
          n = w * 604800 + d * 86400 + h * 3600 + m * 60 + s;

          // Multiplying by 1000L widens the result to long, so 788400 seconds becomes 788400000
          // ms, negated when the sign was '-'.
          return n * 1000L * sign;
    }
}
