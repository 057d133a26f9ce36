/*
 * Wraps a room summary for a pending invitation and lets callers accept or decline it. Each action
 * runs on its own coroutine and reports the outcome by posting an MtrxInvitationEvent on the
 * default EventBus. The companion decides from a room alias whether an invite should be joined
 * without asking, and autoAccept joins such a room in the background and reloads rooms.
 * MtrxControl.instance and its session are read at call time. When either is null, the calls skip
 * the join or leave but still take the success path.
 */
package com.galvevik.vera.mtrxwrapper.models

import com.galvevik.vera.mtrxwrapper.MtrxCommunity
import com.galvevik.vera.mtrxwrapper.MtrxConstants
import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.gallarel.android.sdk.api.session.room.model.RoomSummary

class MtrxInvitation(r:RoomSummary) {

    val roomId:String = r.roomId
    @JvmField var topic:String = r.topic
    @JvmField var name:String = r.displayName
    @JvmField var urlAvatar:String = r.avatarUrl
    var unreadMessages:Int = r.notificationCount
    @JvmField val isEncrytped:Boolean = r.isEncrypted
    /**
     * Looked up once, at construction. It falls back to an empty string when the session, user or
     * display name is missing.
     */
    @JvmField var senderInviteDisplayName = MtrxControl.instance?.currentSession?.getUser(r.inviterId?:"")?.displayName?:""

    companion object{
        // Private rooms are always auto-accepted; community rooms only when their key matches the current prefix.
        @JvmStatic
        fun isAutoAcceptRoom(alias:String):Boolean{
            val prefixRoom = alias.split("_")[0] + "_"
            var isAuto = false
            Logger.d("alias $alias typeRoom $prefixRoom")
            when(prefixRoom){
                MtrxConstants.COMMUNITY_ROOM_GROUPEXTENSION_ALIAS,
                MtrxConstants.COMMUNITY_ROOM_GROUPPAGING_ALIAS,
                MtrxConstants.COMMUNITY_ROOM_GROUPACD_ALIAS,
                MtrxConstants.COMMUNITY_ROOM_PUBLIC_ALIAS,
                MtrxConstants.COMMUNITY_ROOM_ANNOUNCEMENT_ALIAS ->{
                    // A community invite is auto-accepted only when this second segment equals
                    // keyIstraprefix. With no MtrxControl instance, the result stays false.
                    val keyRoom = alias.split("_")[1] ?: ""
                    MtrxControl.instance?.let {
                        if(it.keyIstraprefix == keyRoom){
                            isAuto = true
                        }
                    }
                }
                // Direct chat constants are compared against the whole prefix, including its
                // trailing underscore.
                MtrxRoom.ALIAS_DIRECT_CHAT,
                MtrxRoom.ALIAS_DIRECT_EXTENDED_CHAT ->{
                    isAuto = true
                }
            }
            return isAuto
        }

        @JvmStatic
        fun autoAccept(roomId:String, alias:String, name:String){
            CoroutineScope(Dispatchers.IO).launch{
                runCatching {
                    MtrxControl.instance?.currentSession?.let { session ->
                        session.joinRoom(roomId)
                    }
                }.onFailure {
                    Logger.w("Unexpected Error accept.",it)
                    // On a failed join, this skips the room reload and every event.
                    return@launch
                }
                Logger.i("Invite autoAccepted success! roomId $roomId")
                MtrxRooms.loadRooms()
                // Matches on contains, not on the prefix, so the community alias may appear
                // anywhere in the string.
                if(alias.contains(MtrxConstants.COMMUNITY_ROOM_PUBLIC_ALIAS)||
                    alias.contains(MtrxConstants.COMMUNITY_ROOM_ANNOUNCEMENT_ALIAS)){
                    val mtrx = MtrxControl.instance?:return@launch
                    // Waits two seconds before checking isActiveOnNewRoom by name or id.
                    // NewRoomCreated is posted only when that check passes, while EventInvitation
                    // is posted in every case.
                    delay(2000)
                    if(mtrx.isActiveOnNewRoom(name)||mtrx.isActiveOnNewRoom(roomId)) {
                        EventBus.getDefault().post(MtrxRooms.NewRoomCreated(roomId, false))
                    }
                    EventBus.getDefault().post(MtrxCommunity.EventInvitation(roomId, true))
                }
            }
        }
    }



    inner class MtrxInvitationEvent(@JvmField val roomId:String?, @JvmField val isAboutAccept:Boolean){
        /**
         * Failure paths pass a null roomId, so subscribers detect errors through this flag.
         */
        @JvmField val hasError = roomId == null
    }

    fun accept(){
        // After a successful join, it waits one second, refreshes invitations and then rooms, and
        // waits two more seconds before posting success.
        CoroutineScope(Dispatchers.Default).launch {
            val r = runCatching {
                MtrxControl.instance?.currentSession?.joinRoom(roomId,"invitation accept!")
            }
            r.onFailure {
                Logger.w("Unexecpted error on join a room", r.exceptionOrNull())
                EventBus.getDefault().post(MtrxInvitationEvent(null,true))
                return@launch
            }
            Logger.i("invite accepted. roomId $roomId")
            delay(1000)
            MtrxRooms.fetchInvitations()
            MtrxRooms.loadRooms()
            delay(2000)
            Logger.i("invite accepted. roomId $roomId Post Event")
            EventBus.getDefault().post(MtrxInvitationEvent(roomId,true))
        }
    }

    fun decline(){
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                MtrxControl.instance?.let {
                    it.currentSession?.getRoom(roomId)?.leave()
                }
            }.onSuccess {
                // A decline refreshes only the invitations, not the rooms, and posts its event
                // with isAboutAccept set to false.
                delay(1000)
                MtrxRooms.fetchInvitations()
                EventBus.getDefault().post(MtrxInvitationEvent(roomId,false))
            }.onFailure {
                Logger.w("Unexpected error decline invitation. RoomId $roomId",it)
                EventBus.getDefault().post(MtrxInvitationEvent(null,false))
            }
        }
    }
}
