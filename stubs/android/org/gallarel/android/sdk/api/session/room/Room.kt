// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.room

import androidx.lifecycle.LiveData
import org.gallarel.android.sdk.api.query.QueryStringValue
import org.gallarel.android.sdk.api.query.RoomCategoryFilter
import org.gallarel.android.sdk.api.query.RoomTagQueryFilter
import org.gallarel.android.sdk.api.session.content.ContentAttachmentData
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.room.members.RoomMemberQueryParams
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.RoomMemberSummary
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.read.ReadService
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineSettings
import org.gallarel.android.sdk.api.util.Cancelable
import org.gallarel.android.sdk.api.util.JsonDict
import org.gallarel.android.sdk.api.util.Optional

/** A room as seen by the user of the session that returned it. */
interface Room {
    /** One instance per room and session; posted again on every change of the room, typing included. */
    val roomSummaryLive: LiveData<Optional<RoomSummary>>

    /** "m.megolm.v1.aes-sha2" for a room with an m.room.encryption state event, else null. */
    fun encryptionAlgorithm(): String?

    fun getRoomMember(userId: String): RoomMemberSummary?
    fun getRoomMembers(queryParams: RoomMemberQueryParams): List<RoomMemberSummary>

    /** The latest state event of that type whose state key meets the condition. */
    fun getStateEvent(eventType: String, stateKey: QueryStringValue = QueryStringValue.NoCondition): Event?

    fun userIsTyping()
    fun userStopsTyping()

    /** Id of the event that carries the user's read receipt, or null. */
    fun getUserReadReceipt(userId: String): String?

    /** A window on the room's events, around eventId or at the latest events. */
    fun createTimeline(eventId: String?, settings: TimelineSettings): Timeline
    fun getTimeLineEvent(eventId: String): TimelineEvent?

    /** Sends with a local echo first (id "$local.…"), then the stored event with the same transaction id. */
    fun sendTextMessage(text: CharSequence, msgType: String = "m.text", autoMarkdown: Boolean = false): Cancelable
    fun sendEvent(eventType: String, content: JsonDict?): Cancelable
    fun sendMedia(attachment: ContentAttachmentData, compressBeforeSending: Boolean, roomIds: Set<String>): Cancelable
    fun redactEvent(event: Event, reason: String?): Cancelable

    suspend fun sendStateEvent(eventType: String, stateKey: String?, body: JsonDict)
    suspend fun invite(userId: String, reason: String? = null)
    suspend fun kick(userId: String, reason: String? = null)
    suspend fun ban(userId: String, reason: String? = null)
    suspend fun unban(userId: String, reason: String? = null)
    suspend fun leave(reason: String? = null)
    suspend fun addTag(tag: String, order: Double?)
    suspend fun deleteTag(tag: String)
    suspend fun updateTopic(topic: String)
    suspend fun updateName(name: String)

    /** Moves my receipt to the latest event; does nothing when it is there already. */
    suspend fun markAsRead(params: ReadService.MarkAsReadParams = ReadService.MarkAsReadParams.BOTH)
}

/** NONE keeps creation order; ACTIVITY puts the room with the latest event first. */
enum class RoomSortOrder { NONE, ACTIVITY }

data class RoomSummaryQueryParams(
    val displayName: QueryStringValue,
    val canonicalAlias: QueryStringValue,
    val memberships: List<Membership>,
    val excludeType: List<String?>?,
    val roomCategoryFilter: RoomCategoryFilter?,
    val roomTagQueryFilter: RoomTagQueryFilter?
) {
    class Builder {
        var displayName: QueryStringValue = QueryStringValue.NoCondition
        var canonicalAlias: QueryStringValue = QueryStringValue.NoCondition
        var memberships: List<Membership> = Membership.all()
        var excludeType: List<String?>? = null
        var roomCategoryFilter: RoomCategoryFilter? = null
        var roomTagQueryFilter: RoomTagQueryFilter? = null

        fun build() = RoomSummaryQueryParams(
            displayName, canonicalAlias, memberships, excludeType, roomCategoryFilter, roomTagQueryFilter
        )
    }
}

fun roomSummaryQueryParams(init: (RoomSummaryQueryParams.Builder.() -> Unit) = {}): RoomSummaryQueryParams =
    RoomSummaryQueryParams.Builder().apply(init).build()
