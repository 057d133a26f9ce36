package com.galvevik.vera.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.galvevik.vera.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates and durations as the screens show them. Timestamps are milliseconds since the epoch, as
 * text (the server's form); an unreadable one gives "". Not to be confused with java.util.Date.
 */
public class Date {

    /**
     * "1:05" or "1:02:05" for a call that has lasted that many milliseconds.
     */
    public static String getCallDuration(long milliseconds) {
        return DateUtils.formatElapsedTime(Math.max(0, milliseconds) / 1000);
    }

    /**
     * "00:42", "01:05" or "1:02:05".
     */
    public static String getDurationOnlyNumbers(long seconds) {
        return DateUtils.formatElapsedTime(Math.max(0, seconds));
    }

    /**
     * "1 hour 2 min 5 s", "2 min 5 s" or "5 s".
     */
    public static String getDuration(Context context, int seconds) {
        int s = Math.max(0, seconds);
        int hours = s / 3600;
        int minutes = (s % 3600) / 60;
        int secs = s % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(' ').append(context.getString(hours > 1 ? R.string.hour_plural : R.string.hour));
        }
        if (minutes > 0) {
            if (text.length() > 0) text.append(' ');
            text.append(minutes).append(' ').append(context.getString(R.string.minutes));
        }
        if (secs > 0 || text.length() == 0) {
            if (text.length() > 0) text.append(' ');
            text.append(secs).append(" s");
        }
        return text.toString();
    }

    public static boolean isToday(String timestamp) {
        Long ms = parse(timestamp);
        return ms != null && DateUtils.isToday(ms);
    }

    /**
     * The time of day in the user's format, "14:05" or "2:05 PM".
     */
    public static String getTimeDefault(Context context, String timestamp) {
        Long ms = parse(timestamp);
        if (ms == null) {
            return "";
        }
        return DateFormat.getTimeFormat(context).format(new java.util.Date(ms));
    }

    /**
     * The time alone for today, else the short day and the time: "Mon 3 Jun 14:05".
     */
    public static String getDateTimeWithDayShortTime(Context context, String timestamp) {
        Long ms = parse(timestamp);
        if (ms == null) {
            return "";
        }
        if (DateUtils.isToday(ms)) {
            return getTimeDefault(context, timestamp);
        }
        return format(ms, "EEEdMMM") + " " + getTimeDefault(context, timestamp);
    }

    /**
     * The full day and the time: "Monday 3 June 2024 14:05".
     */
    public static String getDateTimeWithDay(Context context, String timestamp) {
        Long ms = parse(timestamp);
        if (ms == null) {
            return "";
        }
        return format(ms, "EEEEdMMMMyyyy") + " " + getTimeDefault(context, timestamp);
    }

    private static String format(long ms, String skeleton) {
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new java.util.Date(ms));
    }

    private static Long parse(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            return Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
