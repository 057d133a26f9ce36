/*
 * Relays typing indicators for one room between the current Matrix session and the app.
 * subscribeTypingEvents ties a lifecycle-bound observer to the room summary, and each emission
 * rebuilds the names of other typing members and posts them as a TypingEvent on the default
 * EventBus. sendStatusTyping reports the local user's own typing state. Each call looks up the
 * session and room again and skips room work when either is null.
 */
package com.galvevik.vera.mtrxwrapper

import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import com.galvevik.vera.mtrxwrapper.utils.Logger
import org.greenrobot.eventbus.EventBus

class MtrxStatusTypingManager(val roomId: String, private val lifecycleOwner: LifecycleOwner) {
    companion object {
        const val TYPING_TIMEOUT: Int = 1000
    }

    class TypingEvent(val names : List<String>, val roomId : String)

    fun subscribeTypingEvents(start: Boolean) {
        Logger.d("subscribe Typing Events? $start")
        val room = MtrxControl.getInstance()?.getCurrentSession()?.getRoom(roomId)
        /**
         * False both when the room is null and when the summary already has an observer, so
         * repeated calls register only one.
         */
        val shouldCreate = room?.roomSummaryLive?.hasObservers() == false
        if (start && shouldCreate) {
            // The summary content is not read; each emission only triggers a rebuild of the typing
            // list.
            room?.roomSummaryLive?.observe(lifecycleOwner) { it.map { onRoomTyping(roomId) } }
        }
    }

    private fun onRoomTyping(roomId : String) {
        val session = MtrxControl.getInstance()?.getCurrentSession()
        val room = session?.getRoom(roomId)
        val typingUserList = session?.typingUsersTracker()?.getTypingUsers(roomId)
        val typingRoomUserList = ArrayList<String>()
        // A name is kept only for a room member who is not the session's own user and has a
        // display name.
        typingUserList?.let { typingUserList.isEmpty() }?.let {
            if (!it)
                for (userTyping in typingUserList!!)
                    room?.getRoomMember(userTyping.userId)?.let {
                        if (!TextUtils.equals(session?.myUserId, userTyping.userId) && userTyping.displayName != null)
                            typingRoomUserList.add(userTyping.displayName!!)
                    }
        }
        // Posted even when the list is empty.
        EventBus.getDefault().post(TypingEvent(typingRoomUserList, roomId))
    }

    fun sendStatusTyping(isTyping: Boolean) {
        val room = MtrxControl.getInstance()?.getCurrentSession()?.getRoom(roomId)
        if (isTyping) room?.userIsTyping()
        else room?.userStopsTyping()
    }

}
