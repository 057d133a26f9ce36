// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.room.model.message

import org.gallarel.android.sdk.internal.crypto.model.rest.EncryptedFileInfo

object MessageType {
    const val MSGTYPE_TEXT = "m.text"
    const val MSGTYPE_EMOTE = "m.emote"
    const val MSGTYPE_NOTICE = "m.notice"
    const val MSGTYPE_IMAGE = "m.image"
    const val MSGTYPE_AUDIO = "m.audio"
    const val MSGTYPE_VIDEO = "m.video"
    const val MSGTYPE_FILE = "m.file"
}

/** Content of an m.room.message; toModel<MessageContent>() picks the class from "msgtype". */
interface MessageContent {
    val msgType: String
    val body: String
}

interface MessageWithAttachmentContent : MessageContent {
    val url: String?
    val encryptedFileInfo: EncryptedFileInfo?
    val mimeType: String?
}

/** m.text, m.emote, m.notice; format and formatted_body are kept as sent. */
data class MessageTextContent(
    override val msgType: String,
    override val body: String,
    val format: String? = null,
    val formattedBody: String? = null
) : MessageContent

/** Any other msgtype. */
data class MessageDefaultContent(override val msgType: String, override val body: String) : MessageContent

data class MessageImageContent(
    override val msgType: String = MessageType.MSGTYPE_IMAGE,
    override val body: String,
    val info: ImageInfo? = null,
    override val url: String? = null,
    override val encryptedFileInfo: EncryptedFileInfo? = null
) : MessageWithAttachmentContent {
    override val mimeType: String? get() = info?.mimeType
}

data class MessageAudioContent(
    override val msgType: String = MessageType.MSGTYPE_AUDIO,
    override val body: String,
    val audioInfo: AudioInfo? = null,
    override val url: String? = null,
    override val encryptedFileInfo: EncryptedFileInfo? = null
) : MessageWithAttachmentContent {
    override val mimeType: String? get() = audioInfo?.mimeType
}

data class MessageVideoContent(
    override val msgType: String = MessageType.MSGTYPE_VIDEO,
    override val body: String,
    val videoInfo: VideoInfo? = null,
    override val url: String? = null,
    override val encryptedFileInfo: EncryptedFileInfo? = null
) : MessageWithAttachmentContent {
    override val mimeType: String? get() = videoInfo?.mimeType
}

data class MessageFileContent(
    override val msgType: String = MessageType.MSGTYPE_FILE,
    override val body: String,
    val info: FileInfo? = null,
    override val url: String? = null,
    override val encryptedFileInfo: EncryptedFileInfo? = null
) : MessageWithAttachmentContent {
    override val mimeType: String? get() = info?.mimeType
}

/** JSON: mimetype, size, w, h, thumbnail_url, thumbnail_info. */
data class ImageInfo(
    val mimeType: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val size: Long = 0,
    val thumbnailUrl: String? = null,
    val thumbnailInfo: ThumbnailInfo? = null
)

/** JSON: w, h, size, mimetype. */
data class ThumbnailInfo(val width: Int = 0, val height: Int = 0, val size: Long = 0, val mimeType: String? = null)

/** JSON: mimetype, size. */
data class AudioInfo(val mimeType: String? = null, val size: Long = 0)

/** JSON: mimetype, size. */
data class VideoInfo(val mimeType: String? = null, val size: Long = 0)

/** JSON: mimetype, size. */
data class FileInfo(val mimeType: String? = null, val size: Long = 0)
