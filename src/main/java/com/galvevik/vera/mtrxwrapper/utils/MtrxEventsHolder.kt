package com.galvevik.vera.mtrxwrapper.utils

import java.util.HashSet

/**
 * This class stores info about Events:
 * such as:
 *  If Event was REPLACED by m.replace
 */
class MtrxEventsHolder {

    // MessageId
    private val replacedList: HashSet<String> = HashSet()

    /**
     * Ids are kept in a set, so adding the same event id twice has no further effect.
     */
    fun addEventReplaced(eventIdReplaced: String) {
        replacedList.add(eventIdReplaced)
    }

    fun isEventReplaced(eventId: String): Boolean {
        return replacedList.contains(eventId)
    }

}
