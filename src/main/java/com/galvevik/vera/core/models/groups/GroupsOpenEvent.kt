/*
 * Carries total and open group counts plus an error flag, defaulting to zero and false.
 */
package com.galvevik.vera.core.models.groups

data class GroupsOpenEvent(
    val total: Int = 0,
    val open: Int = 0,
    val isInError: Boolean = false
)
