/*
 * Wraps one member of a room and carries out membership actions on that member. Permission checks
 * go through the wrapper room looked up by roomId. The actual kick, ban, unban and power-level
 * calls go to the room object of MtrxControl's current session. Kick, ban and unban hold the
 * calling thread with runBlocking until the session call returns. A power-level change is turned
 * into JSON values with Moshi, sent as a state event on an IO coroutine, and then the room's
 * member list is fetched again.
 */
package com.galvevik.vera.mtrxwrapper.models

import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.api.MtrxErrorManager
import com.galvevik.vera.mtrxwrapper.utils.LinkIstraUtils
import com.galvevik.vera.mtrxwrapper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.gallarel.android.sdk.api.query.QueryStringValue
import org.gallarel.android.sdk.api.session.events.model.EventType
import org.gallarel.android.sdk.api.session.room.model.PowerLevelsContent
import org.gallarel.android.sdk.api.session.room.powerlevels.PowerLevelsHelper
import org.gallarel.android.sdk.api.session.room.powerlevels.Role
import org.gallarel.android.sdk.internal.di.MoshiProvider
import timber.log.Timber

class MemberHeader(
        @JvmField val id: String,
        @JvmField val name: String,
        @JvmField val urlAvatar: String?,
        @JvmField val isMyself: Boolean,
        @JvmField var state: Int,
        internal val roomId: String
) {
    /**
     * Computed once, at construction, from id alone.
     */
    @JvmField val isInternalUser: Boolean = LinkIstraUtils.isInternalIstraMember(id)

    /**
     * Reads this member's level from the room's current power-levels state event, falling back to
     * 0 when the room or the entry is missing.
     */
    fun getMemberPowerLevel(): Int {
        return getUserPowerLevelValue(id, roomId)
    }

    /**
     * Returns false when no wrapper room exists for roomId, so kick and ban are then refused.
     */
    fun canIMoveOut(): Boolean {
        val room = MtrxRoom.getRoom(roomId)
        room?.let {
            return room.canIMoveOutMembers()
        }
        return false
    }

    fun kick() {
        if (!canIMoveOut()) {
            Logger.w("Not Enough power to kick members!")
            return
        }

        val room = MtrxControl.instance?.currentSession?.getRoom(roomId)
        // The caller's thread waits here until the kick call completes; a null room makes this a
        // no-op.
        runBlocking {
            room?.kick(id)
        }
    }

    fun ban() {
        if (!canIMoveOut()) {
            Logger.w("Not Enough power to kick members!")
            return
        }

        val room = MtrxControl.instance?.currentSession?.getRoom(roomId)
        runBlocking {
            room?.ban(id)
        }
    }

    fun unban() {
        //Logged in user is admin or not
        val room = MtrxRoom.getRoom(roomId)
        // Unban is gated on isMyselfHasPowerUser rather than on canIMoveOut.
        if (room == null || !room.isMyselfHasPowerUser()) {
            //Not a power user.
            Logger.w("Cannot unban. Not enough power!")
            return
        }

        val mRoom = MtrxControl.instance?.currentSession?.getRoom(roomId)
        runBlocking {
            mRoom?.unban(id)
        }
    }

    fun updateMemberPowerLevels(userId: String, newPowerLevel: Int) {
        val room = MtrxRooms.getRoom(roomId)

        val currentPowerLevels = room?.getPowerLevelContent()

        if (currentPowerLevels == null) {
            Logger.w("unxepcted. currentPower level is null. ")
            MtrxControl.instance?.sendError(MtrxErrorManager.ERROR_GENERIC)
            return
        }

        val currentSession = MtrxControl.instance
        // Without a session, the placeholder "na" is passed to the role lookup so that the lookup
        // always gets a non-null id.
        val myUserId = currentSession?.getMyMtrxUserId() ?: "na"
        val helper = PowerLevelsHelper(currentPowerLevels)
        val role = helper.getUserRole(myUserId)
        // Only the Admin role passes; any other role ends in the generic error below.
        val hasPowerOverUser = (role == Role.Admin)

        val session = MtrxControl.instance?.currentSession
        val mRoom = session?.getRoom(roomId)

        if (mRoom == null || !hasPowerOverUser) {
            Logger.w("unxepcted. room is null, or not enough power.")
            MtrxControl.instance?.sendError(MtrxErrorManager.ERROR_GENERIC)
            return
        }

        // The level is written under this member's id, so id "@x" with newPowerLevel 50 yields
        // users["@x"] = 50 in the content that is sent.
        val newContent = currentPowerLevels.setUserPowerLevel(userId = id, powerLevel = newPowerLevel)
        val moshi = MoshiProvider.providesMoshi()
        val mapper = moshi.adapter(PowerLevelsContent::class.java)
        // sendStateEvent takes a plain map, so the content is first converted to JSON values.
        val newPowerLevelsMap = mapper.toJsonValue(newContent) as Map<String, Any>

        Logger.d("Will ask for member power udpdate")
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                mRoom.sendStateEvent(EventType.STATE_ROOM_POWER_LEVELS, stateKey = null, newPowerLevelsMap)
            }.onFailure { e ->
                Logger.w("Failure on updating member power. ${e.message}")
                MtrxControl.instance?.sendError(MtrxErrorManager.ERROR_GENERIC)
            }.onSuccess {
                Logger.i("Member role updated.")
                Logger.d("Member power updated. Get members.")
                // The member list is reloaded with getMembers(true) only after a 500 ms pause, and
                // only when the send succeeded.
                delay(500)
                MtrxRooms.getRoom(roomId)?.getMembers(true)
            }
        }.start()
    }

    companion object {
        /**
         * Codes held in the mutable state field.
         */
        const val STATE_JOIN = 0
        const val STATE_LEFT = 1
        const val STATE_INVITE = 2
        const val STATE_BAN = 3
        const val STATE_NA = 4

        private fun getUserPowerLevelValue(userId: String, roomId: String): Int {
            val currentSession = MtrxControl.instance
            val mRoom = currentSession?.currentSession?.getRoom(roomId)

            mRoom?.let {
                val currentPowers = mRoom.getStateEvent(EventType.STATE_ROOM_POWER_LEVELS, QueryStringValue.NoCondition)?.content
                var asPowerModel: PowerLevelsContent? = null
                currentPowers?.let {
                    val moshi = MoshiProvider.providesMoshi()
                    val mapper = moshi.adapter(PowerLevelsContent::class.java)
                    try {
                        asPowerModel = mapper.fromJsonValue(currentPowers)
                    } catch (exception: Exception) {
                        // A parse failure is only logged, so the lookup below then yields 0.
                        Timber.e(exception, "To model failed : $exception")
                    }
                }

                // For example, users {"@a": 100} gives 100 for "@a" and 0 for "@b".
                return asPowerModel?.users?.get(userId) ?: 0
            }
            return 0
        }
    }

}
