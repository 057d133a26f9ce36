// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.inmemory

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Types
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.events.model.UnsignedData
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.PowerLevelsContent
import org.gallarel.android.sdk.api.session.room.model.RoomMemberContent
import org.gallarel.android.sdk.api.session.room.model.message.AudioInfo
import org.gallarel.android.sdk.api.session.room.model.message.FileInfo
import org.gallarel.android.sdk.api.session.room.model.message.ImageInfo
import org.gallarel.android.sdk.api.session.room.model.message.MessageAudioContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageDefaultContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageFileContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageImageContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageTextContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageType
import org.gallarel.android.sdk.api.session.room.model.message.MessageVideoContent
import org.gallarel.android.sdk.api.session.room.model.message.ThumbnailInfo
import org.gallarel.android.sdk.api.session.room.model.message.VideoInfo
import org.gallarel.android.sdk.internal.crypto.model.rest.EncryptedFileInfo

/**
 * Converts between Matrix JSON maps and the model classes, by hand (no reflection), for toModel()
 * and for the Moshi of MoshiProvider.
 */
object ModelMapper {

    private val readers: Map<Class<*>, (Map<String, Any?>) -> Any?> = mapOf(
        Event::class.java to ::event,
        UnsignedData::class.java to ::unsigned,
        MessageContent::class.java to ::messageContent,
        MessageTextContent::class.java to ::textContent,
        MessageDefaultContent::class.java to { m -> MessageDefaultContent(req(m, "msgtype"), str(m, "body") ?: "") },
        MessageImageContent::class.java to ::imageContent,
        MessageAudioContent::class.java to ::audioContent,
        MessageVideoContent::class.java to ::videoContent,
        MessageFileContent::class.java to ::fileContent,
        ImageInfo::class.java to ::imageInfo,
        ThumbnailInfo::class.java to ::thumbnailInfo,
        AudioInfo::class.java to { m -> AudioInfo(str(m, "mimetype"), long(m, "size") ?: 0) },
        VideoInfo::class.java to { m -> VideoInfo(str(m, "mimetype"), long(m, "size") ?: 0) },
        FileInfo::class.java to { m -> FileInfo(str(m, "mimetype"), long(m, "size") ?: 0) },
        EncryptedFileInfo::class.java to { m -> EncryptedFileInfo(str(m, "url")) },
        RoomMemberContent::class.java to ::memberContent,
        PowerLevelsContent::class.java to ::powerLevels
    )

    /** Reads the map as cls; null for a null map, or for a map that does not fit when catchError. */
    @JvmStatic
    fun <T> fromJsonMap(map: Map<String, Any?>?, cls: Class<T>, catchError: Boolean): T? {
        if (map == null) return null
        return try {
            val reader = readers[cls] ?: throw IllegalArgumentException("No JSON mapping for ${cls.name}")
            @Suppress("UNCHECKED_CAST")
            reader(map) as T?
        } catch (e: Exception) {
            if (catchError) null else throw e
        }
    }

    /** The Matrix JSON map of a model object; null fields are left out. */
    @JvmStatic
    fun toJsonMap(value: Any): Map<String, Any> = when (value) {
        is Event -> obj(
            "type" to value.type, "event_id" to value.eventId, "content" to value.content,
            "prev_content" to value.prevContent, "origin_server_ts" to value.originServerTs,
            "sender" to value.senderId, "state_key" to value.stateKey, "room_id" to value.roomId,
            "unsigned" to value.unsignedData?.let { toJsonMap(it) }, "redacts" to value.redacts
        )
        is UnsignedData -> obj(
            "redacted_because" to value.redactedEvent?.let { toJsonMap(it) },
            "transaction_id" to value.transactionId, "replaces_state" to value.replacesState
        )
        is MessageTextContent -> obj(
            "msgtype" to value.msgType, "body" to value.body, "format" to value.format,
            "formatted_body" to value.formattedBody
        )
        is MessageDefaultContent -> obj("msgtype" to value.msgType, "body" to value.body)
        is MessageImageContent -> attachment(value.msgType, value.body, value.url, value.encryptedFileInfo, value.info)
        is MessageAudioContent -> attachment(value.msgType, value.body, value.url, value.encryptedFileInfo, value.audioInfo)
        is MessageVideoContent -> attachment(value.msgType, value.body, value.url, value.encryptedFileInfo, value.videoInfo)
        is MessageFileContent -> attachment(value.msgType, value.body, value.url, value.encryptedFileInfo, value.info)
        is ImageInfo -> obj(
            "mimetype" to value.mimeType, "w" to value.width, "h" to value.height, "size" to value.size,
            "thumbnail_url" to value.thumbnailUrl, "thumbnail_info" to value.thumbnailInfo?.let { toJsonMap(it) }
        )
        is ThumbnailInfo -> obj("w" to value.width, "h" to value.height, "size" to value.size, "mimetype" to value.mimeType)
        is AudioInfo -> obj("mimetype" to value.mimeType, "size" to value.size)
        is VideoInfo -> obj("mimetype" to value.mimeType, "size" to value.size)
        is FileInfo -> obj("mimetype" to value.mimeType, "size" to value.size)
        is EncryptedFileInfo -> obj("url" to value.url)
        is RoomMemberContent -> obj(
            "membership" to value.membership.value, "reason" to value.reason, "displayname" to value.displayName,
            "avatar_url" to value.avatarUrl, "is_direct" to (if (value.isDirect) true else null)
        )
        is PowerLevelsContent -> obj(
            "ban" to value.ban, "kick" to value.kick, "invite" to value.invite, "redact" to value.redact,
            "events_default" to value.eventsDefault, "events" to value.events, "users_default" to value.usersDefault,
            "users" to value.users, "state_default" to value.stateDefault, "notifications" to value.notifications
        )
        else -> throw IllegalArgumentException("No JSON mapping for ${value.javaClass.name}")
    }

    /** Adapts the classes above for Moshi: adapter(X::class.java).fromJsonValue(map) / toJsonValue(x). */
    val jsonAdapterFactory: JsonAdapter.Factory = JsonAdapter.Factory { type, annotations, _ ->
        val raw = Types.getRawType(type)
        if (annotations.isEmpty() && readers.containsKey(raw)) MapperAdapter(raw).nullSafe() else null
    }

    private class MapperAdapter(private val cls: Class<*>) : JsonAdapter<Any>() {
        override fun fromJson(reader: JsonReader): Any? {
            @Suppress("UNCHECKED_CAST")
            val map = reader.readJsonValue() as? Map<String, Any?>
                ?: throw JsonDataException("Expected an object for ${cls.simpleName}")
            return fromJsonMap(map, cls, false) ?: throw JsonDataException("Cannot read ${cls.simpleName}")
        }

        override fun toJson(writer: JsonWriter, value: Any?) {
            writer.jsonValue(value?.let { toJsonMap(it) })
        }
    }

    // ---- readers ----

    private fun event(m: Map<String, Any?>): Event = Event(
        type = str(m, "type"),
        eventId = str(m, "event_id"),
        content = dict(m, "content"),
        prevContent = dict(m, "prev_content"),
        originServerTs = long(m, "origin_server_ts"),
        senderId = str(m, "sender"),
        stateKey = str(m, "state_key"),
        roomId = str(m, "room_id"),
        unsignedData = dict(m, "unsigned")?.let { unsigned(it) },
        redacts = str(m, "redacts")
    )

    private fun unsigned(m: Map<String, Any?>): UnsignedData = UnsignedData(
        redactedEvent = dict(m, "redacted_because")?.let { event(it) },
        transactionId = str(m, "transaction_id"),
        replacesState = str(m, "replaces_state")
    )

    private fun messageContent(m: Map<String, Any?>): MessageContent = when (req<String>(m, "msgtype")) {
        MessageType.MSGTYPE_TEXT, MessageType.MSGTYPE_EMOTE, MessageType.MSGTYPE_NOTICE -> textContent(m)
        MessageType.MSGTYPE_IMAGE -> imageContent(m)
        MessageType.MSGTYPE_AUDIO -> audioContent(m)
        MessageType.MSGTYPE_VIDEO -> videoContent(m)
        MessageType.MSGTYPE_FILE -> fileContent(m)
        else -> MessageDefaultContent(req(m, "msgtype"), str(m, "body") ?: "")
    }

    private fun textContent(m: Map<String, Any?>) =
        MessageTextContent(req(m, "msgtype"), str(m, "body") ?: "", str(m, "format"), str(m, "formatted_body"))

    private fun imageContent(m: Map<String, Any?>) = MessageImageContent(
        str(m, "msgtype") ?: MessageType.MSGTYPE_IMAGE, req(m, "body"),
        dict(m, "info")?.let { imageInfo(it) }, str(m, "url"), encryptedFile(m)
    )

    private fun audioContent(m: Map<String, Any?>) = MessageAudioContent(
        str(m, "msgtype") ?: MessageType.MSGTYPE_AUDIO, req(m, "body"),
        dict(m, "info")?.let { AudioInfo(str(it, "mimetype"), long(it, "size") ?: 0) }, str(m, "url"), encryptedFile(m)
    )

    private fun videoContent(m: Map<String, Any?>) = MessageVideoContent(
        str(m, "msgtype") ?: MessageType.MSGTYPE_VIDEO, req(m, "body"),
        dict(m, "info")?.let { VideoInfo(str(it, "mimetype"), long(it, "size") ?: 0) }, str(m, "url"), encryptedFile(m)
    )

    private fun fileContent(m: Map<String, Any?>) = MessageFileContent(
        str(m, "msgtype") ?: MessageType.MSGTYPE_FILE, req(m, "body"),
        dict(m, "info")?.let { FileInfo(str(it, "mimetype"), long(it, "size") ?: 0) }, str(m, "url"), encryptedFile(m)
    )

    private fun encryptedFile(m: Map<String, Any?>) = dict(m, "file")?.let { EncryptedFileInfo(str(it, "url")) }

    private fun imageInfo(m: Map<String, Any?>) = ImageInfo(
        str(m, "mimetype"), long(m, "w")?.toInt() ?: 0, long(m, "h")?.toInt() ?: 0, long(m, "size") ?: 0,
        str(m, "thumbnail_url"), dict(m, "thumbnail_info")?.let { thumbnailInfo(it) }
    )

    private fun thumbnailInfo(m: Map<String, Any?>) =
        ThumbnailInfo(long(m, "w")?.toInt() ?: 0, long(m, "h")?.toInt() ?: 0, long(m, "size") ?: 0, str(m, "mimetype"))

    private fun memberContent(m: Map<String, Any?>) = RoomMemberContent(
        membership = Membership.fromValue(str(m, "membership"))
            ?: throw JsonDataException("Unknown membership ${m["membership"]}"),
        reason = str(m, "reason"),
        displayName = str(m, "displayname"),
        avatarUrl = str(m, "avatar_url"),
        isDirect = m["is_direct"] == true
    )

    private fun powerLevels(m: Map<String, Any?>) = PowerLevelsContent(
        ban = long(m, "ban")?.toInt(),
        kick = long(m, "kick")?.toInt(),
        invite = long(m, "invite")?.toInt(),
        redact = long(m, "redact")?.toInt(),
        eventsDefault = long(m, "events_default")?.toInt(),
        events = intMap(m, "events"),
        usersDefault = long(m, "users_default")?.toInt(),
        users = intMap(m, "users"),
        stateDefault = long(m, "state_default")?.toInt(),
        notifications = dict(m, "notifications")
    )

    // ---- helpers ----

    private fun str(m: Map<String, Any?>, key: String): String? = m[key] as? String

    private inline fun <reified T> req(m: Map<String, Any?>, key: String): T =
        m[key] as? T ?: throw JsonDataException("Missing or wrong '$key'")

    private fun long(m: Map<String, Any?>, key: String): Long? = when (val v = m[key]) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

    @Suppress("UNCHECKED_CAST")
    private fun dict(m: Map<String, Any?>, key: String): Map<String, Any>? = m[key] as? Map<String, Any>

    private fun intMap(m: Map<String, Any?>, key: String): Map<String, Int>? =
        (m[key] as? Map<*, *>)?.entries?.mapNotNull { (k, v) -> if (k is String && v is Number) k to v.toInt() else null }?.toMap()

    private fun attachment(msgType: String, body: String, url: String?, file: EncryptedFileInfo?, info: Any?) =
        obj("msgtype" to msgType, "body" to body, "url" to url, "file" to file?.let { toJsonMap(it) }, "info" to info?.let { toJsonMap(it) })

    private fun obj(vararg pairs: Pair<String, Any?>): Map<String, Any> {
        val out = LinkedHashMap<String, Any>()
        for ((k, v) in pairs) if (v != null) out[k] = v
        return out
    }
}
