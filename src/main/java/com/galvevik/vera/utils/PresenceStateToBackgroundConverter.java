/*
 * Maps a presence status string to the drawable id of a coloured background. The available state
 * gives green. The holiday, away and sick states give red. The travelling, lunch, working,
 * customer-meeting and course-training states give yellow.
 */
package com.galvevik.vera.utils;

import com.galvevik.vera.R;

public class PresenceStateToBackgroundConverter {

    public static int getPresenceBackgroundResourceId(String statusStr) {
        // Stays 0 when the string is null or empty, or when it matches none of the
        // Strings.PRESENCE_* constants, so callers must treat 0 as "no background".
        int bgResourceId = 0;

        if (statusStr != null && !statusStr.isEmpty()) {
            // Matching is exact and case-sensitive, but surrounding whitespace is trimmed first,
            // so a padded status still gets its colour.
            switch (statusStr.trim()) {
                case Strings.PRESENCE_AVAILABLE:
                    bgResourceId = R.drawable.layout_background_presence_green;
                    break;
                case Strings.PRESENCE_HOLIDAYS:
                    bgResourceId = R.drawable.layout_background_presence_red;
                    break;
                case Strings.PRESENCE_AWAY:
                    bgResourceId = R.drawable.layout_background_presence_red;
                    break;
                case Strings.PRESENCE_SICK:
                    bgResourceId = R.drawable.layout_background_presence_red;
                    break;
                case Strings.PRESENCE_TRAVELLING:
                    bgResourceId = R.drawable.layout_background_presence_yellow;
                    break;
                case Strings.PRESENCE_LUNCH:
                    bgResourceId = R.drawable.layout_background_presence_yellow;
                    break;
                case Strings.PRESENCE_WORKING:
                    bgResourceId = R.drawable.layout_background_presence_yellow;
                    break;
                case Strings.PRESENCE_CUSTOMER_MEETING:
                    bgResourceId = R.drawable.layout_background_presence_yellow;
                    break;
                case Strings.PRESENCE_COURSE_TRAINING:
                    bgResourceId = R.drawable.layout_background_presence_yellow;
                    break;
            }
        }

        return bgResourceId;
    }
}
