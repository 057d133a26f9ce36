/*
 * Converts SDK timeline events into MtrxMessage objects for display, with null meaning "show
 * nothing". formatMessage picks a path from the root event type. Encrypted events are decrypted
 * through the current session and then formatted like plain messages. Room-member state events
 * become system messages unless the app settings hide them. Media message types get a detail
 * object built from their typed content. The caller-supplied MtrxEventsHolder is the only state
 * carried between calls: it collects ids of superseded membership events so that later calls drop
 * them.
 */
package com.galvevik.vera.mtrxwrapper.models

import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.utils.Logger
import com.galvevik.vera.mtrxwrapper.utils.MtrxEventsHolder
import com.google.gson.Gson
import com.google.gson.JsonParseException

import kotlin.jvm.JvmStatic

import org.gallarel.android.sdk.api.session.crypto.MXCryptoError
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.events.model.EventType
import org.gallarel.android.sdk.api.session.events.model.toModel
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.RoomMemberContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageAudioContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageFileContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageImageContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageType
import org.gallarel.android.sdk.api.session.room.model.message.MessageVideoContent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent

/**
 * Stateless singleton: everything it reads comes from its arguments or from MtrxControl.instance
 * at call time.
 */
object MtrxMessageFormatter {

    @JvmStatic
    fun formatMessage(timelineEvent: TimelineEvent, replacedHolder: MtrxEventsHolder): MtrxMessage? {
        timelineEvent.root.type?.let { type ->
            return when (type) {
                EventType.ENCRYPTED -> {
                    Logger.i("MSG encrypted. Go for decrypt ")
                    // The session is needed both to decrypt and, on failure, to re-request the
                    // room key.
                    val session = MtrxControl.instance?.currentSession
                    if (session == null) {
                        Logger.w("No Session! Unexpected.")
                        return null
                    }
                    try {
                        // The decrypted clear event is parsed back into an Event. A null parse
                        // result falls through to the same encrypted placeholder used for crypto
                        // errors.
                        val event = session.cryptoService().decryptEvent(timelineEvent.root, "").clearEvent.toModel<Event>()

                        if (event == null) {
                            formatEncrypted(timelineEvent.root)
                        } else {
                            // The root is passed so that formatTypeMessage takes id, sender and
                            // timestamp from the outer envelope in preference to the clear event.
                            formatTypeMessage(event, timelineEvent.root)
                        }
                    } catch (e: MXCryptoError) {
                        // Ask for the room key again and show the message as still encrypted
                        Logger.e(e.message)
                        // The key request does not change what this call returns: it still yields
                        // the encrypted placeholder. Formatting the same event again later repeats
                        // the decryption attempt.
                        session.cryptoService().reRequestRoomKeyForEvent(timelineEvent.root)

                        formatEncrypted(timelineEvent.root)
                    }
                }
                EventType.MESSAGE -> {
                    // With no root, id, sender and timestamp are read from the event itself.
                    formatTypeMessage(timelineEvent.root, null)
                }
                EventType.STATE_ROOM_MEMBER -> {
                    Logger.i("Event ROOM_MEMBER ${timelineEvent.root}")
                    // Without an app context the settings cannot be read, so the event is dropped.
                    val ctx = MtrxControl.instance?.appContext ?: return null
                    if (!MtrxSettings.isSystemMessagesHidden(ctx)) {
                        return formatSystemMessage(timelineEvent, replacedHolder)
                    } else {
                        return null
                    }
                }
                else -> {
                    null
                }
            }
        } ?: return null
    }

    /**
     * Each field is taken from rootEvent first, then from clearContent, then a fallback. For
     * example, if both lack a sender, senderId becomes "NA" and the user lookup runs with that id.
     * A missing timestamp becomes -1.
     */
    fun formatTypeMessage(clearContent: Event, rootEvent: Event?): MtrxMessage? {
        val eventId = rootEvent?.eventId ?: clearContent.eventId
        val senderId = rootEvent?.senderId ?: clearContent.senderId ?: "NA"
        val date = rootEvent?.originServerTs ?: clearContent.originServerTs ?: -1L
        // The lookup can yield null. The constructors below then fall back to an empty display
        // name and avatar URL.
        val cachedUser = MtrxControl.instance?.currentSession?.getUser(senderId)

        val content = clearContent.content.toModel<MessageContent>()
        if (content == null) {
            Logger.w("No content detected! Cannot format message!")
            return null
        }

        // Both parseable content and an event id are required; missing either drops the message.
        if (eventId == null) {
            Logger.w("WT? No Event id! Cannot format message.")
            return null
        }

        return when (content.msgType) {
            MessageType.MSGTYPE_TEXT,
            MessageType.MSGTYPE_EMOTE,
            MessageType.MSGTYPE_NOTICE -> {

                val replyContent = clearContent.content

                // A reply is recognised only when the content's "format" field equals
                // FORMAT_GALVEVIK_REPLY. Its "formatted_body" is then read as JSON for the replied
                // thread. Emote and notice are stored as plain TYPE_TEXT, just like text.
                if (replyContent?.get("format") != null && MtrxMessage.FORMAT_GALVEVIK_REPLY == replyContent?.get("format").toString()) {

                    // A body that fails to parse leaves repliedThread null, and the message is
                    // still returned as ordinary text.
                    val repliedThread = try {
                        Gson().fromJson(clearContent.content?.get("formatted_body").toString(), MtrxMessage.RepliedThread::class.java)
                    } catch (e: JsonParseException) {
                        Logger.w("Reply thread could not be parsed.")
                        null
                    }
                    return MtrxMessage(eventId, MtrxMessage.TYPE_TEXT, content.body, date, senderId, cachedUser?.displayName
                            ?: "", cachedUser?.avatarUrl ?: "", false, repliedThread)
                } else {
                    return MtrxMessage(eventId, MtrxMessage.TYPE_TEXT, content.body, date, senderId, cachedUser?.displayName
                            ?: "", cachedUser?.avatarUrl ?: "", false, null)
                }

            }
            MessageType.MSGTYPE_IMAGE -> {
                // The typed content is passed to init as parsed, including when toModel yields
                // null.
                val detail = MtrxMessage.ImageDetail()
                detail.init(clearContent.content.toModel<MessageImageContent>())
                MtrxMessage(eventId,
                        MtrxMessage.TYPE_IMAGE,
                        date,
                        senderId,
                        cachedUser?.displayName
                                ?: "",
                        cachedUser?.avatarUrl
                                ?: "",
                        detail)

            }
            MessageType.MSGTYPE_AUDIO -> {
                val detail = MtrxMessage.AudioDetail()
                detail.init(clearContent.content.toModel<MessageAudioContent>())
                MtrxMessage(eventId,
                        MtrxMessage.TYPE_AUDIO,
                        date,
                        senderId,
                        cachedUser?.displayName
                                ?: "",
                        cachedUser?.avatarUrl
                                ?: "",
                        detail)
            }
            MessageType.MSGTYPE_VIDEO -> {
                val detail = MtrxMessage.VideoDetail()
                detail.init(clearContent.content.toModel<MessageVideoContent>())
                MtrxMessage(eventId,
                        MtrxMessage.TYPE_VIDEO,
                        date,
                        senderId,
                        cachedUser?.displayName
                                ?: "",
                        cachedUser?.avatarUrl
                                ?: "",
                        detail)
            }
            MessageType.MSGTYPE_FILE -> {
                val detail = MtrxMessage.FileDetail()
                detail.init(clearContent.content.toModel<MessageFileContent>())
                MtrxMessage(eventId,
                        MtrxMessage.TYPE_FILE,
                        date,
                        senderId,
                        cachedUser?.displayName
                                ?: "",
                        cachedUser?.avatarUrl
                                ?: "",
                        detail)
            }

            else -> {

                // An unhandled msgType is still shown, as a text message whose body is this prefix
                // followed by the type value.
                val msg = "TYPE MESSAGE NOT MANAGED ${content.msgType}"
                return MtrxMessage(eventId, MtrxMessage.TYPE_TEXT, msg, date, senderId, cachedUser?.displayName
                        ?: "", cachedUser?.avatarUrl ?: "", false, null)
            }
        }
    }

    /**
     * Reports membership changes as TYPE_SYSTEM messages and suppresses membership events that a
     * later event has superseded without changing the membership.
     */
    private fun formatSystemMessage(timelineEvent: TimelineEvent, replacedHolder: MtrxEventsHolder): MtrxMessage? {

        // Membership change

        val replaceId = timelineEvent.root.unsignedData?.replacesState

        val curContent = timelineEvent.root.content.toModel<RoomMemberContent>()
        val curMembership = curContent?.membership

        val prevContent = timelineEvent.root.prevContent.toModel<RoomMemberContent>()
        val preMembership = prevContent?.membership

        // Despite its name, this holds a display name: the current one, or else the previous one.
        val userId = curContent?.displayName
                ?: timelineEvent.root.prevContent.toModel<RoomMemberContent>()?.displayName

        // When this event replaces an earlier state event and the membership is unchanged (for
        // example JOIN before and after), the earlier event's id is recorded. That earlier event
        // is then skipped if it is formatted afterwards.
        if (replaceId != null && curMembership == preMembership) {
            replacedHolder.addEventReplaced(replaceId)
        }

        // An event is dropped only if its own id was recorded earlier. Suppression therefore
        // depends on the replacing event being formatted before the one it replaces.
        return if (replacedHolder.isEventReplaced(timelineEvent.root.eventId
                        ?: "")) {
            null
        } else {

            // A null membership or any membership not listed here maps to MEMBER_NA.
            val sysMessage = when (curMembership) {
                Membership.LEAVE -> MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_LEAVE)
                Membership.JOIN -> MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_JOIN)
                Membership.INVITE -> MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_INVITE)
                Membership.BAN -> MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_BAN)
                else -> MtrxMessage.SystemDetail(MtrxMessage.SystemDetail.MEMBER_NA)
            }

            // A missing id becomes an empty string and a missing timestamp becomes -1. The sender
            // and avatar are passed through even when null.
            val message = MtrxMessage(timelineEvent.root.eventId
                    ?: "", MtrxMessage.TYPE_SYSTEM, timelineEvent.root.originServerTs
                    ?: -1, timelineEvent.root.senderId, userId, curContent?.avatarUrl, sysMessage)
            message
        }
    }


    /**
     * Builds the placeholder shown for undecryptable events: TYPE_ENCRYPTED with a null body. It
     * looks up the sender twice, once for the name and once for the avatar. Both fall back to
     * empty strings when there is no session or user.
     */
    private fun formatEncrypted(event: Event): MtrxMessage {
        return MtrxMessage(event.eventId
                ?: "", MtrxMessage.TYPE_ENCRYPTED, null, event.originServerTs
                ?: -1, event.senderId, MtrxControl.instance?.currentSession?.getUser(event.senderId
                ?: "")?.displayName
                ?: "", MtrxControl.instance?.currentSession?.getUser(event.senderId
                ?: "")?.avatarUrl
                ?: "", false, null)


    }


}
