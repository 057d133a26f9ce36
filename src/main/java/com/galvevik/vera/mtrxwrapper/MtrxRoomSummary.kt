/*
 * Turns the running session's room summaries into snapshot objects whose fields Java code reads
 * directly, and looks up the signed-in user's display name. Both go through the MtrxControl
 * singleton's current session, so they give empty or null results until a session exists.
 */
package com.galvevik.vera.mtrxwrapper

import com.galvevik.vera.mtrxwrapper.utils.Logger
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.roomSummaryQueryParams

object MtrxRoomSummary {

    class SummaryData(r : RoomSummary){
        @JvmField val name = r.name
        @JvmField val notificationCount = r.notificationCount
        @JvmField val highlightCount = r.highlightCount
        /**
         * True only when the membership is INVITE.
         */
        @JvmField val isInvited = r.membership == Membership.INVITE
        @JvmField val roomId:String? = r.roomId

        @JvmField val stateData = StateData(r)
    }

    class StateData(r : RoomSummary){
        @JvmField val name = r.displayName
        @JvmField val roomId = r.roomId
        @JvmField val canonicalAlias = r.canonicalAlias
        // Encryption algorithm of the room, if the session is running.
        @JvmField val algorithm = MtrxControl.getInstance()?.currentSession
            ?.getRoom(r.roomId)?.encryptionAlgorithm()
        @JvmField val history_visibility = "NA"
        @JvmField val visibility = "NA"
    }

    @JvmStatic
    fun roomSummaryList(): List<SummaryData> {
        val listSummary : List<RoomSummary>? = (MtrxControl.getInstance()?.currentSession)
            ?.getRoomSummaries(roomSummaryQueryParams {
                // Active memberships only, so rooms the user has left are not listed.
                memberships = Membership.activeMemberships()
            })
        // Null when there is no MtrxControl instance or no session; callers then get an empty
        // list.
        if (listSummary == null){
            Logger.w("No Rooms summaries. Or not started...")
            return listOf<SummaryData>()
        }

        return listSummary.mapTo(mutableListOf()) { roomSummary->
            SummaryData(roomSummary)
        }.toList()
    }

    @JvmStatic
    fun getDisplayName() : String? {
        // Falls back to "N?A" when there is no signed-in user id; the result is null whenever
        // there is no session.
        val myMtrxUserId: String = MtrxControl.getInstance()?.myMtrxUserId ?: "N?A"

        return MtrxControl.getInstance()?.currentSession
            ?.getUser(myMtrxUserId)?.displayName
    }
}
