// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.events.model

import org.gallarel.android.sdk.api.util.JsonDict
import org.gallarel.android.sdk.internal.inmemory.ModelMapper

typealias Content = JsonDict

/** A room event, with the Matrix JSON names given in the comments. Events are stored in clear. */
data class Event(
    val type: String? = null,                  // type
    val eventId: String? = null,               // event_id
    val content: Content? = null,              // content
    val prevContent: Content? = null,          // prev_content
    val originServerTs: Long? = null,          // origin_server_ts
    val senderId: String? = null,              // sender
    val stateKey: String? = null,              // state_key
    val roomId: String? = null,                // room_id
    val unsignedData: UnsignedData? = null,    // unsigned
    val redacts: String? = null                // redacts
) {
    /** The content as the app reads it; events are never encrypted here. */
    fun getClearContent(): Content? = content

    @get:JvmName("clearContentProperty")
    val clearContent: Content?
        get() = content
}

data class UnsignedData(
    val redactedEvent: Event? = null,          // redacted_because
    val transactionId: String? = null,         // transaction_id
    val replacesState: String? = null          // replaces_state
)

object EventType {
    const val MESSAGE = "m.room.message"
    const val ENCRYPTED = "m.room.encrypted"
    const val REDACTION = "m.room.redaction"
    const val STATE_ROOM_CREATE = "m.room.create"
    const val STATE_ROOM_NAME = "m.room.name"
    const val STATE_ROOM_TOPIC = "m.room.topic"
    const val STATE_ROOM_MEMBER = "m.room.member"
    const val STATE_ROOM_POWER_LEVELS = "m.room.power_levels"
    const val STATE_ROOM_JOIN_RULES = "m.room.join_rules"
    const val STATE_ROOM_HISTORY_VISIBILITY = "m.room.history_visibility"
    const val STATE_ROOM_ENCRYPTION = "m.room.encryption"
    const val STATE_ROOM_CANONICAL_ALIAS = "m.room.canonical_alias"
}

/**
 * Reads a JSON map as one of the model classes (Event, the message contents, RoomMemberContent,
 * PowerLevelsContent…). MessageContent is chosen by "msgtype". Returns null when the map is null or,
 * with catchError, when it does not fit.
 */
inline fun <reified T> Content?.toModel(catchError: Boolean = true): T? =
    ModelMapper.fromJsonMap(this, T::class.java, catchError)
