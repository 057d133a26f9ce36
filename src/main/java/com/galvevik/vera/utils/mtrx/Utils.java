package com.galvevik.vera.utils.mtrx;

import java.text.DateFormat;
import java.util.Date;

/**
 * Time labels of chat messages and lists, in the device locale and time zone.
 */
public class Utils {

    /**
     * @param timestamp milliseconds since the epoch
     * @return the time of day, e.g. "14:05"
     */
    public static String formatTimeEvent(long timestamp) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(timestamp));
    }

    /**
     * @param timestamp milliseconds since the epoch
     * @return the date, e.g. "March 4, 2024"
     */
    public static String formatEventDate(long timestamp) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(timestamp));
    }
}
