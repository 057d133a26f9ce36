// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.room.model

import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.user.model.User

/** The JSON value is the lowercase name. */
enum class Membership(val value: String) {
    NONE("none"),
    INVITE("invite"),
    JOIN("join"),
    KNOCK("knock"),
    LEAVE("leave"),
    BAN("ban");

    fun isActive(): Boolean = this == INVITE || this == JOIN

    companion object {
        @JvmStatic
        fun activeMemberships(): List<Membership> = listOf(INVITE, JOIN)

        @JvmStatic
        fun all(): List<Membership> = values().toList()

        @JvmStatic
        fun fromValue(value: String?): Membership? = values().firstOrNull { it.value == value }
    }
}

/** An immutable snapshot of a room as seen by one user. */
data class RoomSummary(
    val roomId: String,
    val name: String,
    val displayName: String,
    val topic: String,
    val avatarUrl: String,
    val canonicalAlias: String?,
    val aliases: List<String>,
    val directUserId: String?,
    val otherMemberIds: List<String>,
    val notificationCount: Int,
    val highlightCount: Int,
    val membership: Membership,
    val isEncrypted: Boolean,
    val latestPreviewableEvent: TimelineEvent?,
    val inviterId: String?,
    val tags: List<String>
) {
    val isFavorite: Boolean get() = hasTag(TAG_FAVOURITE)

    fun hasTag(tag: String): Boolean = tags.contains(tag)

    companion object {
        const val TAG_FAVOURITE = "m.favourite"
    }
}

data class RoomMemberSummary(
    val membership: Membership,
    val userId: String,
    val displayName: String? = null,
    val avatarUrl: String? = null
)

/** Content of an m.room.member event: membership, displayname, avatar_url, is_direct, reason. */
data class RoomMemberContent(
    val membership: Membership,
    val reason: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val isDirect: Boolean = false
)

/** Content of m.room.power_levels, with the Matrix defaults. */
data class PowerLevelsContent(
    val ban: Int? = null,
    val kick: Int? = null,
    val invite: Int? = null,
    val redact: Int? = null,
    val eventsDefault: Int? = null,
    val events: Map<String, Int>? = null,
    val usersDefault: Int? = null,
    val users: Map<String, Int>? = null,
    val stateDefault: Int? = null,
    val notifications: Map<String, Any>? = null
) {
    /** A copy with the user's entry set, or removed when powerLevel is null. */
    fun setUserPowerLevel(userId: String, powerLevel: Int?): PowerLevelsContent {
        val newUsers = users.orEmpty().toMutableMap()
        if (powerLevel == null) newUsers.remove(userId) else newUsers[userId] = powerLevel
        return copy(users = newUsers)
    }

    internal fun banOrDefault() = ban ?: 50
    internal fun kickOrDefault() = kick ?: 50
    internal fun inviteOrDefault() = invite ?: 0
    internal fun redactOrDefault() = redact ?: 50
    internal fun eventsDefaultOrDefault() = eventsDefault ?: 0
    internal fun stateDefaultOrDefault() = stateDefault ?: 50
    internal fun usersDefaultOrDefault() = usersDefault ?: 0
}

enum class RoomDirectoryVisibility { PRIVATE, PUBLIC }

/** The JSON value is the lowercase name. */
enum class RoomHistoryVisibility(val value: String) {
    SHARED("shared"),
    INVITED("invited")
}

data class ReadReceipt(val user: User, val originServerTs: Long)
