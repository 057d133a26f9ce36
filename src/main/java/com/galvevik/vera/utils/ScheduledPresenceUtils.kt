/*
 * Maps presence states to pressed-state drawables, millisecond offsets and localized "for
 * <duration>" labels for scheduled presence. Each non-free state owns a four-entry table of
 * durations in seconds, and SLOT_1 to SLOT_4 index into it. getFixedDurationOffset and getLabel
 * share these tables, so the offset and the label shown for one slot describe the same length.
 * Labels come from getPresenceStateText, which picks a unit resource and a number, then
 * getPresenceStateForText, which wraps the result.
 */
package com.galvevik.vera.utils

import android.content.Context

import com.galvevik.vera.R

class ScheduledPresenceUtils {

    companion object {

        /**
         * Null, empty or unrecognized states return 0 rather than a drawable id. Unlike the other
         * lookups, the state is matched as given, without trimming.
         */
        fun getActivePresenceResourceId(presenceState: String?): Int {
            if (presenceState == null || presenceState.isEmpty()) {
                return 0
            }
            val presenceStateInt: Int = when (presenceState) {
                FREE -> R.drawable.presence_available_pressed
                HOLIDAYS -> R.drawable.presence_holidays_pressed
                AWAY -> R.drawable.presence_away_pressed
                SICK -> R.drawable.presence_sick_pressed
                WORKING -> R.drawable.presence_working_pressed
                LUNCH -> R.drawable.presence_lunch_pressed
                CUSTOMER_MEETING -> R.drawable.presence_meeting_pressed
                TRAVLLING -> R.drawable.presence_travel_pressed
                COURSE_TRAINING -> R.drawable.presence_training_pressed
                else -> return 0
            }
            return presenceStateInt
        }

        /**
         * Indices 0 to 3 into every duration table; any other slot throws
         * ArrayIndexOutOfBoundsException for every state except FREE, which reads no table.
         */
        const val SLOT_1 = 0
        const val SLOT_2 = 1
        const val SLOT_3 = 2
        const val SLOT_4 = 3


        // Durations in seconds
        private val DURATION_SCHEDULED_PRESENCE_WORKING = longArrayOf(30L * 60, 45L * 60, 1L * 60 * 60, 2L * 60 * 60)
        private val DURATION_SCHEDULED_PRESENCE_CUSTOMER_MEETING = longArrayOf(30L * 60, 45L * 60, 1L * 60 * 60, 2L * 60 * 60)
        private val DURATION_SCHEDULED_PRESENCE_LUNCH = longArrayOf(30L * 60, 45L * 60, 1L * 60 * 60, 2L * 60 * 60)
        /**
         * Day-based tables run from 86,400 to 345,600 seconds, which the formatters render as 1
         * day or 2 to 4 days.
         */
        private val DURATION_SCHEDULED_PRESENCE_TRAVELLING = longArrayOf(1L * 24 * 60 * 60, 2L * 24 * 60 * 60, 3L * 24 * 60 * 60, 4L * 24 * 60 * 60)
        private val DURATION_SCHEDULED_PRESENCE_COURSE_TRAINING = longArrayOf(30L * 60, 45L * 60, 1L * 60 * 60, 2L * 60 * 60)
        private val DURATION_SCHEDULED_PRESENCE_AWAY = longArrayOf(1L * 24 * 60 * 60, 2L * 24 * 60 * 60, 3L * 24 * 60 * 60, 4L * 24 * 60 * 60)
        private val DURATION_SCHEDULED_PRESENCE_SICK = longArrayOf(1L * 24 * 60 * 60, 2L * 24 * 60 * 60, 3L * 24 * 60 * 60, 4L * 24 * 60 * 60)
        private val DURATION_SCHEDULED_PRESENCE_HOLIDAYS = longArrayOf(1L * 24 * 60 * 60, 2L * 24 * 60 * 60, 3L * 24 * 60 * 60, 4L * 24 * 60 * 60)

        /**
         * Characters up to a space, meaning whitespace and control characters, are trimmed before
         * matching. The seconds are multiplied by 1000 to give milliseconds, so LUNCH at slot 1
         * gives 2700 s and then 2,700,000 ms. FREE gives 0, and an unknown state returns 0
         * directly without the multiplication.
         */
        fun getFixedDurationOffset(state: String, slot: Int): Long {
            return 1000 * when (state.trim { it <= ' ' }) {
                FREE -> 0L
                HOLIDAYS -> DURATION_SCHEDULED_PRESENCE_HOLIDAYS[slot]
                AWAY -> DURATION_SCHEDULED_PRESENCE_AWAY[slot]
                SICK -> DURATION_SCHEDULED_PRESENCE_SICK[slot]
                WORKING -> DURATION_SCHEDULED_PRESENCE_WORKING[slot]
                LUNCH -> DURATION_SCHEDULED_PRESENCE_LUNCH[slot]
                CUSTOMER_MEETING -> DURATION_SCHEDULED_PRESENCE_CUSTOMER_MEETING[slot]
                TRAVLLING -> DURATION_SCHEDULED_PRESENCE_TRAVELLING[slot]
                COURSE_TRAINING -> DURATION_SCHEDULED_PRESENCE_COURSE_TRAINING[slot]
                else -> return 0
            }
        }

        /**
         * FREE and unknown states give an empty label. Every other state formats its slot's
         * duration and then wraps it, for example 3600 seconds becomes the hour text with 1,
         * placed inside the "for" string.
         */
        fun getLabel(context: Context, state: String, slot: Int): String {

            return when (state.trim { it <= ' ' }) {
                FREE -> ""
                HOLIDAYS -> getPresenceStateForText(context, getPresenceStateText(context, DURATION_SCHEDULED_PRESENCE_HOLIDAYS[slot]))
                AWAY -> getPresenceStateForText(context, getPresenceStateText(context, DURATION_SCHEDULED_PRESENCE_AWAY[slot]))
                SICK -> getPresenceStateForText(context, getPresenceStateText(context, DURATION_SCHEDULED_PRESENCE_SICK[slot]))
                WORKING -> getPresenceStateForText(context, getPresenceStateText(context, DURATION_SCHEDULED_PRESENCE_WORKING[slot]))
                LUNCH -> getPresenceStateForText(context, getPresenceStateText(context, DURATION_SCHEDULED_PRESENCE_LUNCH[slot]))
                CUSTOMER_MEETING -> getPresenceStateForText(context, getPresenceStateText(context, DURATION_SCHEDULED_PRESENCE_CUSTOMER_MEETING[slot]))
                TRAVLLING -> getPresenceStateForText(context, getPresenceStateText(context, DURATION_SCHEDULED_PRESENCE_TRAVELLING[slot]))
                COURSE_TRAINING -> getPresenceStateForText(context, getPresenceStateText(context, DURATION_SCHEDULED_PRESENCE_COURSE_TRAINING[slot]))
                else -> ""
            }
        }

        private fun getPresenceStateForText(context: Context, label: String): String {
            return String.format(context.resources.getString(R.string.text_presenceState_for), label)
        }

        /**
         * The unit resource and the number both derive from the same duration, so
         * getDurationResources and getFormattedDuration must keep identical range boundaries.
         */
        private fun getPresenceStateText(context: Context, duration: Long): String {
            return String.format(context.resources.getString(getDurationResources(duration)), getFormattedDuration(duration))
        }

        /**
         * Returns the number inserted into the unit text. Below 3600 it gives minutes (2700 → 45).
         * Exactly 3600 and 86,400 to 172,799 give 1. From 172,800 it gives whole days (259,200 →
         * 3). The remaining range, 3601 to 86,399, gives whole hours (7200 → 2).
         */
        private fun getFormattedDuration(duration: Long): Long {
            var result = 0L
            if (duration < 60 * 60) {
                result = duration / 60
            } else if ((duration == (60 * 60).toLong()) || (duration >= (60 * 60 * 24).toLong()) && (duration < (60 * 60 * 24 * 2).toLong())) {
                result = 1
            } else if (duration >= (60 * 60 * 24 * 2).toLong()) {
                result = duration / (60 * 60 * 24)
            } else {
                result = duration / (60 * 60)
            }
            return result
        }

        /**
         * Mirrors getFormattedDuration's ranges, in order: minutes below 3600, hour at exactly
         * 3600, day from 86,400 to 172,799, days from 172,800, and hours otherwise.
         */
        private fun getDurationResources(duration: Long): Int {
            var resource = 0
            if (duration < 60 * 60) {
                resource = R.string.text_presenceState_minutes
            } else if (duration == (60 * 60).toLong()) {
                resource = R.string.text_presenceState_hour
            } else if ((duration >= (60 * 60 * 24).toLong()) && (duration < (60 * 60 * 24 * 2).toLong())) {
                resource = R.string.text_presenceState_day
            } else if (duration >= (60 * 60 * 24 * 2).toLong()) {
                resource = R.string.text_presenceState_days
            } else {
                resource = R.string.text_presenceState_hours
            }
            return resource
        }

    }
}
