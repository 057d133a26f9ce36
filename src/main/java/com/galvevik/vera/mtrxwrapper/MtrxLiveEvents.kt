package com.galvevik.vera.mtrxwrapper

import org.gallarel.android.sdk.api.session.events.model.Event

/**
 *  All vararious Lists of new events. Object passed to [MtrxNotifications.computeNewEvents]
 *  Hashmap of roomId, event.
 */
class MtrxLiveEvents(private val liveEvents: Map<String, Event?>) {
    fun containsKey(roomId: String):Boolean{
        return liveEvents.containsKey(roomId)
    }
    fun getEventId(roomId: String): String {
        // A room stored with a null event returns "", the same as an absent room; use containsKey
        // to tell the two apart.
        return liveEvents[roomId]?.eventId?:""
    }
    /**
     * A null roomId finds no entry and returns "".
     */
    fun getSender(roomId: String?):String{
        return liveEvents[roomId]?.senderId?:""
    }
}
