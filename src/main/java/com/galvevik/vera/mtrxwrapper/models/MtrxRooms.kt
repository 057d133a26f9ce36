/*
 * Keeps a cached list and id map of joined Matrix rooms and wraps room lookup and creation,
 * reporting results through EventBus events instead of return values. fetch, fetchInvitations and
 * fetchSearch query the current session's room summaries and post RoomsList or InvitationList
 * events, while getRoom answers only from the cache that getRooms fills. The creation paths build
 * CreateRoomParams, first reusing an existing one-to-one or extended room when one matches. They
 * then hand off to executeCreateRoom, which creates the room in a background coroutine, forces a
 * cache refresh and posts NewRoomCreated. Most public entry points check MtrxControl.isReady first
 * and return early when it is false.
 */
package com.galvevik.vera.mtrxwrapper.models

import android.content.Context

import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.api.MtrxErrorManager
import com.galvevik.vera.mtrxwrapper.utils.Logger
import com.galvevik.vera.mtrxwrapper.utils.NamingHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.gallarel.android.sdk.api.failure.Failure
import org.gallarel.android.sdk.api.query.QueryStringValue
import org.gallarel.android.sdk.api.session.room.RoomSortOrder
import org.gallarel.android.sdk.api.session.room.members.RoomMemberQueryParams
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.RoomDirectoryVisibility
import org.gallarel.android.sdk.api.session.room.model.RoomHistoryVisibility
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomParams
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomPreset
import org.gallarel.android.sdk.api.query.RoomTagQueryFilter
import org.gallarel.android.sdk.api.session.room.roomSummaryQueryParams

class MtrxRooms {
    /**
     * RoomsList and InvitationList are distinct subclasses so EventBus, which delivers by event
     * class, can route room lists and invitation lists to different subscribers.
     */
    class RoomsList: ArrayList<MtrxRoom>()
    class InvitationList: ArrayList<MtrxInvitation>()

    companion object {
        /**
         * Cache of joined rooms, replaced wholesale by getRooms; it is in name order when
         * alphabetical sorting is on, otherwise in the session's activity order.
         */
        internal var roomsL: MutableList<MtrxRoom> = mutableListOf()
        /**
         * Same rooms as roomsL keyed by roomId; getRoom reads only from here, so a newly joined
         * room is not found until a getRooms pass has run.
         */
        private var roomsMap: MutableMap<String, MtrxRoom> = mutableMapOf()
        /**
         * Starts 3000 ms in the past so the first reload request is never caught by the 1000 ms
         * throttle in fetch.
         */
        private var lastFetchTimestamp: Long = System.currentTimeMillis() - 3000

        /**
         * Falls back to alphabetical sorting when no app context is available, otherwise follows
         * the stored setting.
         */
        private val isSortByName: Boolean
            get() {
                val appContext = MtrxControl.instance?.appContext
                return if (appContext == null) {
                    true
                }
                else {
                    MtrxSettings.isRoomsSortedAlphabetically(appContext)
                }
            }


        private fun makeAlias(destMatrixID: String): String {
            val myMatrixId = MtrxControl.instance?.myMtrxUserId
            if (myMatrixId == null) {
                Logger.w("WT? Cannot find my userId ? ")
                return "na"
            }
            val myAlias = mutableListOf<String>()
            val listMyAlias = myMatrixId.split(":")
            val myAliasResult = listMyAlias[0]
            Logger.d("myAlias result "+myAliasResult)
            myAlias.add(myAliasResult)

            val listDestAlias = destMatrixID.split(":")
            val destAliasResult = listDestAlias[0]
            Logger.d("Dest result "+destAliasResult)
            myAlias.add(destAliasResult)

            val orderedAliases = myAlias.sorted()
            var alias = MtrxRoom.ALIAS_DIRECT_CHAT_CREATION
            for (s in orderedAliases) {
                alias += s
            }

            val size = alias.toByteArray().size
            Logger.d("Create an alias with "+myMatrixId+"/"+destMatrixID+" Final Alias "+alias+" bytes "+size)
            return alias
        }

        /**
         * Queries summaries with INVITE membership and posts an InvitationList, which may be
         * empty; nothing is posted when not ready or when there is no session.
         */
        private suspend fun getInvitations() {
            if (!MtrxControl.isReady()) {
                Logger.i("Matrix not ready. Cannot fetch rooms. ")
                return
            }
            Logger.d("in getInvitation suspend. ")
            var session = MtrxControl.instance?.currentSession
            val roomQueryParams = roomSummaryQueryParams {
                memberships = listOf(Membership.INVITE)
            }
            val roomsSummary = session?.getRoomSummaries(roomQueryParams) ?: return
            val invitationListEvent = InvitationList()
            for (room in roomsSummary) {
                Logger.d("Invitation created // "+room.displayName+" "+room.roomId)
                invitationListEvent.add(MtrxInvitation(room))
            }
            EventBus.getDefault().post(invitationListEvent)
            Logger.d("out getInvitation suspend. ")
        }

        internal suspend fun loadRooms() {
            getRooms()
        }

        /**
         * Rebuilds the cache from JOIN summaries into fresh collections and assigns them at the
         * end instead of mutating the cached ones; with no session both become empty.
         */
        private suspend fun getRooms() {
            if (!MtrxControl.isReady()) {
                Logger.i("Matrix not ready. Cannot fetch rooms. ")
                return
            }
            // Read once so the query order and the later name sort agree even if the setting
            // changes during the run.
            val sortQ = isSortByName

            var session = MtrxControl.instance?.currentSession
            val roomQueryParams = roomSummaryQueryParams {
                memberships = listOf(Membership.JOIN)
            }
            val roomListToReturn = mutableListOf<MtrxRoom>()
            val roomMapToReturn = mutableMapOf<String, MtrxRoom>()

            if (session != null) {
                // When sorting by name the session is asked for no particular order, since the
                // list is re-sorted by name below; otherwise the activity order is kept as
                // returned.
                val roomsSummary = session.getRoomSummaries(roomQueryParams,
                    if (sortQ) RoomSortOrder.NONE else RoomSortOrder.ACTIVITY
                )
                val size = roomsSummary.size

                Logger.d("Has $size summary rooms")
                for (aSummary in roomsSummary) {
                    val start = System.currentTimeMillis()
                    val aRoom = MtrxRoom(aSummary)
                    val delta = System.currentTimeMillis() - start
                    Logger.d("Room created in $delta ms. " + "[name ${aSummary.displayName}] [id ${aSummary.roomId}] [alias ${aSummary.canonicalAlias}")
                    roomListToReturn.add(aRoom)
                    // A repeated roomId would overwrite the earlier map entry while the list keeps
                    // both.
                    roomMapToReturn[aSummary.roomId] = aRoom
                }
            }
            Logger.d("roomsList " + roomListToReturn.size)
            roomsL = if (sortQ) {
                roomListToReturn.sortedBy {it.name}.toMutableList()
            } else {
                roomListToReturn
            }

            roomsMap = roomMapToReturn.toMutableMap()
        }

        /**
         * Posts the room list as a RoomsList event. Without force and with a non-empty cache it
         * posts the cache at once; otherwise it reloads in a background coroutine and posts after
         * getRooms. Reload requests within 1000 ms of the previous one are dropped and post
         * nothing: a forced call at t=5000 sets the timestamp, one at t=5600 returns, and one at
         * t=6100 reloads.
         */
        @JvmStatic
        fun fetch(force: Boolean) {
            Logger.d("fetch . Get Rooms. force ? "+force)
            if (!force && roomsL.size > 0) {
                // A new RoomsList is built because subscribers receive by that type, while the
                // cache itself is a plain MutableList.
                val roomsToSend = RoomsList()
                roomsToSend.addAll(roomsL)
                EventBus.getDefault().post(roomsToSend)
                return
            }

            if (System.currentTimeMillis() - lastFetchTimestamp < 1000) {
                Logger.d("fetch . Discard. Already asked less of one second before.")
                return
            }
            // Set before launching, so the throttle counts from the request, not from when loading
            // finishes.
            lastFetchTimestamp = System.currentTimeMillis()
            CoroutineScope(Dispatchers.Default).launch {
                Logger.d("Get Rooms before")
                getRooms()
                val roomsToSend = RoomsList()
                Logger.d("Get Rooms after and post")
                roomsToSend.addAll(roomsL)
                EventBus.getDefault().post(roomsToSend)
            }
        }

        /**
         * Loads invitations off the caller's thread; the InvitationList event is posted from
         * inside getInvitations.
         */
        @JvmStatic
        fun fetchInvitations() {
            CoroutineScope(Dispatchers.Default).launch {
                Logger.d("Get Mtrx Rooms invitation. before")
                getInvitations()
                Logger.d("Get Mtrx Rooms invitation. after")
            }
        }

        /**
         * Runs on the caller's thread, matching joined rooms whose display name contains
         * searchText ignoring case, and posts them as a RoomsList, empty when nothing matches or
         * there is no session. The cache is left untouched.
         */
        @JvmStatic
        fun fetchSearch(searchText: String) {
            if (!MtrxControl.isReady()) {
                Logger.w("MxtrControl not ready. Unexpected. !!")
                return
            }
            var session = MtrxControl.instance?.currentSession
            val sortQ = isSortByName

            val roomQueryParams = roomSummaryQueryParams {
                memberships = listOf(Membership.JOIN)
                this.displayName = QueryStringValue.Contains(searchText, QueryStringValue.Case.INSENSITIVE)
            }

            val roomsSummary = session?.getRoomSummaries(roomQueryParams,
                if (sortQ) RoomSortOrder.NONE else RoomSortOrder.ACTIVITY
            )
            val roomsToSend = RoomsList()
            for (room in roomsSummary ?: listOf()) {
                val anMtrxRoom = MtrxRoom(room)
                roomsToSend.add(anMtrxRoom)
            }
            if (sortQ) {
                roomsToSend.sortBy { it.name }
            }
            EventBus.getDefault().post(roomsToSend)
        }


        /**
         * Cache-only lookup; a null id returns null.
         */
        @JvmStatic
        fun getRoom(roomId: String?): MtrxRoom? {
            if (roomId==null) {
                return null
            }
            else {
                return roomsMap[roomId]
            }
        }

        /**
         * Returns true when MtrxControl is not ready and false without a session. Otherwise it
         * reports whether the session's room has a member entry for the own user id, and a room
         * unknown to the session gives false.
         */
        @JvmStatic
        fun isMyselfMember(roomID: String): Boolean {
            if (!MtrxControl.isReady()) {
                Logger.w("MxtrControl not ready. Unexpected. !!")
                return true
            }

            val session = MtrxControl.instance?.currentSession
            return if (session!=null) {
                val room = session.getRoom(roomID)
                room?.getRoomMember(session.myUserId) != null

            }
            else {
                false
            }
        }

        /**
         * True when the session has any room summary matching a tag filter whose first flag is
         * true; false when not ready or without a session.
         */
        fun hasFavoriteRooms(): Boolean {
            if (!MtrxControl.isReady()) {
                Logger.w("MxtrControl not ready. Unexpected. !!")
                return false
            }

            val session = MtrxControl.instance?.currentSession
            return if (session==null) {
                false
            }
            else {
                val roomQueryParams = roomSummaryQueryParams {
                    roomTagQueryFilter = RoomTagQueryFilter(true, null, null)
                }
                val favRooms = session.getRoomSummaries(roomQueryParams)
                favRooms.isNotEmpty()
            }
        }



        /**
         * context is not read. The alias strips spaces from the name and appends "-asAlias", so
         * "Team Room" becomes "TeamRoom-asAlias". History is SHARED only for an unencrypted room
         * with visible history; every other combination gets INVITED.
         */
        private fun createParams(context: Context, name: String, topic: String?,
                                 matrixIds: List<String>, secure: Boolean, isHistoryVisible: Boolean): CreateRoomParams {
            //TODO do not use context here
            val params = CreateRoomParams().apply {
                this.name = name
                this.roomAliasName = name.replace(" ", "")+"-asAlias"
                this.topic = topic
                this.invitedUserIds.addAll(matrixIds)
                this.visibility = RoomDirectoryVisibility.PRIVATE
                if (secure) enableEncryption()
                historyVisibility = if (!secure && isHistoryVisible) RoomHistoryVisibility.SHARED else RoomHistoryVisibility.INVITED
            }
            return params
        }

        /**
         * Posts NewRoomCreated with the existing id when a direct room with destMatrixID is found;
         * otherwise creates a direct chat under the makeAlias alias. A missing encryption
         * attribute ends with NewRoomCreated(null) and an unexpected-error report.
         */
        @JvmStatic
        fun createOneToOneRoom(destMatrixID: String) {
            if (!MtrxControl.isReady()) {
                Logger.w("MtrxControl not ready. Unexpected!")
                EventBus.getDefault().post(NewRoomCreated(null))
                return
            }
            val exists = getOneToOneRoomId(destMatrixID)
            Logger.d("Creating one to one with "+destMatrixID+" already exists ? "+exists)
            if (exists != null) {
                val aRoom = getRoom(exists)
                // Only the cached MtrxRoom is un-hidden; if the room is not in the cache, getRoom
                // returns null and nothing changes.
                aRoom?.let {
                    if (it.isHidden) {
                        it.isHidden = false
                    }
                }

                // The existing id is posted without creating anything or refreshing the cache.
                EventBus.getDefault().post(NewRoomCreated(exists))
                return
            }

            var alias = makeAlias(destMatrixID)
            val isAllowed = MtrxControl.instance?.matrixAttributes?.isDirectEncryptedAllowed
            if (isAllowed == null) {
                EventBus.getDefault().post(NewRoomCreated(null))
                MtrxControl.instance?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
                return
            }
            val roomParams = CreateRoomParams()
            roomParams.setDirectMessage()
            roomParams.roomAliasName = alias

            // Encrypted direct chats limit history to invited members; unencrypted ones share it.
            if (isAllowed) {
                roomParams.enableEncryption()
                roomParams.historyVisibility = RoomHistoryVisibility.INVITED
            }
            else {
                roomParams.historyVisibility = RoomHistoryVisibility.SHARED
            }

            roomParams.invitedUserIds.add(destMatrixID)
            executeCreateRoom(roomParams)
        }

        /**
         * Prefers the session's own record of a direct room with the user, then falls back to a
         * summary looked up with the string makeAlias builds.
         */
        private fun getOneToOneRoomId(destMatrixID: String): String? {
            val oldRoomId = MtrxControl.instance?.currentSession?.getExistingDirectRoomWithUser(destMatrixID)
            if (oldRoomId!=null) {
                return oldRoomId
            }
            else {
                val alias = makeAlias(destMatrixID)
                val oldRoomSummary = MtrxControl.instance?.currentSession?.getRoomSummary(alias)
                return oldRoomSummary?.roomId
            }
        }

        /**
         * Creates a named room inviting matrixIds minus the own id, with history visible unless
         * encrypted. When not ready it returns without posting NewRoomCreated.
         */
        @JvmStatic
        fun createRoom(context: Context, name: String, topic: String?,
                       matrixIds: List<String>, secure: Boolean) {
            if (!MtrxControl.isReady()) {
                Logger.w("Cannot create a room. MtrxControl not ready. Unexpected!")
                return
            }
            val myMtrxUserId = MtrxControl.instance?.myMtrxUserId ?: "na"
            // Removes only entries equal to the own id; any other duplicates in matrixIds are
            // kept.
            val filteredIds = matrixIds.filter{
                it != myMtrxUserId
            }
            val roomParams = createParams(context, name, topic, filteredIds, secure, true)
            executeCreateRoom(roomParams)
        }

        // create room with no guest!
        @JvmStatic
        fun createRoom(context: Context, name: String, topic: String?, secure: Boolean, isHistoryVisible: Boolean) {
            // Same flow with no invitees and caller-chosen history visibility. The room still gets
            // the space-stripped "-asAlias" alias, so a server refusing it as in use is reported
            // by executeCreateRoom as a name clash.
            if (!MtrxControl.isReady()) {
                Logger.w("Cannot create a room. MtrxControl not ready. Unexpected!")
                return
            }
            val roomParams = createParams(context, name, topic, emptyList(), secure, isHistoryVisible)
            executeCreateRoom(roomParams)
        }



        // create an extended room
        @JvmStatic
        fun createDirectExtentedRoom(matrixIds: List<String>) {
            // Reuses an extended room whose member set exactly equals the invitees plus the own
            // user, else creates a trusted private chat inviting everyone but the own user. The
            // work runs in a background coroutine, and any thrown failure posts
            // NewRoomCreated(null, true).
            if (!MtrxControl.isReady()) {
                Logger.w("MtrxControl is not ready. This is unexpected")
                EventBus.getDefault().post(NewRoomCreated(null))
                return
            }
            // Sorted so getExtendedRoomId can compare against sorted member lists.
            val orderedInvitees = matrixIds.sorted()
            val job = CoroutineScope(Dispatchers.Default).launch {
                try {
                    val proposedRoomId = getExtendedRoomId(orderedInvitees)
                    val session = MtrxControl.instance?.currentSession
                    if (session == null) {
                        Logger.w("Error Mtrx not ready. Cannot create a room")
                        EventBus.getDefault().post(NewRoomCreated(null, true))
                        return@launch
                    }
                    if (proposedRoomId != null) {
                        EventBus.getDefault().post(NewRoomCreated(proposedRoomId))
                        return@launch
                    }
                    val roomParams = CreateRoomParams()

                    val myMtrxUserId = session.myUserId
                    // Filters the original unsorted list; order does not change who gets invited.
                    val myLess = matrixIds.filter {
                        it != myMtrxUserId
                    }

                    val extendedRoomName = NamingHelper.computeNameExtendedRoom(myLess, false)
                    Logger.d("Will create an extended room name $extendedRoomName")
                    // Encryption is simply off when the attribute is missing, whereas the
                    // one-to-one path aborts in that case.
                    val useEncyption =  MtrxControl.instance?.mtrxAttributes?.isDirectEncryptedAllowed ?: false

                    roomParams.apply {
                        this.preset = CreateRoomPreset.PRESET_TRUSTED_PRIVATE_CHAT
                        this.name = extendedRoomName
                        // Appending the current time in ms gives each extended room its own alias,
                        // so reuse depends on member matching rather than on the alias.
                        this.roomAliasName = MtrxRoom.ALIAS_DIRECT_EXTENDED_CHAT_CREATION + System.currentTimeMillis()
                        this.visibility = RoomDirectoryVisibility.PRIVATE
                        this.invitedUserIds.addAll(myLess)
                        if (useEncyption) {
                            enableEncryption()
                        }
                    }

                    // executeCreateRoom returns at once and reports from its own coroutine, so the
                    // log below only means the request was launched.
                    executeCreateRoom(roomParams)
                    Logger.d("Extended Room created successfully!")
                } catch (we: Throwable) {
                    Logger.w("Unexpected error on creation room " + we.message)
                    EventBus.getDefault().post(NewRoomCreated(null, true))
                }
            }
            job.start()
        }

        // Looks for an existing extended room whose members are exactly the given ids plus myself
        private fun getExtendedRoomId(matrixIds: List<String>): String? {
            val myMtrxUserId = MtrxControl.instance?.currentSession?.myUserId ?: ""
            val plusMe = matrixIds.toMutableList()
            if (!plusMe.contains(myMtrxUserId)) {
                plusMe.add(myMtrxUserId)
            }
            val orderedWithMe = plusMe.sorted()
            Logger.d("List invitees "+orderedWithMe)
            // Candidates are summaries whose canonical alias contains the extended-chat marker,
            // ignoring case.
            val roomQueryParams = roomSummaryQueryParams {
                this.canonicalAlias = QueryStringValue.Contains(MtrxRoom.ALIAS_DIRECT_EXTENDED_CHAT, QueryStringValue.Case.INSENSITIVE)
            }
            val extendedRoomsSummary = MtrxControl.instance?.currentSession?.getRoomSummaries(roomQueryParams)

            // Membership.all() counts members in every membership state, so someone who left or is
            // only invited still takes part in the comparison. Example: wanted [alice, bob,
            // carol]; a room listing alice, bob and carol matches, and one also listing dave does
            // not.
            val roomMembersParams = RoomMemberQueryParams(QueryStringValue.NoCondition, Membership.all(), QueryStringValue.NoCondition, false)
            var roomId: String? = null
            extendedRoomsSummary?.forEach {
                // Once a match is found the remaining summaries are skipped, so the first matching
                // room wins.
                if (roomId.isNullOrEmpty()) {
                    val theRoom = MtrxControl.instance?.currentSession?.getRoom(it.roomId)
                    val members = theRoom?.getRoomMembers(roomMembersParams)
                    val myMembersLess = members?.map {
                        it.userId
                    }?.sorted()
                    Logger.d("Search for extended. Room name "+it.displayName+"  "+it.canonicalAlias+" members "+ myMembersLess)
                    if (myMembersLess == orderedWithMe) {
                        Logger.d("Matching !  Room name "+it.displayName+"  "+it.roomId+" members "+ myMembersLess)
                        roomId = it.roomId
                    }
                }
            }

            return roomId
        }

        /**
         * Creates the room in a background coroutine on the current session and reports through
         * EventBus. When not ready or without a session it returns silently, posting nothing.
         */
        private fun executeCreateRoom(roomParams: CreateRoomParams) {
            if (!MtrxControl.isReady()) {
                Logger.w("MtrxControl not ready. Unexpected!")
                return
            }
            val session = MtrxControl.instance?.currentSession
            if (session == null) {
                Logger.w("No session! cannot create a room. ")
                return
            }
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    val roomId = session.createRoom(
                        roomParams
                    )
                    Logger.d(" [Room id created "+roomId+"]")
                    // After creation it waits 200 ms and forces a cache refresh, which is itself
                    // asynchronous and subject to the 1000 ms throttle. It then waits 500 ms more
                    // before posting the id, giving the refresh time to run, though nothing waits
                    // for it to finish.
                    delay(200)
                    fetch(true)
                    delay(500)
                    EventBus.getDefault().post(NewRoomCreated(roomId))
                }
                catch (we: Throwable) {
                    Logger.w("Error creation room. "+ we.message)
                    // The failure event goes out before the error report. A server error with code
                    // M_ROOM_IN_USE is reported through errorRoomCreation as a name already in
                    // use, and any other failure as unexpected.
                    EventBus.getDefault().post(NewRoomCreated(null, true))
                    if (we is Failure.ServerError && we.error.code == "M_ROOM_IN_USE") {
                        MtrxControl.instance?.mtrxErrorManager?.errorRoomCreation(MtrxErrorManager.ERROR_ROOM_CREATION_NAME_ALREADY_EXISTS)
                    }
                    else {
                        MtrxControl.instance?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
                    }
                }
            }
        }


    }

    class RoomSelected(@JvmField val roomId: String, @JvmField val roomName: String) {}
    /**
     * hasError defaults to true exactly when roomId is null; the failure paths also pass true
     * explicitly.
     */
    class NewRoomCreated(@JvmField val roomId: String?, @JvmField val hasError: Boolean = roomId==null) {}
}
