// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.room.timeline

import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.room.model.ReadReceipt

/**
 * A window on a room's events. Snapshots list the newest event first and go to the listeners on the
 * main thread; any change in the room sends the whole window again.
 */
interface Timeline {
    fun start()
    fun dispose()

    /** A listener added after start() gets the current snapshot at once. */
    fun addListener(listener: Listener): Boolean
    fun removeAllListeners()

    fun hasMoreToLoad(direction: Direction): Boolean
    fun paginate(direction: Direction, count: Int)

    enum class Direction { FORWARDS, BACKWARDS }

    interface Listener {
        fun onTimelineUpdated(snapshot: List<TimelineEvent>) = Unit
        fun onTimelineFailure(throwable: Throwable) = Unit
        fun onNewTimelineEvents(eventIds: List<String>) = Unit
    }
}

/** displayIndex grows with each event stored in the room and never changes for an event. */
data class TimelineEvent(
    val root: Event,
    val eventId: String,
    val displayIndex: Int,
    val readReceipts: List<ReadReceipt> = emptyList()
)

data class TimelineSettings(val initialSize: Int, val buildReadReceipts: Boolean = true)
