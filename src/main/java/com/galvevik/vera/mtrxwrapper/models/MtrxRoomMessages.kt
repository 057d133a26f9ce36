/*
 * Turns a chat room's timeline into app message objects and sends them to the UI over EventBus.
 * fetchMessages opens a snapshot timeline, or pages backwards once it exists, and searchThread
 * opens a second, larger timeline for one thread. Both listeners sort each event by its
 * displayIndex watermarks and its id maps. An event is either history, posted as a list, or a
 * local echo, the server copy of this session's own send, or a new message from someone else, each
 * posted as a NewMessage; each update then marks the room read. The companion's static helpers
 * send, reply, delete, search and format messages through the current session, and destroy removes
 * the listeners and disposes the timelines.
 */
package com.galvevik.vera.mtrxwrapper.models

import android.content.Context
import android.database.Cursor
import android.graphics.Rect
import android.net.Uri
import android.provider.OpenableColumns
import android.text.TextUtils

import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.utils.Logger
import com.galvevik.vera.mtrxwrapper.utils.MtrxEventsHolder
import com.galvevik.vera.mtrxwrapper.utils.MtrxMessageReceipts
import com.galvevik.vera.mtrxwrapper.utils.MtrxVideoCompressor

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.gallarel.android.sdk.api.session.content.ContentAttachmentData
import org.gallarel.android.sdk.api.session.events.model.EventType
import org.gallarel.android.sdk.api.session.room.read.ReadService
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineSettings

/**
 * Holds the state both timeline listeners share, the id maps and the display-index watermarks, so
 * they stay consistent for one room; pEventID is passed as the initial event id to createTimeline.
 */
class MtrxRoomMessages(pRoomId: String, pEventID: String?) {


    //Fetch and manage ALL messages for a given room
    private val roomId = pRoomId
    /**
     * searchThread overwrites this with the thread root id, so a fetchMessages that first creates
     * the snapshot timeline afterwards is anchored at that root.
     */
    private var eventID = pEventID
    /**
     * Used both as the size of the first snapshot timeline and as the page size of every later
     * backward pagination.
     */
    private val initSize = 20
    /**
     * Size of the thread timeline that searchThread opens.
     */
    private val searchInitSize = 3000

    //Holds ALL new messages for current session
    private val messageTransactionMap = HashMap<String, Long>(0) //<TransactionId, tempID>
    /**
     * Every event id already turned into a message goes in here, keyed by event id, with either
     * its transaction id (local echoes) or the id itself as value; both listeners read and write
     * it.
     */
    private val eventTransactionMap = HashMap<String, String>(0) //<EventId, TransactionId>
    private val sendingTransactionMap = HashMap<String, Long>(0) //<TransactionId, tempID>
    
    /**
     * Passed to every formatMessage call of this instance, so replacement tracking carries across
     * updates and across both timelines.
     */
    private val eventReplaced = MtrxEventsHolder()

    /**
     * The display-index watermarks start at MAX_VALUE so the first snapshot takes every event as
     * history. After it and after each batch that added history, indexOldDisplayValue drops to
     * the last snapshot entry's index, so later updates only take events below it as history.
     */
    private var indexOldDisplayValue = Integer.MAX_VALUE
    private var index0DisplayValue = Integer.MAX_VALUE
    private var indexNDisplayValue =  Integer.MAX_VALUE
    /**
     * Highest displayIndex emitted so far; an unmatched event is taken as a new message from
     * someone else only when its displayIndex is above this.
     */
    private var indexNewDisplayValue = 0

    private var timeLineSearch: Timeline? = null
    /**
     * Created lazily by fetchMessages and searchThread; destroy releases them.
     */
    private var timeLineSnapshot: Timeline? = null

    /**
     * Set once markAsRead has been issued, which makes non-forced resetCounter calls return; the
     * listeners force the call on every update.
     */
    private var resetCounters = false

    private var snapshotEventId: String? = null
    companion object {

        //All members join a given room
        private val membersJoinMap = HashMap<String,Long>(0) //<UserId, TS when user join map>
        /**
         * Returns the map itself, so callers see and change the shared state.
         */
        fun getMembersJoinMap(): HashMap<String, Long> {
            return membersJoinMap
        }

        private fun logTimelineEvent(message: TimelineEvent, label: String){
        }

        /**
         * Returns a two-element array of avatar url and display name; both are null when the room
         * or the member is not found.
         */
        private fun getSenderAttributes(roomId: String, senderID:String): Array<String?> {
            if (MtrxRooms.getRoom(roomId)==null) {
                return arrayOf(null,null)
            }
            val room = MtrxRooms.getRoom(roomId)
            val sender = room!!.getMember(senderID)
            if (sender!=null) {
                return arrayOf(sender.urlAvatar, sender.name)
            }
            return arrayOf(null,null)
        }


        /**
         * Prefers the provider's DISPLAY_NAME for content uris and falls back to the last path
         * segment. Example: a path "/storage/x/photo.jpg" gives "photo.jpg", and a path with no
         * slash is returned whole. The result is null only when the uri is null or has no path.
         */
        private fun getFileName(context: Context?, uri: Uri?): String? {
            var result: String? = null
            if (uri != null && "content" == uri.scheme) {
                val cursor: Cursor? = context?.getContentResolver()?.query(uri, null, null, null, null)
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                } finally {
                    // Runs even when reading the row throws, so the cursor is never left open.
                    cursor?.close()
                }
            }
            // Also reached for content uris whose query gave no cursor, no row or a null name.
            if (uri != null && result == null) {
                result = uri.path
                if (result != null) {
                    val cut = result.lastIndexOf('/')
                    if (cut != -1) {
                        result = result.substring(cut + 1)
                    }
                }
            }
            return result
        }

        /**
         * Runs a server search on the IO dispatcher, loads and formats the full event for each
         * hit, and posts a MtrxRoomMessagesSearchList, possibly empty. Null text or roomId are
         * sent as empty strings, and exceptions are caught and only logged, in which case no list
         * is posted.
         */
        @JvmStatic
        fun searchMessages(text: String?, roomId: String?) {
            // Read before the coroutine starts; when it is null, searchResults is null, the loop
            // is skipped and an empty list is still posted.
            var session = MtrxControl.instance?.currentSession
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    var searchResults = session?.searchService()?.search(
                        text ?: "",
                        roomId ?: "",
                        null,
                        true,
                        20,
                        1,
                        1,
                        false
                    )
                    var messagesList: MtrxRoomMessagesSearchList<MtrxMessage> =
                        MtrxRoomMessagesSearchList<MtrxMessage>()
                    if (!searchResults?.results.isNullOrEmpty()) {
                        for (senderResults in searchResults?.results!!) {
                            var event = session!!.getEvent(roomId.toString(),senderResults.event.eventId.toString())
                            var msg = MtrxMessageFormatter.formatTypeMessage(
                                event,
                                null
                            )
                            // Hits the formatter cannot map are dropped, so the list can be
                            // shorter than the results.
                            if (msg != null) {
                                messagesList.add(msg)
                            }
                        }
                    }
                    EventBus.getDefault().post(messagesList)
                }.onSuccess {
                    Logger.d("Message found in " + roomId)
                }.onFailure {
                    Logger.w("No message found in " + roomId, it)
                }
            }
        }

        /**
         * The attachment type comes from the resolved mime type: image and audio types get their
         * own type and anything else, including an unknown type, is sent as a plain file.
         */
        @JvmStatic
        fun sendFileMessage(roomId: String, uri: Uri?, mime: String?) {
            if (uri==null) {
                Logger.w("Cannot send file message uri is null")
                return
            }
            // The content resolver's answer wins; the file name is only consulted when it returns
            // null.
            val mimeType = MtrxControl.instance?.appContext?.contentResolver?.getType(uri)
            val fileMimeTypeString = mimeType
            val filename = getFileName(MtrxControl.instance?.appContext, uri)

            val mimeType2 = fileMimeTypeString ?: if (filename?.split(".")?.getOrNull(1) != null) { // file names are formated : something.png
                if ("jpg" == filename.split(".").get(1).lowercase(Locale.getDefault())) { "image/jpg" }
                else if ("png" == filename.split(".").get(1).lowercase(Locale.getDefault())) { "image/png" }
                else  { "*/*" }
            } else {
                null
            }
            Logger.d("mimeType: $mimeType2 $filename")

            val attachmentType = when {
                mimeType2?.startsWith("image") == true -> ContentAttachmentData.Type.IMAGE
                mimeType2?.startsWith("audio") == true -> ContentAttachmentData.Type.AUDIO
                else -> ContentAttachmentData.Type.FILE
            }


            // Size and dimensions are left as 0 and null here.
            val attachmentData = ContentAttachmentData(
                size = 0,
                height = null,
                width = null,
                name = filename,
                queryUri = uri,
                mimeType = mimeType2,
                type = attachmentType
            )

            MtrxControl.instance?.currentSession?.getRoom(roomId)
                ?.sendMedia(attachmentData, true, setOf(setOf(MtrxControl.instance?.currentSession?.getRoom(roomId)).toString()))
        }

        /**
         * Compresses the video first and sends the compressed uri; the mime type is taken from the
         * caller as given, and the method returns without logging when there is no app context.
         */
        @JvmStatic
        fun sendVideoMessage(roomId: String, uri: Uri?, mimeType: String?) {
            if (uri==null) {
                Logger.w("Cannot send file message uri is null")
                return
            }
            val fileMimeTypeString = mimeType
            val filename = getFileName(MtrxControl.instance?.appContext, uri)
            val compressor = MtrxVideoCompressor()
            val appContext = MtrxControl.instance?.appContext
            if (appContext == null) {
                return
            }
            // compress runs inside this coroutine, so the send only happens after compression has
            // returned a uri.
            CoroutineScope(Dispatchers.Main).launch {
                val compressedUri = compressor.compress(appContext, uri)

                val attachmentType = ContentAttachmentData.Type.VIDEO
                val attachmentData = ContentAttachmentData(
                    size = 0,
                    height = null,
                    width = null,
                    name = filename,
                    queryUri = compressedUri,
                    mimeType = fileMimeTypeString,
                    type = attachmentType
                )

                MtrxControl.instance?.currentSession?.getRoom(roomId)
                    ?.sendMedia(attachmentData, false, setOf(setOf(MtrxControl.instance?.currentSession?.getRoom(roomId)).toString()))
            }
        }
        /**
         * Needs both uri and rect to be non-null, then hands over to sendFileMessage, which works
         * out the mime and attachment types itself.
         */
        @JvmStatic
        fun sendImageMessage(roomId: String, uri: Uri?, rect: Rect?) {
            if (uri!=null && rect!=null) {
                sendFileMessage(roomId, uri, "*/*")
            } else {
                Logger.w("Cannot send message URI ")
            }
        }

        /**
         * Sends plain text with msgtype m.text; nothing happens when there is no session or room.
         */
        @JvmStatic
        fun sendTextMessage(roomId: String, text: String) {
            MtrxControl.instance?.currentSession?.getRoom(roomId)?.sendTextMessage(text, "m.text")
        }
        /**
         * Sends the reply as a raw message event whose content comes from replyToJSONDictionary; a
         * null originalMsg still sends, with null reference fields.
         */
        @JvmStatic
        fun replyTo(roomId:String?, originalMsg: MtrxMessage?, response: String?) {
            if (roomId==null) {
                Logger.w("Unexpected roomId is null!")
                return
            }
            MtrxControl.instance?.currentSession?.getRoom(roomId)?.sendEvent(
                EventType.MESSAGE,
                replyToJSONDictionary(originalMsg, response)
            )
        }



        /**
         * Builds content in which body holds the reply text and formatted_body holds the JSON of
         * the thread reference, marked by the custom format value so the listeners can recognise
         * replies.
         */
        private fun replyToJSONDictionary(
            originalMsg: MtrxMessage?,
            response: String?
        ): Map<String, Any> {
            val content = HashMap<String, Any>()
            var messageData = MtrxMessage.RepliedThread()
            messageData.root = MtrxMessage.RootMessage()
            // Keeps replies in one thread. Example: replying to B, itself a reply under root A,
            // gives root A and reply B; replying to A directly gives root A and reply A.
            messageData.root!!.eventId = if (originalMsg?.repliedThread != null) {
                originalMsg.repliedThread!!.root?.eventId
            } else {
                originalMsg?.id
            }
            messageData.reply = MtrxMessage.RepliedMessage()
            messageData.reply!!.eventId = originalMsg?.id
            messageData.reply!!.content =  originalMsg?.text
            messageData.reply!!.displayName = originalMsg?.senderDisplayName
            messageData.reply!!.memberId = originalMsg?.senderId
            // A missing timestamp is stored as 0.
            messageData.reply!!.timestamp = originalMsg?.timestamp ?: 0

            // A null response becomes the text "null" through toString.
            content["body"] = response.toString()
            content["format"] = MtrxMessage.FORMAT_GALVEVIK_REPLY
            content["formatted_body"] = messageData.toJson()
            content["msgtype"] = "m.text"
            return content
        }

        /**
         * Checks readiness, room and event synchronously, then redacts on the IO dispatcher;
         * failures there are only logged and nothing is reported to the caller.
         */
        @JvmStatic
        fun deleteMessage(eventId: String, roomId: String) {
            if (!MtrxControl.isReady()) {
                Logger.w("MxtrControl not ready. Unexpected. !!")
                return
            }
            val room = MtrxControl.instance?.currentSession?.getRoom(roomId)
            if (room==null) {
                Logger.w("Room $roomId not found")
                return
            }
            val timelineEvent = room.getTimeLineEvent(eventId)
            if (timelineEvent==null) {
                Logger.w("Event $eventId not found")
                return
            }

            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    room.redactEvent(timelineEvent.root, "Delete message $eventId $roomId")
                }.onSuccess {
                    Logger.d("Message deleted $eventId $roomId")
                }.onFailure {
                    Logger.w("Unexpected error cannot delete message $eventId $roomId",it)

                }
            }
        }
        /**
         * Formats a single event synchronously, returning null when the control is not ready, the
         * room is unknown or the event is not found.
         */
        @JvmStatic
        fun getFormatedMessage(eventId: String?, roomId: String?): MtrxMessage? {
            if (!MtrxControl.isReady()) {
                Logger.w("MxtrControl not ready. Unexpected. !!")
                return null
            }
            val room = MtrxControl.instance?.currentSession?.getRoom(roomId.toString())
            if (room==null) {
                Logger.w("Room $roomId not found")
                return null
            }
            val timelineEvent = room.getTimeLineEvent(eventId.toString())
            if (timelineEvent==null) {
                Logger.w("Event $eventId not found")
                return null
            }
            // A fresh MtrxEventsHolder is used here, so this result does not share replacement
            // state with any instance.
            return MtrxMessageFormatter.formatMessage(timelineEvent, MtrxEventsHolder())
        }
    }

    /**
     * A separate list class so EventBus subscribers can tell room pages from search results by
     * type; removeAt only delegates.
     */
    class MtrxRoomMessagesList<MtrxMessage>: ArrayList<MtrxMessage>() {

        override fun removeAt(index: Int): MtrxMessage {
            return super.removeAt(index)
        }
    }

    class MtrxRoomMessagesSearchList<MtrxMessage>: ArrayList<MtrxMessage>() {

        override fun removeAt(index: Int): MtrxMessage {
            return super.removeAt(index)
        }
    }

    /**
     * Posted for a single message whose send state changed; the two-argument constructor sets
     * errorReason to 0.
     */
    class NewMessage {

        companion object {
            const val SENDING = 0.toShort()  //Local Message. Waiting to be send to SDK.
            const val RECEIVED = 1.toShort() //Message received  is new message for room.The message system has a valid eventId.
            const val SENT = 2.toShort()
            const val SEND_ERROR =  3.toShort()
            const val ROUNDTRIP_COMPLETE = 4.toShort() //Sent message received is replaced from a local message. The new message contains the delivery status
            const val ERROR_REASON_NETWORK_ERROR = 100.toShort()
            const val ERROR_REASON_FILE_TOO_LARGE = 101.toShort()
            const val ERROR_REASON_UNKNOWN = 102.toShort()
            const val ERROR_REASON_INVALID_FORMAT = 103.toShort()
        }
        @JvmField val msg: MtrxMessage
        @JvmField val state: Short
        @JvmField val errorReason: Short
        constructor(newMsg: MtrxMessage, state: Short) {
            msg = newMsg
            this.state = state
            errorReason = 0
        }
        constructor(newMsg: MtrxMessage, errorState: Short, errorReason: Short) {
            msg = newMsg
            state = errorState
            this.errorReason = errorReason
        }
    }
    /**
     * Carries the event id of a message the snapshot listener found redacted.
     */
    class DeletedMessage(@JvmField val redacts: String) {
    }

    /**
     * Listeners are removed before dispose so that neither timeline posts any further updates.
     */
    fun destroy() {
        if (timeLineSnapshot!=null) {
            timeLineSnapshot?.removeAllListeners()
            timeLineSnapshot?.dispose()
        }
        if (timeLineSearch!=null) {
            timeLineSearch?.removeAllListeners()
            timeLineSearch?.dispose()
        }
    }

    fun roomExist(): Boolean {
        return MtrxRooms.getRoom(roomId)!=null
    }

    /**
     * Returns false until fetchMessages has created the snapshot timeline.
     */
    fun hasOlderMessages(): Boolean {
        return timeLineSnapshot?.hasMoreToLoad(Timeline.Direction.BACKWARDS)?: false
    }

    /**
     * Non-forced calls return once a mark has already been issued; forced calls always mark again.
     * The flag is set only after a room was found on the IO dispatcher.
     */
    private fun resetCounter(force: Boolean) {
        if (!force) {
            if (resetCounters) {
                return
            }
        }
        if (!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready!!! ")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val room = MtrxControl.instance?.currentSession?.getRoom(roomId)
            if (room != null) {
                room.markAsRead(
                    ReadService.MarkAsReadParams.BOTH
                )
                resetCounters = true
            }
        }
    }

    //Fetch 1st 20 for current room
    fun fetchMessages() {
        // The first call creates and starts the snapshot timeline with its listener; each later
        // call pages back initSize more events, and when none are left it posts an empty list so
        // the UI still gets an answer.
        Logger.d("Fetch messages for room - EventID $eventID")
        if (timeLineSnapshot==null) {
            timeLineSnapshot=MtrxControl.instance?.currentSession?.getRoom(roomId)
                ?.createTimeline(eventID, TimelineSettings(initSize, true))
            timeLineSnapshot?.start()
            timeLineSnapshot?.addListener(snapshotTimelineListener)

        } else {
            if (timeLineSnapshot!!.hasMoreToLoad(Timeline.Direction.BACKWARDS)) {
                timeLineSnapshot!!.paginate(Timeline.Direction.BACKWARDS, initSize)
            } else {
                EventBus.getDefault()
                    .post(MtrxRoomMessagesList<MtrxMessage>())
            }
        }
    }

    //Thread snapshot. Next 3000 events
    fun searchThread(roomId: String, idRootEvent: String) {
        // Blank arguments get an empty list posted instead of a timeline. Only the first valid
        // call creates the timeline; later calls only change eventID, which the search listener
        // filters on at its next update.
        Logger.d("Search thread roomId $roomId idRootEvent $idRootEvent")
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(idRootEvent)) {
            Logger.w("Cannot execute searchTread. invalid paramters")
            EventBus.getDefault()
                .post(
                    MtrxRoomMessagesList<MtrxMessage>()
                )
            return
        }

        eventID = idRootEvent

        if (timeLineSearch == null) {
            timeLineSearch=MtrxControl.instance?.currentSession?.getRoom(roomId)
                ?.createTimeline(eventID, TimelineSettings(searchInitSize, true))
            timeLineSearch?.start()
            timeLineSearch?.addListener(searchTimelineListener)
        } else {
            if (timeLineSearch==null) {
                Logger.w("timeLineSearch null. Unexpected!")
            }
        }
    }

    /**
     * Receives updates of the thread timeline opened by searchThread.
     */
    private val searchTimelineListener = object : Timeline.Listener {

        override fun onTimelineFailure(throwable: Throwable) {
            Logger.w("timeLineFailure ", throwable)
        }

        override fun onNewTimelineEvents(eventIds: List<String>) {
        }
        // Keeps only the thread root and events in the reply format, then sorts them like the
        // snapshot listener does, but a reply is only emitted when its thread root id equals
        // eventID.
        override fun onTimelineUpdated(snapshot: List<TimelineEvent>) {
            var messagesList = MtrxRoomMessagesList<MtrxMessage>()
            //Add new messages to main messages list
            var isThread = false
            for (message in snapshot) {
                if (eventID == message.eventId) {
                    isThread = true
                } else {
                    // Reset for each event, so a non-matching event after the root is still
                    // skipped.
                    isThread = message.root.getClearContent()?.get("format") == MtrxMessage.FORMAT_GALVEVIK_REPLY
                }
                if (!isThread) {
                    continue
                }
                //search messages or thread is only updated once to avoid multiple messages dublication
                if(!eventTransactionMap.containsKey(message.eventId) && message.displayIndex<indexOldDisplayValue && !message.eventId.contains("local")){
                    eventTransactionMap.put(message.eventId,message.eventId)
                    if (eventID == message.eventId) {
                        val sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                        if (sdkMessage != null) {
                            // The snapshot runs newest first, so inserting at 0 leaves the list
                            // oldest first; displayIndex 30, 29, 28 ends up as 28, 29, 30.
                            messagesList.add(0, sdkMessage!!)
                        }
                    } else {
                        if (message.root.getClearContent()?.get("format") == MtrxMessage.FORMAT_GALVEVIK_REPLY) {
                            val sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                            if (sdkMessage?.repliedThread?.root != null && sdkMessage != null) {
                                if (eventID == sdkMessage?.repliedThread?.root?.eventId) {
                                    messagesList.add(0, sdkMessage!!)
                                }
                            }
                        }
                    }
                } else if (!eventTransactionMap.containsKey(message.eventId) && message.eventId.contains("local")){ //Local element
                    if (message.root.getClearContent()?.get("format") != MtrxMessage.FORMAT_GALVEVIK_REPLY) {
                        continue
                    }
                    val tempTransactionMapId = System.currentTimeMillis()
                    //Forward message UI to see as sending
                    if (message.root.unsignedData?.transactionId!=null) {
                        eventTransactionMap.put(message.eventId,message.root.unsignedData?.transactionId.toString())
                        messageTransactionMap.put(message.root.unsignedData?.transactionId.toString(), tempTransactionMapId)
                    } else {
                        eventTransactionMap.put(message.eventId,message.eventId)
                    }
                    val sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                    if (sdkMessage?.repliedThread?.root != null && sdkMessage != null) {
                        if (eventID == sdkMessage?.repliedThread?.root?.eventId) {
                            sdkMessage.transactionID = tempTransactionMapId
                            EventBus.getDefault().post(NewMessage(sdkMessage, NewMessage.SENDING))
                        }
                    }
                } else if(!eventTransactionMap.containsKey(message.eventId) && !message.eventId.contains("local")){
                    // A match here means the server copy of a reply this session sent in the
                    // thread.
                    var tempId = messageTransactionMap.get(message.root.unsignedData?.transactionId.toString())
                    if (tempId!=null) {
                        if (message.displayIndex>0) {
                            indexNewDisplayValue = message.displayIndex
                        }
                        eventTransactionMap.put(message.eventId,message.eventId)
                        val sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                        if (sdkMessage?.repliedThread?.root != null && sdkMessage != null) {
                            if (eventID == sdkMessage?.repliedThread?.root?.eventId) {
                                sdkMessage.transactionID = messageTransactionMap.getOrDefault(message.root.unsignedData?.transactionId.toString(),System.currentTimeMillis())
                                EventBus.getDefault().post(NewMessage(sdkMessage, NewMessage.ROUNDTRIP_COMPLETE))
                            }
                        }
                    } else if (!eventTransactionMap.containsKey(message.eventId) && !message.eventId.contains("local")){
                        // Only events above the highest index seen so far count as new, so older
                        // events already shown are not emitted again.
                        if (message.displayIndex>indexNewDisplayValue) { //New message from other source
                            if (message.displayIndex>0) {
                                indexNewDisplayValue = message.displayIndex
                            }
                            eventTransactionMap.put(message.eventId,message.eventId)
                            val sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                            val tempTransactionMapId = System.currentTimeMillis()
                            if (sdkMessage?.repliedThread?.root != null && sdkMessage != null) {
                                if (eventID == sdkMessage?.repliedThread?.root?.eventId) {
                                    sdkMessage.transactionID = tempTransactionMapId
                                    EventBus.getDefault().post(NewMessage(sdkMessage, NewMessage.ROUNDTRIP_COMPLETE))
                                }
                            }
                        }
                    }
                }
            }

            // The watermarks only move when this update added history; unlike the snapshot
            // listener, there is no special case for the first update.
            if (messagesList.size>0) {
                if (snapshot.get(0).displayIndex > indexNewDisplayValue) {
                    indexNewDisplayValue = snapshot.get(0).displayIndex
                }
                indexOldDisplayValue = snapshot.get(snapshot.size-1).displayIndex
            }
            EventBus.getDefault().post(messagesList)
            // Marking read on every update keeps the room's unread counters at zero while it is
            // open.
            resetCounter(true)
        }
    }

    /**
     * Receives updates of the snapshot timeline created by fetchMessages.
     */
    private val snapshotTimelineListener = object : Timeline.Listener {

        override fun onTimelineFailure(throwable: Throwable) {
            Logger.w("timeLineFailure ", throwable)
        }

        override fun onNewTimelineEvents(eventIds: List<String>) {
        }
        // Each update carries the whole loaded window, so the branches below use the watermarks
        // and the id maps to emit every event only once, and in the right form.
        override fun onTimelineUpdated(snapshot: List<TimelineEvent>) {
            var messagesList = MtrxRoomMessagesList<MtrxMessage>()
            //Add new messages to main messages list
            Logger.d("Timeline snapshot size ${snapshot.size}")
                for (message in snapshot) {
                    // A redacted event is reported with DeletedMessage and goes through no other
                    // branch.
                    if (message.root.unsignedData?.redactedEvent != null) {
                        if (message.root.unsignedData?.redactedEvent?.type == "m.room.redaction") {
                            EventBus.getDefault().post(DeletedMessage(message.root.eventId.toString()))
                            continue
                        }
                    }
                    // Member events are recorded through MtrxMessageReceipts and then go on to be
                    // classified like any other event.
                    if (message.root.type == EventType.STATE_ROOM_MEMBER) {
                        MtrxMessageReceipts.addMembersJoinMap(message)
                    }
                    // History branch. It depends on the watermark, the "local" marker and the
                    // transaction ids of this session's echoes (the values of eventTransactionMap),
                    // and does not record the event in eventTransactionMap, so repeats are kept out
                    // only by indexOldDisplayValue moving down after the batch.
                    if(message.displayIndex<indexOldDisplayValue &&  !message.eventId.contains("local") && !eventTransactionMap.containsValue(message.root.unsignedData?.transactionId)){
                        logTimelineEvent(message, "1. Load from history")
                        // History still raises the new-message mark, so the newest history event
                        // becomes the line above which others' messages count as new.
                        if (message.displayIndex>indexNewDisplayValue) {
                            indexNewDisplayValue = message.displayIndex
                        }
                        val sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                        if (sdkMessage != null) {
                            messagesList.add(0, sdkMessage!!)
                        }
                    } else if (!eventTransactionMap.containsKey(message.eventId) && message.eventId.contains("local")){ //Local element
                        logTimelineEvent(message, "2. Local echo")
                        val tempTransactionMapId = System.currentTimeMillis()
                        //Forward message UI to see as sending
                        if (message.root.unsignedData?.transactionId!=null) {
                            eventTransactionMap.put(message.eventId,message.root.unsignedData?.transactionId.toString())
                            messageTransactionMap.put(message.root.unsignedData?.transactionId.toString(), tempTransactionMapId)
                        } else {
                            eventTransactionMap.put(message.eventId,message.eventId)
                        }
                        val sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                        if (sdkMessage!=null) {
                            sdkMessage.transactionID = tempTransactionMapId
                            EventBus.getDefault().post(NewMessage(sdkMessage, NewMessage.SENDING))
                        }
                    } else if(!eventTransactionMap.containsKey(message.eventId) && !message.eventId.contains("local")){
                        // A hit here means the server copy of this session's own send has arrived.
                        var tempId = messageTransactionMap.get(message.root.unsignedData?.transactionId.toString())
                        if (tempId!=null) {
                            logTimelineEvent(message, "3. UPDATE local echo with valid eventId")
                            // Set to this event's index even when it is lower than the current
                            // mark.
                            if (message.displayIndex>0) {
                                indexNewDisplayValue = message.displayIndex
                            }
                            eventTransactionMap.put(message.eventId,message.eventId)
                            var sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                            if (sdkMessage!=null) {
                                // Reuses the time the echo was given, so the UI can replace the
                                // sending item with this one.
                                sdkMessage.transactionID = messageTransactionMap.getOrDefault(
                                    message.root.unsignedData?.transactionId.toString(),
                                    System.currentTimeMillis()
                                )
                                EventBus.getDefault().post(NewMessage(sdkMessage, NewMessage.ROUNDTRIP_COMPLETE))
                            }
                        } else if (!eventTransactionMap.containsKey(message.eventId) && !message.eventId.contains("local")){

                            // Example: the first update holds displayIndex 50 to 31, all history,
                            // which leaves new at 50 and old at 31. A pagination then brings 50 to
                            // 11: 30 to 11 are history, while 50 to 31 fall through and fail this
                            // check. A later message at 51 passes it and is posted, and new
                            // becomes 51.
                            if (message.displayIndex>indexNewDisplayValue) { //New message from other source
                                logTimelineEvent(message, "4. NEW message from other")
                                if (message.displayIndex>0) {
                                    indexNewDisplayValue = message.displayIndex
                                }
                                eventTransactionMap.put(message.eventId,message.eventId)
                                val sdkMessage = MtrxMessageFormatter.formatMessage(message, eventReplaced)
                                val tempTransactionMapId = System.currentTimeMillis()
                                if (sdkMessage!=null) {
                                    sdkMessage.transactionID = tempTransactionMapId
                                    EventBus.getDefault().post(NewMessage(sdkMessage, NewMessage.ROUNDTRIP_COMPLETE))
                                }
                            }
                        }
                    }
                }


            // Watermarks move when this update added history, and on the first update even when
            // all its events are hidden (a new room's state events), so that later events are not
            // taken as history. Any other update that carries only echoes or new messages leaves
            // the history bound where it was.
            if (messagesList.size>0 || (indexOldDisplayValue == Integer.MAX_VALUE && snapshot.isNotEmpty())) {
                if (snapshot.get(0).displayIndex > indexNewDisplayValue) {
                    indexNewDisplayValue = snapshot.get(0).displayIndex
                }
                // The last snapshot entry has the lowest displayIndex, so only older events count
                // as history from now on.
                indexOldDisplayValue = snapshot.get(snapshot.size-1).displayIndex
            }
            // Posted on every update, even empty, which the UI can take as the end of a load.
            EventBus.getDefault().post(messagesList)
            resetCounter(true)
        }
    }
}
