// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.query

sealed class QueryStringValue {
    object NoCondition : QueryStringValue()
    data class Contains(val string: String, val case: Case = Case.SENSITIVE) : QueryStringValue()

    enum class Case { SENSITIVE, INSENSITIVE }

    /** True when the value meets this condition; NoCondition accepts anything, even null. */
    fun matches(value: String?): Boolean = when (this) {
        NoCondition -> true
        is Contains -> value != null && value.contains(string, ignoreCase = case == Case.INSENSITIVE)
    }
}

enum class RoomCategoryFilter { ONLY_WITH_NOTIFICATIONS }

data class RoomTagQueryFilter(val isFavorite: Boolean?, val isLowPriority: Boolean?, val isServerNotice: Boolean?)
