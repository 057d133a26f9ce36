/*
 * Holds one weekly calendar slot with its day, its hour and minute bounds, and its activity flag.
 */
package com.galvevik.vera.core.models.groups

data class WeekSlot(
    val calendarSlotID: String? = null,
    val type: String? = null,
    val linkID: String? = null,
    val active: Boolean = false,
    val dayMinuteEnd: Int = 0,
    val startTime: Int = 0,
    val dayHourStart: Int = 0,
    val endTime: Int = 0,
    val dayMinuteStart: Int = 0,
    val dayOfWeek: Int = 5,
    val dayHourEnd: Int = 0,
) {
    override fun toString(): String {
        // Hours and minutes are not zero-padded, so 9 and 5 print as "9:5".
        return super.toString() + " dayOfWeek: $dayOfWeek open: $dayHourStart:$dayMinuteStart until $dayHourEnd:$dayMinuteEnd"

    }
}
