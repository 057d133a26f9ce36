/*
 * Holds one chat timeline item in a single serializable model, whose `type` code (one of the
 * `TYPE_` constants) says which optional detail object carries the content. Each secondary
 * constructor fills one content slot, either text with a reply thread, system, image, audio, video
 * or file, and sets every other slot to null. A separate constructor builds header items that have
 * no sender or content. The nested detail classes start out empty and are filled by their `init`
 * methods from the SDK message content. `state` and `transactionID` start at -1 and are the only
 * top-level fields that can change after construction.
 */
package com.galvevik.vera.mtrxwrapper.models

import com.google.gson.Gson
import java.io.File
import java.io.Serializable
import org.gallarel.android.sdk.api.session.room.model.message.MessageAudioContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageFileContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageImageContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageVideoContent
import org.gallarel.android.sdk.internal.crypto.model.rest.EncryptedFileInfo

/**
 * Constructors do not check that `type` matches the filled slot, except the header one, so callers
 * must pair them, for example `TYPE_IMAGE` with an `ImageDetail`.
 */
class MtrxMessage : Serializable {
    // identifiers
    @JvmField val id: String
    @JvmField val senderId: String?
    @JvmField val senderDisplayName: String?
    @JvmField var state : Short = -1
    @JvmField var transactionID : Long = -1
    // content
    @JvmField val type: Int //related to TYPE_**
    @JvmField val text: String?
    @JvmField val timestamp: Long
    /**
     * Only the text constructor takes this from an argument; every other constructor sets it to
     * false.
     */
    @JvmField val isNominative: Boolean
    @JvmField val urlAvatar: String?
    //Contents
    @JvmField val imageDetail: ImageDetail?
    @JvmField val videoDetail: VideoDetail?
    @JvmField val audioDetail: AudioDetail?
    @JvmField val systemDetail: SystemDetail?
    @JvmField val fileDetail: FileDetail?
    
    @JvmField val repliedThread: RepliedThread?

    constructor(type: Int, timestamp: Long) {
        // Rejects any type but `TYPE_HEADER` with a RuntimeException, so `MtrxMessage(TYPE_TEXT,
        // t)` throws instead of building an empty text item.
        if (type != TYPE_HEADER) {
            throw RuntimeException("This is not a type header")
        }
        this.timestamp = timestamp
        this.type = TYPE_HEADER
        this.text = null
        this.isNominative = false
        this.senderId = null
        this.senderDisplayName = null
        this.audioDetail = null
        this.imageDetail = null
        this.videoDetail = null
        this.systemDetail = null
        this.fileDetail = null
        this.urlAvatar = null
        // The header id is the timestamp as a string, for example timestamp 42 gives id "42", so
        // two headers built with the same timestamp share an id.
        this.id = "$timestamp"
        this.repliedThread = null
    }

    /**
     * Text constructor, and the only one that stores a reply thread and the `isNominative` flag;
     * all media and system details stay null.
     */
    constructor(id: String, type: Int, message: String?, timestamp: Long, senderId: String?, senderDisplayName: String?, urlAvatar: String?, isNominative: Boolean, replyThread: RepliedThread?) {
        this.id = id
        this.type = type
        this.text = message
        this.isNominative = isNominative
        this.timestamp = timestamp
        this.senderId = senderId
        this.senderDisplayName = senderDisplayName
        this.urlAvatar = urlAvatar
        this.imageDetail = null
        this.audioDetail = null
        this.videoDetail = null
        this.systemDetail = null
        this.fileDetail = null
        this.repliedThread = replyThread

    }

    /**
     * The five constructors from here on differ only in the type of their last parameter, so a
     * bare `null` literal there is ambiguous in Kotlin and the argument must be typed.
     */
    constructor(id: String, type: Int, timestamp: Long, senderId: String?, senderDisplayName: String?,urlAvatar: String?,  systemDetail: SystemDetail?) {
        this.id = id
        this.type = type
        this.timestamp = timestamp
        this.senderId = senderId
        this.senderDisplayName = senderDisplayName
        this.urlAvatar = urlAvatar
        this.imageDetail = null
        this.audioDetail = null
        this.videoDetail = null
        this.systemDetail = systemDetail
        this.text = null
        this.isNominative = false
        this.fileDetail = null
        this.repliedThread = null

    }

    /**
     * Image constructor; `text` stays null and `imageDetail` carries the content.
     */
    constructor(id: String, type: Int, timestamp: Long, senderId: String?, senderDisplayName: String?,urlAvatar: String?,  imageDetail: ImageDetail?) {
        this.id = id
        this.type = type
        this.timestamp = timestamp
        this.senderId = senderId
        this.senderDisplayName = senderDisplayName
        this.urlAvatar = urlAvatar
        this.imageDetail = imageDetail
        this.audioDetail = null
        this.videoDetail = null
        this.text = null
        this.isNominative = false
        this.systemDetail = null
        this.fileDetail = null
        this.repliedThread = null

    }

    /**
     * Audio constructor; only `audioDetail` is filled.
     */
    constructor(id: String, type: Int, timestamp: Long, senderId: String?, senderDisplayName: String?,urlAvatar: String?,  audioDetail: AudioDetail?) {
        this.id = id
        this.type = type
        this.timestamp = timestamp
        this.senderId = senderId
        this.senderDisplayName = senderDisplayName
        this.urlAvatar = urlAvatar
        this.audioDetail = audioDetail
        this.imageDetail = null
        this.videoDetail = null
        this.text = null
        this.isNominative = false
        this.systemDetail = null
        this.fileDetail = null
        this.repliedThread = null

    }

    /**
     * Video constructor; only `videoDetail` is filled.
     */
    constructor(id: String, type: Int, timestamp: Long, senderId: String?, senderDisplayName: String?,urlAvatar: String?,  videoDetail: VideoDetail?) {
        this.id = id
        this.type = type
        this.timestamp = timestamp
        this.senderId = senderId
        this.senderDisplayName = senderDisplayName
        this.urlAvatar = urlAvatar
        this.audioDetail = null
        this.fileDetail = null
        this.videoDetail = videoDetail
        this.imageDetail = null
        this.text = null
        this.isNominative = false
        this.systemDetail = null
        this.repliedThread = null

    }

    /**
     * File constructor; only `fileDetail` is filled.
     */
    constructor(id: String, type: Int, timestamp: Long, senderId: String?, senderDisplayName: String?,urlAvatar: String?,  fileDetail: FileDetail?) {
        this.id = id
        this.type = type
        this.timestamp = timestamp
        this.senderId = senderId
        this.senderDisplayName = senderDisplayName
        this.urlAvatar = urlAvatar
        this.audioDetail = null

        this.fileDetail = fileDetail
        this.videoDetail = null
        this.imageDetail = null
        this.text = null
        this.isNominative = false
        this.systemDetail = null
        this.repliedThread = null

    }


    /**
     * Builds a debug string starting from `Any.toString()`. Only `TYPE_IMAGE` and `TYPE_AUDIO`
     * append their detail, so video, file and system items print none, and `state` is never
     * printed.
     */
    override fun toString(): String {
        var log = super.toString()
        log += "[id : $id"
        log += "[type : $type"
        log += "] [text : $text"
        log += "] [sender $senderId"
        log += "] [displayName $senderDisplayName"
        log += "] [urlAvatarSender $urlAvatar"
        log += "] [transactionID $transactionID"
        when (type) {
            TYPE_IMAGE -> {
                log += "] [Image detail $imageDetail"
            }
            TYPE_AUDIO -> {
                log += "] [Audio detail $audioDetail"
            }
        }

        return log
    }

    /**
     * Pairs a file with pixel dimensions; unlike the other nested classes it does not implement
     * Serializable.
     */
    class ImageSize(@JvmField var file: File?, @JvmField var width: Int, @JvmField var height: Int)
    /**
     * Filled by `init` after construction; until then every field is null or 0.
     */
    class ImageDetail() : Serializable {

        @JvmField var mimeType: String? = null
        /**
         * The file name (optional).
         */
        @JvmField var fileName: String? = null

        /*
         * thumbnail Url
         */
        @JvmField var thumbnailUrl : String? = null
        /*
        * url of the media file
        */
        @JvmField var originalurl : String? = null
        /*
         * Original width
         */
        var originalW : Int ? = 0
        /*
         * Original height
         */
        var originalH : Int? = 0
        /*
         * thumbnail width
         */
        var thumbnailW : Int? = 0
        /*
          * thumbnail height
          */
        var thumbnailH : Int? = 0
        /**
         * `init` resets this and `rotation` to 0 whatever the source content holds.
         */
        var orientation: Int? = 0
        /**
         * The orientation which has been applied starting from the original image
         */
        var rotation: Int? = 0

        /*
         * Non null if this media was encrypted
         */
        var encryptedFileInfo: EncryptedFileInfo? = null


        /**
         * Every read goes through safe calls, so a null `image` or a missing `info` sets the
         * names, urls and dimensions to null, replacing the 0 defaults, while `rotation` and
         * `orientation` become 0.
         */
        fun init(image :MessageImageContent?){
            this.mimeType = image?.info?.mimeType
            this.fileName = image?.body
            this.thumbnailUrl = image?.info?.thumbnailUrl
            // Uses the plain url when present and otherwise falls back to the url inside the
            // encrypted file info, so encrypted images still get an `originalurl`.
            this.originalurl = image?.url ?: image?.encryptedFileInfo?.url
            this.thumbnailH= image?.info?.thumbnailInfo?.height
            this.thumbnailW= image?.info?.thumbnailInfo?.width
            this.originalH = image?.info?.height
            this.originalW = image?.info?.width
            this.rotation = 0

            encryptedFileInfo = image?.encryptedFileInfo
            this.orientation = 0
        }

        /**
         * Reports the urls and the height/width pairs; the mime type, file name and encryption
         * info are left out.
         */
        override fun toString(): String {
            var desc = super.toString()
            desc += "originalUrl : $originalurl original H/W : ${originalH}/${originalW}" +
                    " thumbUrl : $thumbnailUrl thumb H/W : ${thumbnailH}/${thumbnailW}"
            return desc
        }
    }

    class AudioDetail() : Serializable {

        @JvmField var mimeType: String? = null
        /**
         * The file name (optional).
         */
        @JvmField var fileName: String? = null

        /*
        * url of the media file
        */
        @JvmField var url: String? = null
        /*
         * size of the media file
         */
        @JvmField var length : Long? = 0L


        /*
         * Non null if this media was encrypted
         */
        @JvmField var encryptedFileInfo: EncryptedFileInfo? = null


        /**
         * Copies the fields through safe calls; unlike `ImageDetail.init` it has no fallback to
         * the encrypted file info url, so `url` holds only `audio.url`.
         */
        fun init(audio :MessageAudioContent?){
            this.mimeType = audio?.audioInfo?.mimeType
            this.fileName = audio?.body
            this.url = audio?.url
            // Becomes null, not the 0L default, when the content or its `audioInfo` is missing.
            this.length = audio?.audioInfo?.size
            encryptedFileInfo = audio?.encryptedFileInfo
        }

        override fun toString(): String {
            var desc = super.toString()
            desc += " url : $url"+ " fileName : " +
                    "$fileName"+ " mime : $mimeType"+ " length : $length"
            return desc
        }
    }


    class FileDetail() : Serializable {
        @JvmField var fileName: String? = null
        @JvmField var mimeType: String? = null
        /*
        * url of the media file
        */
        @JvmField var url: String? = null
        /*
         * size of the media file
         */
        @JvmField var length : Long? = 0L

        /*
         * Non null if this media was encrypted
         */
        @JvmField var encryptedFileInfo: EncryptedFileInfo? = null


        /**
         * Same mapping as the audio case, with metadata read from `info`; a null `file` leaves
         * every field null.
         */
        fun init(file : MessageFileContent?){
            this.mimeType = file?.info?.mimeType
            this.fileName = file?.body
            this.url = file?.url
            this.length = file?.info?.size
            encryptedFileInfo = file?.encryptedFileInfo
        }

        override fun toString(): String {
            var desc = super.toString()
            desc += " url : $url"+ " fileName : " +
                    "$fileName"+ " mime : $mimeType"+ " length : $length"
            return desc
        }
    }


    class VideoDetail() : Serializable {
        @JvmField var fileName: String? = null
        @JvmField var mimeType: String? = null
        /*
        * url of the media file
        */
        @JvmField var url: String? = null
        /*
         * size of the media file
         */
        @JvmField var length : Long? = 0L

        /*
         * Non null if this media was encrypted
         */
        @JvmField var encryptedFileInfo: EncryptedFileInfo? = null


        /**
         * Same mapping, with metadata read from `videoInfo`; size and mime type are null when that
         * info is absent.
         */
        fun init(video : MessageVideoContent?){
            this.mimeType = video?.videoInfo?.mimeType
            this.fileName = video?.body
            this.url = video?.url
            this.length = video?.videoInfo?.size
            encryptedFileInfo = video?.encryptedFileInfo
        }

        override fun toString(): String {
            var desc = super.toString()
            desc += " url : $url"+ " fileName : " +
                    "$fileName"+ " mime : $mimeType"+ " length : $length"
            return desc
        }
    }

    /**
     * `memberEvent` is one of the `MEMBER_` constants and is used directly as an index into
     * `typeAsString`.
     */
    class SystemDetail(@JvmField val memberEvent: Int) : Serializable {
        override fun toString(): String {
            var desc =  super.toString()
            // A value outside 0..4 throws ArrayIndexOutOfBoundsException here; for example
            // `MEMBER_LEAVE` (2) prints "leave".
            desc += " Member has  : ${typeAsString[memberEvent]}"
            return desc
        }
        companion object {
            const val MEMBER_INVITE = 0
            const val MEMBER_JOIN = 1
            const val MEMBER_LEAVE = 2
            const val MEMBER_BAN = 3
            const val MEMBER_NA = 4
            /**
             * The order must match the constant values, since index n is the label for constant n.
             */
            private val typeAsString = arrayOf("invite", "join", "leave", "ban", "n/a")
        }
    }

    /**
     * Result of a media download; not Serializable.
     */
    class Download(@JvmField val filePath: String?, @JvmField val messageType: Int){
        /**
         * Computed once at construction, so `Download(null, TYPE_AUDIO).isError` is true and any
         * non-null path counts as success.
         */
        @JvmField val isError: Boolean = filePath == null
    }

    /**
     * Links the root event and the replied-to message for `TYPE_TEXT_REPLIED` items; both start
     * null.
     */
    class RepliedThread : Serializable {
        @JvmField var root: RootMessage? = null
        @JvmField var reply: RepliedMessage? = null
        /**
         * Serializes both fields through Gson reflection, with a new Gson instance on each call;
         * null fields are left out by Gson's default settings.
         */
        fun toJson(): String = Gson().toJson(this)//to json
    }

    class RootMessage() : Serializable {
        @JvmField var eventId: String? = null
    }

    class RepliedMessage() : Serializable {
        @JvmField var eventId: String? = null
        @JvmField var displayName: String? = null
        /**
         * -1 means the timestamp was never set.
         */
        @JvmField var timestamp : Long = -1
        @JvmField var memberId : String? = null
        @JvmField var content : String? = null
        /**
         * Lists eventId, displayName, timestamp and content; `memberId` is not printed.
         */
        override fun toString(): String {
            return StringBuilder().run {
                append(super.toString())
                append("[eventId:")
                append(eventId)
                append("] ")
                append("[displayName: ")
                append(displayName)
                append("] ")
                append("[timestamp: ")
                append(timestamp)
                append("]")
                append("[content:")
                append(content)
                append("]")
                // `run` returns the builder through `this`, so the outer `toString()` turns the
                // whole builder into the result.
                this}.toString()
        }
    }

    /**
     * `TYPE_HEADER` (90000) lies well outside the 10..17 range of the content types, so it cannot
     * clash with them.
     */
    companion object {

        const val TYPE_HEADER = 90000
        const val TYPE_TEXT = 10
        const val TYPE_IMAGE = 11
        const val TYPE_AUDIO = 12
        const val TYPE_SYSTEM = 13
        const val TYPE_ENCRYPTED = 14
        const val TYPE_FILE = 15
        const val TYPE_TEXT_REPLIED = 16
        const val TYPE_VIDEO = 17

        const val FORMAT_GALVEVIK_REPLY = "com.galvevik.replyThreadV1.json"
    }

}
