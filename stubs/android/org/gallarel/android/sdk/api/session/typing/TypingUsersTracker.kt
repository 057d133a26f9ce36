// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.typing

import org.gallarel.android.sdk.api.session.room.sender.SenderInfo

interface TypingUsersTracker {
    /** The users typing in the room, without the session's own user. */
    fun getTypingUsers(roomId: String): List<SenderInfo>
}
