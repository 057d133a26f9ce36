/*
 * Holds a resource URI and weekly slots, with a name that defaults to "NA".
 */
package com.galvevik.vera.core.models.groups

data class LoadOpenHours(
    val restUri: String? = null,
    val weekSlots: Array<WeekSlot> = arrayOf(),
    val name: String = "NA"
)
