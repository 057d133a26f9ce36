package com.galvevik.vera.utils

/*
 * The presence state identifiers as the server writes them ($-separated activity paths), under the
 * short names that ScheduledPresenceUtils matches on. They are the same values as Strings.PRESENCE_*;
 * FREE is the available (at desk) state.
 */

const val FREE = "\$professionalActivity\$atDesk\$available"
const val WORKING = "\$professionalActivity\$atDesk\$working"
const val LUNCH = "\$professionalActivity\$notAtDesk\$lunch"
const val CUSTOMER_MEETING = "\$professionalActivity\$notAtDesk\$meeting\$customerMeeting"
const val COURSE_TRAINING = "\$professionalActivity\$notAtDesk\$meeting\$courseTraining"
const val TRAVLLING = "\$professionalActivity\$notAtDesk\$travelling"
const val HOLIDAYS = "\$personalActivity\$holidays"
const val AWAY = "\$personalActivity\$away"
const val SICK = "\$personalActivity\$sick"
