package com.galvevik.vera.mtrxwrapper.models

import com.galvevik.vera.mtrxwrapper.MtrxConstants
import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.utils.LinkIstraUtils
import com.galvevik.vera.mtrxwrapper.utils.Logger
import com.galvevik.vera.mtrxwrapper.utils.MtrxEventsHolder
import com.galvevik.vera.mtrxwrapper.utils.NamingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.gallarel.android.sdk.api.query.QueryStringValue
import org.gallarel.android.sdk.api.session.room.Room
import org.gallarel.android.sdk.api.session.room.members.RoomMemberQueryParams
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.PowerLevelsContent
import org.gallarel.android.sdk.api.session.room.model.RoomMemberSummary
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.powerlevels.PowerLevelsHelper
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.internal.di.MoshiProvider
import timber.log.Timber
import kotlin.jvm.JvmStatic

/**
 * Class that represents a room in Matrix
 * A room can be a group room, a direct chat.
 */
class MtrxRoom(r: RoomSummary) {



    /* ==========================================================================================
                                   Constants
     ========================================================================================== */

    companion object {
        const val WRITE_ALLOWED = 0;
        const val WRITE_NOT_ALLOWED_NO_POWER_TO = 18;
        const val WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT = 15;
        const val WRITE_NOT_ALLOWED_MEMBER_NOT_YET_JOINED = 17;

        /**
         * No notification are sent for this room
         */
        const val NOTIFICATION_MUTE = 2;

        /**
         * All messages triggers notification for this room
         */
        const val NOTIFICATION_ALL_MESSAGES = 0;

        /**
         * Only mentions and mentions with sound triggers notification for this room
         */
        const val NOTIFICATION_MENTIONS_ONLY = 1;

        /**
         * Room tag marking a room as hidden. It is read at construction and set or removed by
         * setHidden.
         */
        const val TAG_ROOM_HIDDEN = "ISTRA-HIDE";


        /**
         * Compared against the alias prefix produced in the constructor, which keeps the leading
         * "#" and the trailing underscore.
         */
        const val ALIAS_DIRECT_CHAT = "#privatedirect_";
        /**
         * Same prefix without the leading "#", the form of an alias local part.
         */
        const val ALIAS_DIRECT_CHAT_CREATION = "privatedirect_";

        const val ALIAS_DIRECT_EXTENDED_CHAT = "#privateextended_";
        const val ALIAS_DIRECT_EXTENDED_CHAT_CREATION = "privateextended_";

        /**
         * Matrix default levels: admin 100, moderator 50, user 0.
         */
        const val POWERLEVEL_ADMIN = 100;
        const val POWERLEVEL_MODERATOR = 50;
        const val POWERLEVEL_USER = 0;


        /**
         * @param roomId the room id
         * @return the requested room from the global MtrxRooms object
         */
        @JvmStatic
        fun getRoom(roomId : String) : MtrxRoom? {
            return MtrxRooms.getRoom(roomId);
        }

    }


    /* ==========================================================================================
                             Members and Constructor
     ========================================================================================== */

    @JvmField val roomId: String;
    @JvmField var topic: String ?= "";
    @JvmField var name: String ?= "";
    @JvmField var highlightsCount: Int;
    @JvmField var unreadMessages: Int;

    @JvmField val isEncrytped: Boolean;
    @JvmField val isDirectChat: Boolean;
    @JvmField val isDirectExtendedChat: Boolean;
    val isPublic: Boolean;
    @JvmField val isAnnouncement: Boolean;
    val isPublicGroup: Boolean;

    var urlAvatar: String ?= null;
    private var membersL = mutableListOf<MemberHeader>();
    private var lastEvent: MtrxMessage ?= null;
    var isFavorite: Boolean; private set;
    var isHidden: Boolean; internal set;



    /**
     * Constructor  : Contructs a new MtrxRoom from a RoomSummary object
     */
    init {
        roomId = r.roomId;
        name = ""
        topic = "";
        val displayName = r.displayName;
        val myId = MtrxControl.getInstance()?.getMyMtrxUserId();
        topic = r.topic ;

        highlightsCount = r.highlightCount;
        unreadMessages = r.notificationCount ;
        // Logs only rooms that have unread or highlighted messages.
        if ( highlightsCount + unreadMessages > 0 )
            Logger.d("Room Creation " + roomId + " " + displayName + "unread" +
                    "/highlights" + unreadMessages + "/" + highlightsCount)

        isEncrytped = r.isEncrypted

        // Construction fails for any membership that is not active, so callers building rooms from
        // summaries must catch this exception.
        if ( r.membership.isActive().not() ) {
            throw Exception("Not a room member: " + roomId + "  " + displayName + " membership "
                    + r.membership + " encrypted " + isEncrytped)
        }

        // The first entry of the alias list takes priority over the canonical alias when both
        // exist.
        var alias = if ( r.aliases.size > 0 ) r.aliases.get(0) else r.canonicalAlias ;
        // Reduces the alias to its prefix up to the first underscore, e.g.
        // "#privatedirect_abc:server" becomes "#privatedirect_". A null alias stays null, so every
        // room-type flag below is false.
        alias = alias?.let { it -> it.split("_")[0] + "_" }
        isAnnouncement = alias == MtrxConstants.COMMUNITY_ROOM_ANNOUNCEMENT_ALIAS ;
        isDirectChat =  alias == ALIAS_DIRECT_CHAT ;
        isDirectExtendedChat =  alias ==  ALIAS_DIRECT_EXTENDED_CHAT ;
        isPublic =  alias ==  MtrxConstants.COMMUNITY_ROOM_PUBLIC_ALIAS ;
        isPublicGroup = (alias == MtrxConstants.COMMUNITY_ROOM_GROUPEXTENSION_ALIAS) || (alias == MtrxConstants.COMMUNITY_ROOM_GROUPACD_ALIAS) ||
                (alias == MtrxConstants.COMMUNITY_ROOM_GROUPPAGING_ALIAS) ;

        urlAvatar = r.avatarUrl
        // Building the name needs the member ids, so the constructor blocks until members are
        // loaded when the cache is empty.
        if ( isDirectExtendedChat ) {
            var names = getMembersIds()
            name = NamingHelper.computeNameExtendedRoom(names,true)
        }
        else {
            // For a direct chat the name is the other user's display name. If that user or session
            // is not found it is null and the fallback below applies.
            name = if ( isDirectChat )  MtrxControl.getInstance()?.currentSession?.getUser(
                r.directUserId?:   ""
            )?.
                displayName else r.name
        }
        // Fallback order is the roomId, or the display name of the only other member when the room
        // looks like a direct chat. That lookup can still leave the name null.
        if ( name == null ) {
            Logger.w("NO name for this room !!! Unexpected " + roomId);
            val alias = r.canonicalAlias
            // A missing canonical alias is also treated as a possible direct chat.
            val mayBeDirectName =
                displayName.contains(ALIAS_DIRECT_CHAT) || alias == null || alias.contains(ALIAS_DIRECT_CHAT)
            var fallbackName: String? = roomId
            if ( mayBeDirectName ) {
                //try to find a better name
                if ( r.otherMemberIds.size ==  1 ) fallbackName = MtrxControl.getInstance()
                        ?.currentSession?.getUser(r.otherMemberIds.get(0))?.displayName
            }
            name = fallbackName
        }

        isFavorite = r.isFavorite
        isHidden = r.hasTag(MtrxRoom.TAG_ROOM_HIDDEN);
    }


    /* ==========================================================================================
                              SETTINGS
     ========================================================================================== */


    internal fun getPowerLevelContent() : PowerLevelsContent? {

        val room = MtrxControl.getInstance()?.getCurrentSession()?.getRoom(roomId) ?: return null
        // Reads the current "m.room.power_levels" state event of the room.
        val plELstate = room.getStateEvent("m.room.power_levels", QueryStringValue.NoCondition)
        var powerLevelsContent: PowerLevelsContent? = plELstate?.content?.
            let { it ->
                val moshi = MoshiProvider.providesMoshi()
                val adapter = moshi.adapter(PowerLevelsContent::class.java)

                // A parse failure yields null, which callers treat as "no power levels" (level 0,
                // or default content).
                try { adapter.fromJsonValue(it) ?: null }
                catch (e: Exception) { Timber.e(e, "To model failed : " + e ); null }

            }
        return powerLevelsContent

    }

    /**
     * @return true if current user has power user  level in this room
     */
    fun isMyselfHasPowerUser(): Boolean {
        val myId = MtrxControl.getInstance()?.getMyMtrxUserId()
        val power: Int = if ( myId != null ) getUserPowerLevelValue( myId ) else 0;
        // Threshold 80 means admins (100) qualify and moderators (50) do not.
        return power > 80;
    }


    /**
     * @return the power level of current user in this room
     */
    fun getMyPowerLevel(): Int {
        val myId = MtrxControl.getInstance()?.getMyMtrxUserId()
        return if ( myId != null ) getUserPowerLevelValue(myId) else 0
        ;
    }


    /**
     * Get power level for one user
     *
     * @param userId the user
     * @return user power level for one user int
     * @see .isMyselfHasPowerUser
     */
    private fun getUserPowerLevelValue(userId: String): Int {
        // Only the explicit users map is read. A user not listed there gets 0.
        return getPowerLevelContent()?.users?.get(userId) ?: 0
    }


    /* ==========================================================================================
                              LATEST EVENTS
     ========================================================================================== */


    /**
     * Update latest event to local cache
     */
    private fun updateLatestEvent(ev: TimelineEvent? ) {
        if ( ev == null ) return;
        Logger.i("Event " + ev.root);
        val previous = lastEvent ;

        // The event is formatted again only when its id changes, so repeated calls for the same
        // latest event reuse the cached message.
        if ((previous == null ) ||
                (ev.eventId != previous.id)) {
            lastEvent = MtrxMessageFormatter.formatMessage(ev, MtrxEventsHolder());
        }

    }

    /**
     * @return the latest message event in this room
     */
     fun getLatestEvent(): MtrxMessage? {
        val ev: TimelineEvent? = MtrxControl.getInstance()?.getCurrentSession()?.
            getRoomSummary(roomId)?.latestPreviewableEvent
        updateLatestEvent(ev);
         return lastEvent ;
     }



    /* ==========================================================================================
                             Ask a new room to invite members
     ========================================================================================== */

    /**
     * Invite list of users in this room
     * this must be a sequential task
     *
     * @param mtrxListUserId the list of user to be invited
     */
    fun invite(mtrxListUserId: List<String> ) {

        // Inviting is only attempted by power users. Others are refused here without any server
        // call.
        if ( isMyselfHasPowerUser() ) {
            if (!MtrxControl.isReady()) {
                 Logger.w("MtrxControl is not ready .Unexpected error")
                return
            }

            val room: Room = MtrxControl.getInstance()?.getCurrentSession()?.getRoom(roomId) ?: return

            // Invites run off the calling thread, one after another in list order. A failure is
            // logged and skipped, so the remaining ids are still invited.
            CoroutineScope(Dispatchers.IO).launch {

                 mtrxListUserId.forEach {
                     try {
                          Logger.d("Invite id " + it )
                         room.invite(it, null)
                              Logger.d("Invite success " + it )
                    } catch (t: Throwable) { Logger.w("Unexpected error on invite $it ${t.message}") }
                }

                //force update after invitation
                delay ( 2000 )
                getMembers(true)

            }


        }
        else Logger.w("This user is not allowed to invite in this room. Discard the invite.")

    }


    /** Hide this room in room list
     * Valid only for direct rooms or exclusive chat room
     * @param hide true or false
     */
     fun setHidden( hide : Boolean ) {
        Logger.enter()
        if ( isDirectChat || isDirectExtendedChat ) {
            if ( MtrxControl.isReady().not() ) { Logger.w("MtrxControl is not ready. This is unexpected") ; return }
            val room: RoomSummary = MtrxControl.getInstance()?.getCurrentSession()?.
                getRoomSummary(roomId) ?: run { Logger.w("Room not found. Unexpected!"); return }

            val isHiddenBySdk : Boolean =  room.hasTag(MtrxRoom.TAG_ROOM_HIDDEN)
            Logger.d("room SDK hidden tag ? ${isHiddenBySdk}" +
                    " . Request to hide ? ${hide} ")

            // Nothing to send when the server tag already matches. Only the local flag is aligned.
            if  (isHiddenBySdk == hide) { isHidden = hide; return }

            val mRoom: Room = MtrxControl.getInstance()?.getCurrentSession()?.
                getRoom(roomId) ?: run { Logger.w("Room is null. Unexpected. "); return}

            // Blocks the calling thread until the tag change call returns.
            runBlocking {
                // Tag order 0.5 is passed along with the hidden tag.
                if ( hide ) { mRoom.addTag(TAG_ROOM_HIDDEN, 0.5) }
                else { mRoom.deleteTag(TAG_ROOM_HIDDEN) }
                isHidden = hide
            }

        }
        else Logger.d("this room cannot be hidden. ")
    }

    /**
     * Leave the current group room for all others
     * For one2one, it is treated as hidden .
     * It is possible to hide and show anytime the hidden room.
     *
     */
    fun leave() {
        if ( isDirectChat ||  isDirectExtendedChat ) {
            // Direct rooms are never left, only hidden, so they can be shown again later.
            setHidden(true);
        }
        else {
            runBlocking {
                val currentRoom : Room? = MtrxControl.getInstance()?.getCurrentSession()?.getRoom(roomId)
                currentRoom?.leave(null)
                // refresh the room list after a short delay
                delay(200)
                MtrxRooms.fetch(true)
            }
        }

    }



    /** Add or Remove the favorite tag
     * @param favorite is true or false
     */
    fun setFavorite( favorite : Boolean) {

        if ( MtrxControl.isReady().not() ) { Logger.w("MtrxControl is not ready. This is unexpected") ; return }
        val room: RoomSummary = MtrxControl.getInstance()?.getCurrentSession()?.
            getRoomSummary(roomId) ?: run { Logger.w("Room not found. Unexpected!"); return }

        val isFavoriteBySdk : Boolean =  room.hasTag("m.favourite" )
        Logger.d("room SDK favorite ? ${isFavoriteBySdk}" +
                " . Request to favorite ? ${favorite} ")

        if  (isFavoriteBySdk == favorite) { isFavorite = favorite; return }

        val mRoom: Room = MtrxControl.getInstance()?.getCurrentSession()?.
            getRoom(roomId) ?: run { Logger.w("Room is null. Unexpected. "); return}

        runBlocking {
            if (favorite) {
                // "m.favourite" is the Matrix favourite tag name, with order 0.0.
                mRoom.addTag("m.favourite", 0.0)
            }
            else { mRoom.deleteTag("m.favourite") }
            isFavorite = favorite
        }


    }

    /**
     * @return true if I am able to write in this room.
     */
    fun canIwrite(): Boolean {

         val room = MtrxControl.getInstance()?.currentSession?.
            getRoomSummary(this.roomId) ?: return false
        // Only a joined member can write. An invited member gets false here.
        val iAmHere = room.membership == Membership.JOIN
         if ( !iAmHere) return false

        val myId = MtrxControl.getInstance()?.getMyMtrxUserId() ?: "";
        // Without a readable power-levels event the default content is used for the send check.
        val pp = PowerLevelsHelper(  getPowerLevelContent() ?: PowerLevelsContent() )
        return pp.isUserAllowedToSend( myId, false, null )

    }

    /**
     * Determined if I can write in this room with details
     * @return MtrxRoom.WRITE_ALLOWED  or  a reason
     *
     */
    fun canIWriteWithReason() : Int {
        // Every failure of canIwrite, including not being joined, is reported as
        // WRITE_NOT_ALLOWED_NO_POWER_TO.
        if ( ! canIwrite()) return WRITE_NOT_ALLOWED_NO_POWER_TO
        val myId = MtrxControl.getInstance()?.getMyMtrxUserId() ?: ""
        // In a direct chat, writing is blocked as soon as any other member has left, been banned
        // or has an unknown state.
        if (isDirectChat) {
            var mMembers = getInternalMembersList()
            // When the cache is empty, members are loaded synchronously on the calling thread
            // before checking.
            if ( mMembers.size == 0 ) { loadMembers();  mMembers = getInternalMembersList() }
            // keep the other members that are neither joined (0) nor invited (2)
            mMembers.filter {
                if (it.id == myId) false
                else if (it.state == MemberHeader.STATE_JOIN) false
                else if (it.state == MemberHeader.STATE_INVITE) false
                else true
            }.also {
                if (it.isNotEmpty()) return WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT
            }
        }

        return WRITE_ALLOWED;
     }

    /**
     * Test if we can delete definitively this room.
     * @return a boolean
     */
    fun canIdelete(): Boolean {
        // Deletion needs an announcement or public room and admin level (100 or more).
        return ( isAnnouncement || isPublic ) && getMyPowerLevel() >= POWERLEVEL_ADMIN
    }

    /**
     * Determine if I can leave this room as a user.
     * @return true if I can leave this room
     */
    fun canILeave(): Boolean {
        // Announcement rooms and public groups cannot be left by the user.
        return  (isAnnouncement || isPublicGroup ).not()
    }

    /**
     * Determine if I can move out members of this room.
     *
     * @return boolean
     */
    fun canIMoveOutMembers(): Boolean {
                // Removing members needs admin level (100 or more) and is never allowed in
                // announcement rooms.
                return  ( isAnnouncement ).not() && ( getMyPowerLevel() >=  POWERLEVEL_ADMIN )
    }


    /* ==========================================================================================
                               Members Load and management
     ========================================================================================== */


    /** Set the internal member list
     * @param freshList the list of members
     */
    private  fun setInternalMembersList( freshList: List<MemberHeader> ) {
        Logger.d("Blocking - set internal members list")
        // The cache is replaced wholesale, so a reload never keeps stale members.
        synchronized(membersL) {
            membersL.clear()
            membersL.addAll( freshList )
        }
        Logger.d("Blocking - set internal members list. Done!")

    }

    /** Get the internal member list
     *
     *  @return a copy of the locally cached members
     */
    private  fun getInternalMembersList( ): List<MemberHeader> {
        // Returns a copy so callers can iterate while the cache is being replaced.
        return  synchronized(membersL) { membersL.toList() }
    }


    /** Loads the members of this room from the current session and caches them.
     *
     */
    private fun loadMembers() {
        Logger.d("Enter load members. ")
        try {
            // Members of every membership are requested so that left, invited and banned members
            // get a state below.
            val params = RoomMemberQueryParams(
                QueryStringValue.NoCondition,
                Membership.all(),
                QueryStringValue.NoCondition,
                false
            )

            val membersList: List<RoomMemberSummary>? = MtrxControl.getInstance()
                ?.getCurrentSession()?.getRoom(roomId)?.getRoomMembers(params)

            // On a missing list the previous cache is kept unchanged.
            if (membersList == null) {
                Logger.w("No room member ? that unexpected! ");
                return;
            }

            val roomHeaderList: MutableList<MemberHeader> = ArrayList<MemberHeader>()
            val myId = MtrxControl.getInstance()?.getMyMtrxUserId()

            for ( member in membersList  ) {
                // Server-side members are excluded from the cached list.
                if ( LinkIstraUtils.isServerIstraMember( member.userId ) ) continue

                val am = ( member.userId == myId )
                // 0 joined, 1 left, 2 invited, 3 banned, 4 unknown
                val state = if ( member.membership == Membership.BAN ) MemberHeader.STATE_BAN
                else if (member.membership == Membership.INVITE ) MemberHeader.STATE_INVITE
                else if (member.membership == Membership.JOIN  ) MemberHeader.STATE_JOIN
                else if (member.membership == Membership.LEAVE  ||
                    member.membership == Membership.KNOCK ) MemberHeader.STATE_LEFT
                else MemberHeader.STATE_NA

                val mtxMember = MemberHeader( member.userId
                    , member.displayName ?: member.userId
                    , member.avatarUrl
                    , am, state,roomId
                )
                roomHeaderList.add ( mtxMember)

            }
            setInternalMembersList( roomHeaderList )

        } catch ( t: Throwable ) { Logger.w("Unexpected. ${t.message}" ); }

    }

    /**
     * This methods loads and posts members and cache it in this room. This method is aynchrone but internal list is synchronized.
     * If (force) is set, or if internal list is empty, loadMember method is caalled.
     *
     * @param force forces matrix SDK query override cached members.
     * @see getInternalMembersList()
     */
    fun getMembers( force : Boolean ) {

        Logger.d("Is this room is direct chat ? ${isDirectChat}")
        val mList: List<MemberHeader> = getInternalMembersList();
        // A non-empty cache is posted as a plain list, while a reload posts a MembersList.
        // EventBus matches subscribers by event type.
        if ( ( force.not() ) && (mList.size != 0) ) {
            EventBus.getDefault().post(mList)
            return ;
        }
        Logger.d("Load members before. ")
        // Loading and posting happen off the calling thread, so results only arrive through
        // EventBus.
        CoroutineScope( Dispatchers.IO).launch {
            loadMembers();
            val list = MembersList(getInternalMembersList())
            EventBus.getDefault().post(list);
        }


    }


    fun getMembersIds():  List<String> {

        // Loads only when the cache is empty. runBlocking makes the caller wait until loading has
        // finished.
        val job = CoroutineScope(Dispatchers.IO).launch  {
            if ( membersL.size == 0 )  { loadMembers(); Logger.d("LoadMembers are now synchronous ! " + Unit ) };
        }
        runBlocking { job.join() }

        val list: List<MemberHeader> = getInternalMembersList();
        var names: MutableList<String> = mutableListOf()
        list.forEach { names.add(it.id) }
        return names ;
    }

    /**
     * Test if this matrix id is part of the list of available people in this room. This method does not test only presence in
     * room but also if this jid can receive new messages.
     *
     * @param matrixId the matrix longId to test
     * @return a boolean value. If true, this jid is a member of this room and its membership status is join or invitation .
     */
    fun isInMemberListAndActive( matrixId : String ) : Boolean {

        val job = CoroutineScope(Dispatchers.Default).launch  {
            if ( membersL.size == 0 )  { loadMembers(); Logger.d("LoadMembers are now synchronous ! " + Unit ) };
        }
        runBlocking { job.join() }
        val list: List<MemberHeader> = getInternalMembersList();
        // joined (0) or invited (2)
        val filterList = list.filter { it.id == matrixId && ( ( it.state == MemberHeader.STATE_JOIN ) || (it.state == MemberHeader.STATE_INVITE )  )   }
        return ( filterList.isNotEmpty() )

    }

    /**
     * @param matrixId mt long id to find
     * @return The memberHeader by matching id. if not found, it returns null
     */
    fun getMember( matrixId : String ) : MemberHeader? {

        // Same blocking load-if-empty as getMembersIds before the lookup.
        val job = CoroutineScope(Dispatchers.Default).launch  {
            if ( membersL.size == 0 )  { loadMembers(); }
        }
        runBlocking { job.join() }

        val list: List<MemberHeader> = getInternalMembersList();
        val filterList = list.filter { it.id == matrixId }
        return filterList.firstOrNull()
    }

    /**
     * Update room topic and post the MtrxRoom on {@EventBus}.
     * @param nTopic new topic for this room
     */
    fun setTopic( nTopic: String?) {
        val room: Room = MtrxControl.getInstance()?.getCurrentSession()?.getRoom(roomId) ?:
            run {
                Logger.w("Unexpected. That room is not found. Cannot upgate topic. " + roomId);
                return;
            }

        // The local topic is changed and the room posted only after the server update succeeds. A
        // null topic is sent as an empty one.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                room?.updateTopic(nTopic?:"")
                topic = nTopic?:""
                Logger.d ( "that " +topic )
                EventBus.getDefault().post(this@MtrxRoom)
            }
            catch (tr: Throwable) { Logger.w("Unexpected error updating topic ${tr.message}") }
        }

    }

    fun setName(nName: String?) {

        // Direct chat names come from the other user, so renaming is refused.
        if ( isDirectChat ) { Logger.w ( "Cannot update name room for one to one!" ) ; return }

        // Null or blank names are rejected before any server call.
        if ( (nName == null ) || (nName.isNullOrBlank() ) ) { Logger.w ( "Cannot modify name by an empty name!" ) ; return }

        val room: Room = MtrxControl.getInstance()?.getCurrentSession()?.getRoom(roomId) ?:
            run {
                Logger.w("Unexpected. That room is not found. Cannot upgate topic. " + roomId)
                return
            }
        // As for the topic, the local name and the post follow a successful server update only.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                room?.updateName(nName)
                name = nName
                Logger.d ( "that " +name )
                EventBus.getDefault().post(this@MtrxRoom)
            }
            catch (tr: Throwable) { Logger.w("Unexpected error updating topic ${tr.message}") }
        }


    }

    override fun toString(): String {
        return    super.toString() + "Id " + roomId  + " name : " + name +
                " isDirectChat :" + isDirectChat + " isDirectExtendedChat :" + isDirectExtendedChat +
                " unreadMessages : " + unreadMessages + " topic : " + topic + " avatar: " + urlAvatar ;
    }

    /**
     * List of members posted on the EventBus
     */
    class MembersList( mList : List<MemberHeader> ) : ArrayList<MemberHeader> ( mList) {

        /**
         * @return true if at least one member is not an internal user
         */
        fun hasExternalMembers(): Boolean { return  filter { it.isInternalUser.not() }.isNotEmpty()  }


    }


}
