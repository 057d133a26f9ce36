// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.inmemory

import android.webkit.MimeTypeMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.gallarel.android.sdk.api.auth.data.SessionParams
import org.gallarel.android.sdk.api.failure.GlobalError
import org.gallarel.android.sdk.api.session.Session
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
import org.gallarel.android.sdk.api.session.room.model.message.MessageWithAttachmentContent
import org.gallarel.android.sdk.api.session.room.sender.SenderInfo
import org.gallarel.android.sdk.api.session.search.EventAndSender
import org.gallarel.android.sdk.api.session.search.SearchResult
import org.gallarel.android.sdk.api.session.search.SearchService
import org.gallarel.android.sdk.api.session.typing.TypingUsersTracker
import org.gallarel.android.sdk.api.session.user.model.User

/** A session of one device on the in-memory home server. */
class InMemorySession internal constructor(
    override val sessionParams: SessionParams,
    override val sessionId: String
) : Session {

    private val server = InMemoryHomeServer

    @Volatile
    private var openable = true
    @Volatile
    private var syncing = false
    private val listeners = CopyOnWriteArrayList<Session.Listener>()
    private val pendingInvites = CopyOnWriteArrayList<String>()
    private val syncStatus = MutableLiveData<SyncStatusService.Status>(SyncStatusService.Status.Idle)
    private val liveQueries = CopyOnWriteArrayList<LiveQuery>()
    private val roomViews = ConcurrentHashMap<String, InMemoryRoom>()
    internal val crypto = InMemoryCryptoService(this)

    private class LiveQuery(val params: RoomSummaryQueryParams, val order: RoomSortOrder, val live: MutableLiveData<List<RoomSummary>>)

    override val isOpenable: Boolean get() = openable

    /** Test hook: true from startSync until stopSync (or until the session closes). */
    val isSyncing: Boolean get() = syncing

    override val myUserId: String get() = sessionParams.userId

    override fun open() {
        server.touchDevice(myUserId, sessionParams.deviceId)
    }

    override fun startSync(fromForeground: Boolean) {
        if (!openable) return
        syncing = true
        server.touchDevice(myUserId, sessionParams.deviceId)
        syncDone()
    }

    override fun stopSync() {
        syncing = false
    }

    override fun requireBackgroundSync() {
        if (!openable) return
        server.touchDevice(myUserId, sessionParams.deviceId)
        syncDone()
    }

    /** Delivers invitations kept while the session did not sync, then posts IncrementalSyncDone. */
    private fun syncDone() {
        val invites = pendingInvites.toList()
        pendingInvites.clear()
        invites.forEach { dispatchInvite(it) }
        syncStatus.postValue(SyncStatusService.Status.IncrementalSyncDone)
    }

    override fun addListener(listener: Session.Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    override fun removeListener(listener: Session.Listener) {
        listeners.remove(listener)
    }

    override fun cryptoService(): CryptoService = crypto

    override fun fileService(): FileService = fileService

    override fun searchService(): SearchService = searchService

    override fun typingUsersTracker(): TypingUsersTracker = typingUsersTracker

    override fun getSyncStatusLive(): LiveData<SyncStatusService.Status> = syncStatus

    override fun getRoom(roomId: String): Room? {
        if (!server.hasMembership(roomId, myUserId)) return null
        return roomViews.getOrPut(roomId) { InMemoryRoom(this, roomId) }
    }

    override fun getRoomSummary(roomIdOrAlias: String): RoomSummary? = server.summary(roomIdOrAlias, myUserId)

    override fun getRoomSummaries(queryParams: RoomSummaryQueryParams, sortOrder: RoomSortOrder): List<RoomSummary> =
        server.summaries(myUserId, queryParams, sortOrder)

    override fun getRoomSummariesLive(queryParams: RoomSummaryQueryParams, sortOrder: RoomSortOrder): LiveData<List<RoomSummary>> {
        val live = MutableLiveData(server.summaries(myUserId, queryParams, sortOrder))
        liveQueries.add(LiveQuery(queryParams, sortOrder, live))
        return live
    }

    override fun getExistingDirectRoomWithUser(otherUserId: String): String? = server.directRoomWith(myUserId, otherUserId)

    override suspend fun createRoom(createRoomParams: CreateRoomParams): String = server.createRoom(myUserId, createRoomParams)

    override suspend fun joinRoom(roomIdOrAlias: String, reason: String?, viaServers: List<String>) {
        server.join(myUserId, roomIdOrAlias, reason)
    }

    override fun getUser(userId: String): User? = server.user(userId)

    override suspend fun getEvent(roomId: String, eventId: String): Event = server.event(roomId, eventId, myUserId, sessionId)

    override suspend fun addHttpPusher(pusher: PushersService.HttpPusher) {
        server.addPusher(myUserId, pusher)
    }

    // ---------------------------------------------------------------- from the server

    internal fun onRoomChanged(roomId: String, syncDone: Boolean) {
        liveQueries.forEach { it.live.postValue(server.summaries(myUserId, it.params, it.order)) }
        roomViews[roomId]?.postSummary()
        if (syncDone && syncing) syncStatus.postValue(SyncStatusService.Status.IncrementalSyncDone)
    }

    internal fun onInvited(roomId: String) {
        if (syncing) dispatchInvite(roomId) else pendingInvites.addIfAbsent(roomId)
    }

    private fun dispatchInvite(roomId: String) {
        listeners.forEach { l -> server.runOnMain { l.onNewInvitedRoom(this, roomId) } }
    }

    /** Test hook: closes this session (sync stopped, timelines disposed); it stays openable. */
    fun close() {
        server.sessions.remove(this)
        closeLocally(openable = true)
    }

    internal fun closeLocally(openable: Boolean) {
        syncing = false
        if (!openable && this.openable) {
            this.openable = false
            listeners.forEach { l -> server.runOnMain { l.onGlobalError(this, GlobalError.InvalidToken(softLogout = false)) } }
        }
        server.timelines.filter { it.session === this }.forEach { it.dispose() }
    }

    // ---------------------------------------------------------------- small services

    private val fileService = object : FileService {
        override suspend fun downloadFile(messageContent: MessageWithAttachmentContent): File {
            val url = messageContent.url ?: messageContent.encryptedFileInfo?.url ?: throw server.notFound("No media url")
            val (bytes, name, mimeType) = server.mediaBytes(url) ?: throw server.notFound("Unknown media $url")
            val context = server.context ?: throw IllegalStateException("Matrix.initialize() has not been called")
            val dir = File(context.cacheDir, url.substringAfterLast('/'))
            dir.mkdirs()
            val file = File(dir, fileName(messageContent.body, name, mimeType ?: messageContent.mimeType))
            if (!file.exists() || file.length() != bytes.size.toLong()) file.writeBytes(bytes)
            return file
        }
    }

    /** The body as a plain file name, with an extension (from the upload name or the MIME type). */
    private fun fileName(body: String, uploadName: String, mimeType: String?): String {
        val base = body.substringAfterLast('/').takeIf { it.isNotBlank() && it != "." && it != ".." }
            ?: uploadName.substringAfterLast('/').takeIf { it.isNotBlank() } ?: "file"
        if (base.contains('.')) return base
        val ext = uploadName.substringAfterLast('.', "").takeIf { it.isNotEmpty() }
            ?: mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "bin"
        return "$base.$ext"
    }

    private val searchService = object : SearchService {
        override suspend fun search(
            searchTerm: String, roomId: String, nextBatch: String?, orderByRecent: Boolean, limit: Int,
            beforeLimit: Int, afterLimit: Int, includeProfile: Boolean
        ): SearchResult = SearchResult(
            results = server.searchMessages(roomId, myUserId, searchTerm, limit).map { EventAndSender(it) }
        )
    }

    private val typingUsersTracker = object : TypingUsersTracker {
        override fun getTypingUsers(roomId: String): List<SenderInfo> =
            server.typingUsers(roomId, myUserId).map { (id, name) -> SenderInfo(id, name) }
    }
}
