// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.room.powerlevels

import org.gallarel.android.sdk.api.session.room.model.PowerLevelsContent

sealed class Role(val value: Int) {
    object Admin : Role(100)
    object Moderator : Role(50)
    object Default : Role(0)
    data class Custom(val level: Int) : Role(level)

    companion object {
        fun fromValue(value: Int): Role = when (value) {
            Admin.value -> Admin
            Moderator.value -> Moderator
            Default.value -> Default
            else -> Custom(value)
        }
    }
}

class PowerLevelsHelper(private val powerLevelsContent: PowerLevelsContent) {

    /** users[userId], else users_default, else 0. */
    fun getUserPowerLevelValue(userId: String): Int =
        powerLevelsContent.users?.get(userId) ?: powerLevelsContent.usersDefault ?: 0

    fun getUserRole(userId: String): Role = Role.fromValue(getUserPowerLevelValue(userId))

    /** The user's level reaches events[type], else state_default (state) or events_default. */
    fun isUserAllowedToSend(userId: String, isState: Boolean, eventType: String?): Boolean {
        val required = eventType?.let { powerLevelsContent.events?.get(it) }
            ?: if (isState) powerLevelsContent.stateDefault ?: 50 else powerLevelsContent.eventsDefault ?: 0
        return getUserPowerLevelValue(userId) >= required
    }
}
