/*
 * Holds a REST URI and a member count, both of which toString prints.
 */
package com.galvevik.vera.core.models.groups

data class SummaryMembers (
    val restUri: String? = null,
    val count : Int = 0
) {
    override fun toString(): String {
        return "SummaryMembers(restUri=$restUri, count=$count)"
    }
}
