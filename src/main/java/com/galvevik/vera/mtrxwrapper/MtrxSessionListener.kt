package com.galvevik.vera.mtrxwrapper

import android.annotation.SuppressLint
import androidx.lifecycle.Observer
import com.galvevik.vera.mtrxwrapper.models.MtrxInvitation
import com.galvevik.vera.mtrxwrapper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.failure.GlobalError
import org.gallarel.android.sdk.api.query.RoomCategoryFilter
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.initsync.SyncStatusService
import org.gallarel.android.sdk.api.session.room.RoomSortOrder
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.roomSummaryQueryParams

/**
 * Define all call backs (or code) to override session (load sessions...)
 *  If something needs overriding use: Session.addListener(sessionListener = ...)
 */
class MtrxSessionListener : Session.Listener {
    /**
     * Latest-event map per roomId, filled by the room summary observer and drained on
     * IncrementalSyncDone. It is not synchronized; both observers are registered from
     * Dispatchers.Main and called back on the main thread.
     */
    val mapEvents = mutableMapOf<String,Event>()

    override fun onGlobalError(session: Session, globalError: GlobalError) {
        super.onGlobalError(session, globalError)
        Logger.w("On Global error. $globalError")
    }

    /**
     *  Auto-accepts the invitation when the room alias is an auto-accept one,
     *  otherwise notifies about the invitation.
     */
    override fun onNewInvitedRoom(session: Session, roomId: String) {
        super.onNewInvitedRoom(session, roomId)
        val room = session.getRoomSummary(roomId)

        val canonicalAlias = room?.canonicalAlias
        Logger.d("onInvited. canonical alias: $canonicalAlias name: ${room?.displayName}")
        // Invited rooms without a canonical alias are neither auto-accepted nor notified.
        if (room != null) canonicalAlias?.let {
            if (MtrxInvitation.isAutoAcceptRoom(it)){
                MtrxInvitation.autoAccept(roomId, canonicalAlias,room.displayName)
            } else { // Push Notification for the invitation!
                // A null event marks the room as an invitation without a message; its event id and
                // sender then read as "".
                val map = mutableMapOf<String, Event?>()
                map[room.roomId] = null
                MtrxControl.getInstance()?.mtrxNotifications?.computeNewEvents(MtrxLiveEvents(map.toMap()))

            }
        }
    }// end onNewInvited

    @SuppressLint("CheckResult")
    internal fun startLiveEvents(session: Session){
        val params = roomSummaryQueryParams {
            memberships = Membership.activeMemberships() // No leaves
            excludeType = listOf("m.space")
            roomCategoryFilter = RoomCategoryFilter.ONLY_WITH_NOTIFICATIONS
        }
        val order = RoomSortOrder.NONE

        // With no app context nothing is collected, so each sync completion passes an empty map to
        // the notifications.
        if (MtrxControl.getInstance()?.appContext == null){
             Logger.w("no context. WT? ")
            return
        }

        // Keeps the latest event of each changed room until the sync is done.
        @Suppress("NAME_SHADOWING")
        val observer = Observer<List<RoomSummary>> {
            Logger.d("RCV On changed List roomSummary!")
            if (it == null) return@Observer

            it.forEach { summary ->
                val name = summary.name
                Logger.d("RCV change for room $name [eventId ${summary.latestPreviewableEvent?.eventId}")
                if(summary.latestPreviewableEvent != null){
                    // Get the root event.
                    val event = summary.latestPreviewableEvent?.root
                    if (event != null) {
                        // A room keeps the latest event stored since the last drain; later updates
                        // for that room replace the earlier one until mapEvents is cleared.
                        mapEvents[summary.roomId] = event
                    }
                }
            }
        }

        // observeForever must be called on the main thread. The observer is never removed, so
        // every call adds one more.
        CoroutineScope(Dispatchers.Main).launch {
            session.getRoomSummariesLive(params, order)
                .observeForever(observer)
            Logger.d("Session Observer added!")

        }
    }

    /**
     * Observes the sync status; once the incremental sync is done, the collected events are passed to the notifications.
     */
    internal fun startSyncStatusLive(session: Session){
        // Fresh data (at startup). Or update notifications.
        CoroutineScope(Dispatchers.Main).launch {
            session.getSyncStatusLive().apply {
                observeForever { status ->
                    var tname = Thread.currentThread().name

                    Logger.d("RCV sync status $status  /  $tname")
                    // Other statuses are only logged.
                    if (status == SyncStatusService.Status.IncrementalSyncDone) {
                        Logger.d(" Status Done. Call computeEvents ! ${mapEvents.size}")
                        // Snapshot before clearing, so this round's events go out and later
                        // arrivals wait for the next sync.
                        val events=MtrxLiveEvents(mapEvents.toMap())

                        mapEvents.clear()

                        MtrxControl.getInstance()?.mtrxNotifications?.computeNewEvents(events)
                    }
                }
            }
        }
    }

}
