/*
 * Maps a presence status string to the drawable id of its icon. Each of the nine
 * Strings.PRESENCE_* constants has its own image, matched exactly after trimming whitespace.
 */
package com.galvevik.vera.utils;

import com.galvevik.vera.R;

public class PresenceStateToIconConverter {

    public static int getPresenceIconResourceId(String statusStr) {
        // Returned unchanged as 0 for null, empty or unrecognised input, so callers must check for
        // 0 before using it as a resource id.
        int iconResourceId = 0;

        if (statusStr != null && !statusStr.isEmpty()) {
            switch (statusStr.trim()) {
                case Strings.PRESENCE_AVAILABLE:
                    iconResourceId = R.drawable.main_available;
                    break;
                case Strings.PRESENCE_HOLIDAYS:
                    iconResourceId = R.drawable.main_holiday;
                    break;
                case Strings.PRESENCE_AWAY:
                    iconResourceId = R.drawable.main_away;
                    break;
                case Strings.PRESENCE_SICK:
                    iconResourceId = R.drawable.main_sick;
                    break;
                case Strings.PRESENCE_TRAVELLING:
                    iconResourceId = R.drawable.main_travel;
                    break;
                case Strings.PRESENCE_LUNCH:
                    iconResourceId = R.drawable.main_lunch;
                    break;
                case Strings.PRESENCE_WORKING:
                    iconResourceId = R.drawable.main_working;
                    break;
                case Strings.PRESENCE_CUSTOMER_MEETING:
                    iconResourceId = R.drawable.main_meeting;
                    break;
                case Strings.PRESENCE_COURSE_TRAINING:
                    iconResourceId = R.drawable.main_training;
                    break;
            }
        }

        return iconResourceId;
    }
}
