// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.inmemory

import java.util.concurrent.CopyOnWriteArrayList
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineSettings

/**
 * A window on a room's log: from a start display index up to the newest event. It starts at the
 * latest initialSize events, or about initialSize/2 events before the anchor; paginating backwards
 * moves the start. Each change in the room sends the whole window (newest first) on the main thread.
 */
class InMemoryTimeline internal constructor(
    internal val session: InMemorySession,
    internal val roomId: String,
    private val eventId: String?,
    private val settings: TimelineSettings
) : Timeline {

    private val server = InMemoryHomeServer
    private val listeners = CopyOnWriteArrayList<Timeline.Listener>()
    @Volatile private var startIndex = 0
    @Volatile private var started = false
    @Volatile private var disposed = false
    @Volatile private var lastSnapshot: List<TimelineEvent> = emptyList()

    override fun start() {
        if (started || disposed) return
        startIndex = server.windowStart(roomId, session.sessionId, eventId, settings.initialSize)
        started = true
        server.timelines.add(this)
        refresh()
    }

    override fun dispose() {
        disposed = true
        started = false
        server.timelines.remove(this)
        listeners.clear()
    }

    override fun addListener(listener: Timeline.Listener): Boolean {
        if (listeners.contains(listener)) return false
        listeners.add(listener)
        if (started) {
            val snapshot = lastSnapshot
            server.runOnMain { if (!disposed && listeners.contains(listener)) listener.onTimelineUpdated(snapshot) }
        }
        return true
    }

    override fun removeAllListeners() {
        listeners.clear()
    }

    override fun hasMoreToLoad(direction: Timeline.Direction): Boolean =
        direction == Timeline.Direction.BACKWARDS && started &&
            server.window(roomId, session.myUserId, session.sessionId, startIndex, false).second

    override fun paginate(direction: Timeline.Direction, count: Int) {
        if (!started || direction != Timeline.Direction.BACKWARDS) return
        startIndex = server.paginateBack(roomId, session.sessionId, startIndex, count)
        refresh()
    }

    /** Rebuilds the window and sends it to every listener. */
    @Synchronized
    internal fun refresh() {
        if (!started || disposed) return
        val snapshot = server.window(roomId, session.myUserId, session.sessionId, startIndex, settings.buildReadReceipts).first
        lastSnapshot = snapshot
        listeners.forEach { l -> server.runOnMain { if (!disposed) l.onTimelineUpdated(snapshot) } }
    }
}
