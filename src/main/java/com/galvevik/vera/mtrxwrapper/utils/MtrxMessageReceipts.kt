/*
 * Works out which room members have read a given message, using the SDK's per-user read receipts
 * and a shared join-time map held by MtrxRoomMessages. addMembersJoinMap has to be fed membership
 * events first, so that getReadReceipt can drop members whose recorded join came after the
 * message. getReadReceipt returns ReadReceipt records sorted by receipt time, earliest first.
 */
package com.galvevik.vera.mtrxwrapper.utils

import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.models.MtrxRoomMessages
import java.util.Locale
import kotlin.collections.sortedWith
import org.gallarel.android.sdk.api.query.QueryStringValue
import org.gallarel.android.sdk.api.session.room.Room
import org.gallarel.android.sdk.api.session.room.members.RoomMemberQueryParams
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent

class MtrxMessageReceipts {


    class ReadReceipt(
            var userId: String? = null,
            var displayName: String? = null,
            var avatarUrl: String? = null,
            var originServerTs: Long = -1
    )

    companion object {

        fun addMembersJoinMap(message: TimelineEvent) {
            val content = message.root.clearContent

            // Keys are lowercased display names; a missing field becomes the string "null", and a
            // later join under the same name overwrites the earlier time.
            val displayName = (content?.get("displayname")).toString().lowercase(Locale.getDefault())
            val membership = (content?.get("membership")).toString().lowercase(Locale.getDefault())
            val originServerTs = message.root.originServerTs ?: 0

            if(membership == Membership.JOIN.name.lowercase(Locale.getDefault())) {
                MtrxRoomMessages.getMembersJoinMap()[displayName] = originServerTs
            }
        }


        // Re-calculate Read Receipts status

        fun getReadReceipt(eventId: String?, roomId: String?): ArrayList<ReadReceipt> {

            val readMembers = ArrayList<ReadReceipt>(0)
            if (!MtrxControl.isReady()) {
                Logger.w("MtrxControl not ready. Unexpected. !!")
                return readMembers
            }
            val session = MtrxControl.instance?.currentSession

            // An unknown room, or an event that cannot be found in the next step, returns the
            // empty list.
            val room = session?.getRoom(roomId.toString()) ?: return readMembers

            val message = room.getTimeLineEvent(eventId.toString()) ?: return readMembers

            // With no server timestamp, Long.MAX_VALUE means the check below passes only for a
            // receipt stamped exactly that value, so such a message lists nobody.
            val messageTimestamp = message.root.originServerTs ?: Long.MAX_VALUE

            // Get all Room Members for Display names and  AvatarUrl of readReceipts
            val roomMembers = room.getRoomMembers(
                    RoomMemberQueryParams(
                            QueryStringValue.NoCondition, Membership.all(), QueryStringValue.NoCondition,false))

            roomMembers.forEach { roomMember ->

                val userEventId: String = room.getUserReadReceipt(roomMember.userId) ?: ""

                val timeLineEvent = room.getTimeLineEvent(userEventId)

                // Keeps receipts on the member's last-read event whose user id contains the
                // member's id; a null event or no match skips the member.
                val readReceipts = timeLineEvent?.readReceipts?.filter {
                    it.user.userId.contains(roomMember.userId)
                }



                // Check if member did NOT join after the message
                if (!readReceipts.isNullOrEmpty()) {
                    val readReceiptTimestamp = readReceipts[0].originServerTs
                    var validDate = true


                    if ((MtrxRoomMessages.getMembersJoinMap().containsKey(roomMember.displayName?.lowercase(Locale.getDefault())))) {
                        // True when the recorded join is at or before the message time. Example: a
                        // message at 1000 with a join at 1500 gives false, and the member is left
                        // out; a join at 800 keeps them.
                        val isInvitedAfterMessage = if ((MtrxRoomMessages.getMembersJoinMap().get(roomMember.displayName?.lowercase(Locale.getDefault())) ?: 0) > messageTimestamp) false else true

                        if (!isInvitedAfterMessage) {
                            validDate = false
                        }
                    }


                    if (validDate) {
                        // A receipt older than the message means the member has not read this far
                        // yet.
                        if (readReceiptTimestamp >= messageTimestamp) {
                            readMembers.add(
                                    ReadReceipt().apply{
                                        this.userId=roomMember.userId
                                        this.displayName=roomMember.displayName
                                        this.avatarUrl=roomMember.avatarUrl
                                        this.originServerTs=readReceiptTimestamp
                                    }
                            )
                        }
                    }}
            }

            // Sorted ascending by receipt time and copied back into readMembers, so the method
            // still returns an ArrayList.
            val sortedList = readMembers.sortedWith(compareBy { it.originServerTs })

            readMembers.clear()
            readMembers.addAll(ArrayList<ReadReceipt>(sortedList))

            return readMembers
        }

    }

}
