// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.room.model.create

import org.gallarel.android.sdk.api.session.room.model.RoomDirectoryVisibility
import org.gallarel.android.sdk.api.session.room.model.RoomHistoryVisibility

enum class CreateRoomPreset { PRESET_TRUSTED_PRIVATE_CHAT }

class CreateRoomParams {
    var name: String? = null
    var topic: String? = null
    /** Local part of the alias to create: the room gets "#<roomAliasName>:<server>". */
    var roomAliasName: String? = null
    var visibility: RoomDirectoryVisibility? = null
    var historyVisibility: RoomHistoryVisibility? = null
    var preset: CreateRoomPreset? = null
    val invitedUserIds: MutableList<String> = mutableListOf()

    var isDirect: Boolean = false
        private set

    /** The algorithm of the m.room.encryption state event, or null for a room in clear. */
    var algorithm: String? = null
        private set

    fun enableEncryption() {
        algorithm = "m.megolm.v1.aes-sha2"
    }

    /** A direct chat: recorded in m.direct of both sides; the invitees get the creator's level. */
    fun setDirectMessage() {
        isDirect = true
        preset = CreateRoomPreset.PRESET_TRUSTED_PRIVATE_CHAT
    }
}
