// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.inmemory

import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import org.gallarel.android.sdk.api.query.QueryStringValue
import org.gallarel.android.sdk.api.session.content.ContentAttachmentData
import org.gallarel.android.sdk.api.session.events.model.Content
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.events.model.EventType
import org.gallarel.android.sdk.api.session.room.Room
import org.gallarel.android.sdk.api.session.room.members.RoomMemberQueryParams
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.RoomMemberSummary
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.model.message.MessageType
import org.gallarel.android.sdk.api.session.room.read.ReadService
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineSettings
import org.gallarel.android.sdk.api.util.Cancelable
import org.gallarel.android.sdk.api.util.JsonDict
import org.gallarel.android.sdk.api.util.Optional

/** A room of the in-memory home server as the user of one session sees it. */
class InMemoryRoom internal constructor(private val session: InMemorySession, val roomId: String) : Room {

    private val server = InMemoryHomeServer
    private val me get() = session.myUserId
    private val live = MutableLiveData(Optional.from(server.summary(roomId, session.myUserId)))

    private object Done : Cancelable

    override val roomSummaryLive: LiveData<Optional<RoomSummary>> get() = live

    internal fun postSummary() {
        live.postValue(Optional.from(server.summary(roomId, me)))
    }

    override fun encryptionAlgorithm(): String? = if (server.isEncrypted(roomId)) InMemoryHomeServer.ALGORITHM_MEGOLM else null

    override fun getRoomMember(userId: String): RoomMemberSummary? = server.members(roomId).firstOrNull { it.userId == userId }

    override fun getRoomMembers(queryParams: RoomMemberQueryParams): List<RoomMemberSummary> = server.members(roomId).filter {
        it.membership in queryParams.memberships &&
            queryParams.displayName.matches(it.displayName) &&
            queryParams.userId.matches(it.userId) &&
            !(queryParams.excludeSelf && it.userId == me)
    }

    override fun getStateEvent(eventType: String, stateKey: QueryStringValue): Event? =
        server.stateEvent(roomId, eventType) { stateKey.matches(it) }

    override fun userIsTyping() = server.setTyping(me, roomId, true)

    override fun userStopsTyping() = server.setTyping(me, roomId, false)

    override fun getUserReadReceipt(userId: String): String? = server.readReceipt(roomId, userId)

    override fun createTimeline(eventId: String?, settings: TimelineSettings): Timeline = InMemoryTimeline(session, roomId, eventId, settings)

    override fun getTimeLineEvent(eventId: String): TimelineEvent? = server.timelineEvent(roomId, eventId, me, session.sessionId)

    /**
     * autoMarkdown is ignored here, and only msgtype and the plain body are sent, whereas the SDK,
     * when autoMarkdown is true, renders Markdown into an HTML formatted body.
     */
    override fun sendTextMessage(text: CharSequence, msgType: String, autoMarkdown: Boolean): Cancelable =
        sendEvent(EventType.MESSAGE, mapOf("msgtype" to msgType, "body" to text.toString()))

    override fun sendEvent(eventType: String, content: JsonDict?): Cancelable {
        server.sendWithEcho(session, roomId, eventType, content ?: emptyMap(), null)
        return Done
    }

    /**
     * The echo carries the local URI; the server then reads the bytes through the content resolver,
     * stores them as mxc:// media and sends m.image / m.audio / m.video / m.file with url and info.
     * The other joined rooms of roomIds get the same message (unknown ids are ignored).
     */
    override fun sendMedia(attachment: ContentAttachmentData, compressBeforeSending: Boolean, roomIds: Set<String>): Cancelable {
        // compressBeforeSending is ignored, so the bytes are stored exactly as read, whereas the
        // SDK may compress an image before uploading it.
        val name = attachment.name ?: attachment.queryUri.lastPathSegment ?: "file"
        val msgType = when (attachment.type) {
            ContentAttachmentData.Type.IMAGE -> MessageType.MSGTYPE_IMAGE
            ContentAttachmentData.Type.AUDIO -> MessageType.MSGTYPE_AUDIO
            ContentAttachmentData.Type.VIDEO -> MessageType.MSGTYPE_VIDEO
            ContentAttachmentData.Type.FILE -> MessageType.MSGTYPE_FILE
        }
        val echo: Content = mapOf(
            "msgtype" to msgType, "body" to name, "url" to attachment.queryUri.toString(),
            "info" to mapOf("mimetype" to (attachment.mimeType ?: "application/octet-stream"), "size" to attachment.size)
        )
        var uploaded: Content? = null
        val upload: () -> Content? = {
            synchronized(this) {
                if (uploaded == null) uploaded = upload(attachment, name, msgType)
                uploaded
            }
        }
        (setOf(roomId) + roomIds).filter { it == roomId || server.hasMembership(it, me) }.forEach {
            server.sendWithEcho(session, it, EventType.MESSAGE, echo, upload)
        }
        return Done
    }

    private fun upload(attachment: ContentAttachmentData, name: String, msgType: String): Content {
        val context = server.context ?: throw IllegalStateException("Matrix.initialize() has not been called")
        val uri = attachment.queryUri
        val path = uri.path
        val bytes = if (uri.scheme == "file" && path != null) {
            File(path).readBytes()
        } else {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("Cannot read $uri")
        }
        val mimeType = attachment.mimeType ?: context.contentResolver.getType(uri) ?: "application/octet-stream"
        val url = server.storeMedia(me, bytes, name, mimeType)
        val info = LinkedHashMap<String, Any>()
        info["mimetype"] = mimeType
        info["size"] = bytes.size.toLong()
        if (msgType == MessageType.MSGTYPE_IMAGE) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds) }
            info["w"] = maxOf(bounds.outWidth, 0)
            info["h"] = maxOf(bounds.outHeight, 0)
        }
        return mapOf("msgtype" to msgType, "body" to name, "url" to url, "info" to info)
    }

    override fun redactEvent(event: Event, reason: String?): Cancelable {
        server.redact(me, roomId, event.eventId ?: throw server.notFound("No event id"), reason)
        return Done
    }

    override suspend fun sendStateEvent(eventType: String, stateKey: String?, body: JsonDict) =
        server.sendState(me, roomId, eventType, stateKey ?: "", body)

    override suspend fun invite(userId: String, reason: String?) = server.invite(me, roomId, userId, reason)

    override suspend fun kick(userId: String, reason: String?) = server.moderate(me, roomId, userId, Membership.LEAVE, reason)

    override suspend fun ban(userId: String, reason: String?) = server.moderate(me, roomId, userId, Membership.BAN, reason)

    override suspend fun unban(userId: String, reason: String?) {
        if (getRoomMember(userId)?.membership != Membership.BAN) throw server.forbidden("$userId is not banned")
        server.moderate(me, roomId, userId, Membership.LEAVE, reason)
    }

    override suspend fun leave(reason: String?) = server.leave(me, roomId, reason)

    override suspend fun addTag(tag: String, order: Double?) = server.setTag(me, roomId, tag, order, add = true)

    override suspend fun deleteTag(tag: String) = server.setTag(me, roomId, tag, null, add = false)

    override suspend fun updateTopic(topic: String) = server.sendState(me, roomId, EventType.STATE_ROOM_TOPIC, "", mapOf("topic" to topic))

    override suspend fun updateName(name: String) = server.sendState(me, roomId, EventType.STATE_ROOM_NAME, "", mapOf("name" to name))

    /**
     * The params are ignored and the whole room is marked read, whereas the SDK uses them to
     * choose whether to move the read marker, the read receipt or both.
     */
    override suspend fun markAsRead(params: ReadService.MarkAsReadParams) {
        server.markAsRead(me, roomId)
    }
}
