/*
 * Maps a presence-state key and one of four preset slots to an offset in milliseconds, a display
 * label and a visibility. Each known key has a four-entry table: positive values are durations in
 * seconds, 0 marks an unused slot, and the negative markers mean the next full hour, the second
 * full hour, or the next working day at 08:00. getOffset resolves markers against the current
 * clock, getLabel picks a string resource and a number for the same entry, and getVisibility hides
 * zero slots. Calling all three with the same key and index therefore describes one option.
 * Unknown keys and the available state give offset 0, an empty label and a visible slot.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import com.galvevik.vera.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PresenceStatePredefinedDuration {

    public static final String BUNDLE_STATE = "state";
    /**
     * Slot indices into the duration tables; for a known key, any index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int SLOT_1 = 0;
    public static final int SLOT_2 = 1;
    public static final int SLOT_3 = 2;
    public static final int SLOT_4 = 3;
    /**
     * Working: 30 minutes, 60 minutes, the next full hour, the second full hour.
     */
    private static final long[] DURATION_PRESENCE_WORKING = new long[] {1800, 3600, -1, -2};
    private static final long[] DURATION_PRESENCE_CUSTOMER_MEETING = new long[] {1800, 3600, -1, -2};
    /**
     * Lunch has only fixed durations: 30, 45, 60 and 120 minutes.
     */
    private static final long[] DURATION_PRESENCE_LUNCH = new long[] {1800, 45 * 60, 3600, 2 * 3600};
    /**
     * With an all-zero table, getVisibility hides every slot and getOffset returns 0 for each.
     */
    private static final long[] DURATION_PRESENCE_TRAVELLING = new long[] {0, 0, 0, 0};
    private static final long[] DURATION_PRESENCE_COURSE_TRAINING = new long[] {1800, 3600, -1, -2};

    /**
     * Away: 1, 2 and 4 hours, then the next working day at 08:00.
     */
    private static final long[] DURATION_PRESENCE_AWAY = new long[] {3600, 2 * 3600, 4 * 3600, -3};
    /**
     * Sick offers only the next-working-day option, in slot 0.
     */
    private static final long[] DURATION_PRESENCE_SICK = new long[] {-3, 0, 0, 0};
    private static final long[] DURATION_PRESENCE_HOLIDAYS = new long[] {0, 0, 0, 0};


    // Negative durations are markers resolved against the current time
    private static final long FULL_HOUR_1 = -1;
    private static final long FULL_HOUR_2 = -2;
    private static final long NEXT_DAY_AT = -3;
    /**
     * The hour used for NEXT_DAY_AT both in the offset and in the label text.
     */
    private static final int NEXT_DAY_HOUR = 8;

    /**
     * Returns the time from now in milliseconds for the chosen slot. Example: lunch slot 1 holds
     * 2700 s and returns 2,700,000; working slot 2 at 14:20 resolves to 15:00 today and returns
     * about 2,400,000. A null presence throws NullPointerException at trim.
     */
    public static long getOffset(String presence, int index) {

        long result = 0;
        // After trimming, keys must match exactly, including case.
        switch (presence.trim()) {
            case "$professionalActivity$atDesk$working":
                result = DURATION_PRESENCE_WORKING[index];
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                result = DURATION_PRESENCE_CUSTOMER_MEETING[index];
                break;
            case "$professionalActivity$notAtDesk$lunch":
                result = DURATION_PRESENCE_LUNCH[index];
                break;
            case "$professionalActivity$notAtDesk$travelling":
                result = DURATION_PRESENCE_TRAVELLING[index];
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                result = DURATION_PRESENCE_COURSE_TRAINING[index];
                break;
            case "$personalActivity$away":
                result = DURATION_PRESENCE_AWAY[index];
                break;
            case "$personalActivity$sick":
                result = DURATION_PRESENCE_SICK[index];
                break;
            case "$personalActivity$holidays":
                result = DURATION_PRESENCE_HOLIDAYS[index];
                break;
            case "$professionalActivity$atDesk$available":
                result = 0;
                break;
            default:
                result = 0;
                break;
        }

        long timeInMillis = 0;

        // Marker results are the difference between the resolved wall-clock time and now, so they
        // change with each call.
        if (result == FULL_HOUR_1) {
            timeInMillis = getHourMillis(getFullHour(FULL_HOUR_1));
            result = timeInMillis - System.currentTimeMillis();
        } else if (result == FULL_HOUR_2) {
            timeInMillis = getHourMillis(getFullHour(FULL_HOUR_2));
            result = timeInMillis - System.currentTimeMillis();
        } else if (result == NEXT_DAY_AT) {
            timeInMillis = getNextDayAt(NEXT_DAY_HOUR);
            result = timeInMillis - System.currentTimeMillis();
        } else {
            // Fixed durations are seconds, scaled to milliseconds; 0 stays 0.
            result *= 1000;
        }

        return result;
    }

    /**
     * Builds the label for a slot. Fixed durations become the minutes, hour or hours text wrapped
     * in the "for" text; for example, lunch slot 1 (2700 s) formats 45 into the minutes string.
     * Full-hour markers use the "until" text with the target hour and are not wrapped. The label
     * is empty for available and unknown keys.
     */
    public static String getLabel(Context context, String presence, int index) {

        String result = "";
        switch (presence.trim()) {
            case "$professionalActivity$atDesk$working":
                result = getPresenceStateText(context, DURATION_PRESENCE_WORKING[index]);
                if (isPresenceStateFor(DURATION_PRESENCE_WORKING[index])) {
                    result = getPresenceStateForText(context, result);
                }
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                result = getPresenceStateText(context, DURATION_PRESENCE_CUSTOMER_MEETING[index]);
                if (isPresenceStateFor(DURATION_PRESENCE_CUSTOMER_MEETING[index])) {
                    result = getPresenceStateForText(context, result);
                }
                break;
            case "$professionalActivity$notAtDesk$lunch":
                result = getPresenceStateText(context, DURATION_PRESENCE_LUNCH[index]);
                if (isPresenceStateFor(DURATION_PRESENCE_LUNCH[index])) {
                    result = getPresenceStateForText(context, result);
                }
                break;
            case "$professionalActivity$notAtDesk$travelling":
                // Travelling holds only zeros, so this formats a zero-minute text; getVisibility
                // hides such slots.
                result = getPresenceStateText(context, DURATION_PRESENCE_TRAVELLING[index]);
                if (isPresenceStateFor(DURATION_PRESENCE_TRAVELLING[index])) {
                    result = getPresenceStateForText(context, result);
                }
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                result = getPresenceStateText(context, DURATION_PRESENCE_COURSE_TRAINING[index]);
                if (isPresenceStateFor(DURATION_PRESENCE_COURSE_TRAINING[index])) {
                    result = getPresenceStateForText(context, result);
                }
                break;
            case "$personalActivity$away":
                // Only the away and sick tables contain NEXT_DAY_AT, so only these branches test
                // for it. The next-day text is not wrapped, because isPresenceStateFor returns
                // false for the marker.
                if (DURATION_PRESENCE_AWAY[index] == NEXT_DAY_AT) {
                    result = getPresenceStateNextDayText(context);
                } else {
                    result = getPresenceStateText(context, DURATION_PRESENCE_AWAY[index]);
                }
                if (isPresenceStateFor(DURATION_PRESENCE_AWAY[index])) {
                    result = getPresenceStateForText(context, result);
                }
                break;
            case "$personalActivity$sick":
                if (DURATION_PRESENCE_SICK[index] == NEXT_DAY_AT) {
                    result = getPresenceStateNextDayText(context);
                } else {
                    result = getPresenceStateText(context, DURATION_PRESENCE_SICK[index]);
                }
                if (isPresenceStateFor(DURATION_PRESENCE_SICK[index])) {
                    result = getPresenceStateForText(context, result);
                }
                break;
            case "$personalActivity$holidays":
                result = getPresenceStateText(context, DURATION_PRESENCE_HOLIDAYS[index]);
                if (isPresenceStateFor(DURATION_PRESENCE_HOLIDAYS[index])) {
                    result = getPresenceStateForText(context, result);
                }
                break;
            case "$professionalActivity$atDesk$available":
            default:
                result = "";
                break;
        }

        return result;
    }

    /**
     * Returns GONE for a zero slot of a known key and VISIBLE otherwise; available and unknown
     * keys are always VISIBLE. Example: sick slot 0 is VISIBLE and slots 1 to 3 are GONE.
     */
    public static int getVisibility(String presence, int index) {

        int result = View.GONE;
        switch (presence.trim()) {
            case "$professionalActivity$atDesk$working":
                if (DURATION_PRESENCE_WORKING[index] != 0) {
                    result = View.VISIBLE;
                }
                break;
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                if (DURATION_PRESENCE_CUSTOMER_MEETING[index] != 0) {
                    result = View.VISIBLE;
                }
                break;
            case "$professionalActivity$notAtDesk$lunch":
                if (DURATION_PRESENCE_LUNCH[index] != 0) {
                    result = View.VISIBLE;
                }
                break;
            case "$professionalActivity$notAtDesk$travelling":
                if (DURATION_PRESENCE_TRAVELLING[index] != 0) {
                    result = View.VISIBLE;
                }
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                if (DURATION_PRESENCE_COURSE_TRAINING[index] != 0) {
                    result = View.VISIBLE;
                }
                break;
            case "$personalActivity$away":
                if (DURATION_PRESENCE_AWAY[index] != 0) {
                    result = View.VISIBLE;
                }
                break;
            case "$personalActivity$sick":
                if (DURATION_PRESENCE_SICK[index] != 0) {
                    result = View.VISIBLE;
                }
                break;
            case "$personalActivity$holidays":
                if (DURATION_PRESENCE_HOLIDAYS[index] != 0) {
                    result = View.VISIBLE;
                }
                break;
            case "$professionalActivity$atDesk$available":
            default:
                result = View.VISIBLE;
                break;
        }

        return result;
    }

    private static String getPresenceStateText(Context context, long duration) {
        // The resource chosen by getDurationResources receives the number from
        // getFormattedDuration as its only format argument.
        return String.format(context.getResources().getString(getDurationResources(duration)), getFormattedDuration(duration));
    }

    private static String getPresenceStateForText(Context context, String duration) {
        return String.format(context.getResources().getString(R.string.text_presenceState_for), duration);
    }

    private static String getPresenceStateNextDayText(Context context) {
        // The format arguments are the weekday name of the next working day and the hour written
        // as "8:00".
        return String.format(context.getResources().getString(R.string.text_presenceState_ends), getNextDay(), String.valueOf(NEXT_DAY_HOUR) + ":00");
    }

    /**
     * Number shown in the label: the target hour of day for markers; whole minutes below one hour;
     * 1 for exactly one hour; whole hours by integer division above it, so 5400 s gives 1. The
     * marker checks must come first, because the markers are negative and would otherwise match
     * the minutes branch.
     */
    private static long getFormattedDuration(long duration) {

        long result = 0;
        if (duration == FULL_HOUR_1) {
            result = getFullHour(FULL_HOUR_1);
        } else if (duration == FULL_HOUR_2) {
            result = getFullHour(FULL_HOUR_2);
        } else if (duration < 60 * 60) {
            result = duration / 60;
        } else if (duration == 60 * 60) {
            result = 1;
        } else {
            result = duration / (60 * 60);
        }

        return result;
    }

    /**
     * Target hour for the full-hour markers. FULL_HOUR_1 adds 1 to the current hour up to minute
     * 30 and 2 from minute 31; any other argument adds one hour more. Example at 14:40:
     * FULL_HOUR_1 gives 16 and FULL_HOUR_2 gives 17. Late in the evening the sum can pass 23.
     */
    private static long getFullHour(float addHour) {
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(currentTime));

        long hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        int offset = minute < 31 ? 2 : 3;
        if ((long) addHour == FULL_HOUR_1) {
            offset = minute < 31 ? 1 : 2;
        }

        return hour + offset;
    }

    /**
     * Epoch milliseconds for today's date at the given hour, with minutes and seconds set to zero;
     * Calendar is lenient by default, so hour 24 or 25 rolls into the next day.
     */
    private static long getHourMillis(float hour) {
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(currentTime));
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(y, m, d, (int) hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Weekday name, in the default locale, of the day getWeekEndOffset points to.
     */
    private static String getNextDay() {
        long currentTime = System.currentTimeMillis();
        // The product is computed in int; at most 3 days it is 259,200,000 ms, which fits.
        currentTime += 24 * 60 * 60 * 1000 * PresenceStatePredefinedDuration.getWeekEndOffset();

        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE");
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());

        return format.format(currentTime);
    }

    /**
     * Epoch milliseconds of the next working day at the given hour; on Friday, for example, it
     * moves 3 days ahead and returns Monday at 08:00.
     */
    private static long getNextDayAt(int hour) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = System.currentTimeMillis();
        currentTime += 24 * 60 * 60 * 1000 * PresenceStatePredefinedDuration.getWeekEndOffset();
        calendar.setTime(new Date(currentTime));

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(y, m, d, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    // Days until the next working day, skipping the weekend
    private static int getWeekEndOffset() {
        Calendar c = Calendar.getInstance();
        int d = c.get(Calendar.DAY_OF_WEEK);
        // Friday gives 3 (Monday), Saturday gives 2, and Sunday or any weekday gives 1.
        return d == Calendar.FRIDAY ? 3 : (d == Calendar.SATURDAY ? 2 : 1);
    }

    /**
     * Chooses the label resource; the marker checks precede the minute test for the same reason as
     * in getFormattedDuration.
     */
    private static int getDurationResources(long duration) {
        int result = 0;

        if ((duration == FULL_HOUR_1) || (duration == FULL_HOUR_2)) {
            result = R.string.text_presenceState_until;
        } else if (duration == NEXT_DAY_AT) {
            result = R.string.text_presenceState_ends;
        } else if (duration < 60 * 60) {
            result = R.string.text_presenceState_minutes;
        } else if (duration == 60 * 60) {
            result = R.string.text_presenceState_hour;
        } else {
            result = R.string.text_presenceState_hours;
        }

        return result;
    }

    /**
     * True for fixed durations, which getLabel wraps in the "for" text; false for the three
     * markers, whose texts already name a time.
     */
    private static boolean isPresenceStateFor(long duration) {
        return (duration != FULL_HOUR_1 && duration != FULL_HOUR_2 && duration != NEXT_DAY_AT);
    }
}
