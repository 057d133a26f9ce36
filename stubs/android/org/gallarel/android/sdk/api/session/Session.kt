// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session

import androidx.lifecycle.LiveData
import org.gallarel.android.sdk.api.auth.data.SessionParams
import org.gallarel.android.sdk.api.failure.GlobalError
import org.gallarel.android.sdk.api.session.crypto.CryptoService
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.file.FileService
import org.gallarel.android.sdk.api.session.initsync.SyncStatusService
import org.gallarel.android.sdk.api.session.pushers.PushersService
import org.gallarel.android.sdk.api.session.room.Room
import org.gallarel.android.sdk.api.session.room.RoomSortOrder
import org.gallarel.android.sdk.api.session.room.RoomSummaryQueryParams
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomParams
import org.gallarel.android.sdk.api.session.search.SearchService
import org.gallarel.android.sdk.api.session.typing.TypingUsersTracker
import org.gallarel.android.sdk.api.session.user.model.User

/** One logged-in device of one user. All sessions of the process share one in-memory home server. */
interface Session {
    val sessionParams: SessionParams

    /** False once the session's device has been deleted. */
    val isOpenable: Boolean
    val myUserId: String
    val sessionId: String

    /** Opening twice does nothing. */
    fun open()
    fun startSync(fromForeground: Boolean)
    fun stopSync()
    fun requireBackgroundSync()

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun cryptoService(): CryptoService
    fun fileService(): FileService
    fun searchService(): SearchService
    fun typingUsersTracker(): TypingUsersTracker

    fun getSyncStatusLive(): LiveData<SyncStatusService.Status>

    fun getRoom(roomId: String): Room?

    /** By room id, by alias ("#name:server"), or by the alias local part alone. */
    fun getRoomSummary(roomIdOrAlias: String): RoomSummary?
    fun getRoomSummaries(queryParams: RoomSummaryQueryParams, sortOrder: RoomSortOrder = RoomSortOrder.NONE): List<RoomSummary>
    fun getRoomSummariesLive(
        queryParams: RoomSummaryQueryParams,
        sortOrder: RoomSortOrder = RoomSortOrder.NONE
    ): LiveData<List<RoomSummary>>

    fun getExistingDirectRoomWithUser(otherUserId: String): String?

    /** Returns the new room id; throws Failure.ServerError M_ROOM_IN_USE when the alias is taken. */
    suspend fun createRoom(createRoomParams: CreateRoomParams): String
    suspend fun joinRoom(roomIdOrAlias: String, reason: String? = null, viaServers: List<String> = emptyList())

    fun getUser(userId: String): User?

    /** The stored event; throws Failure.ServerError M_NOT_FOUND when unknown. */
    suspend fun getEvent(roomId: String, eventId: String): Event

    suspend fun addHttpPusher(pusher: PushersService.HttpPusher)

    interface Listener {
        fun onNewInvitedRoom(session: Session, roomId: String) = Unit
        fun onGlobalError(session: Session, globalError: GlobalError) = Unit
    }
}
