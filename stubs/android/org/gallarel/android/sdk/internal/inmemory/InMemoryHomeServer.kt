// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.inmemory

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.gallarel.android.sdk.api.MatrixConfiguration
import org.gallarel.android.sdk.api.RoomDisplayNameFallbackProvider
import org.gallarel.android.sdk.api.auth.data.Credentials
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.auth.data.SessionParams
import org.gallarel.android.sdk.api.failure.Failure
import org.gallarel.android.sdk.api.failure.MatrixError
import org.gallarel.android.sdk.api.query.RoomCategoryFilter
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.events.model.Content
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.events.model.EventType
import org.gallarel.android.sdk.api.session.events.model.UnsignedData
import org.gallarel.android.sdk.api.session.pushers.PushersService
import org.gallarel.android.sdk.api.session.room.RoomSortOrder
import org.gallarel.android.sdk.api.session.room.RoomSummaryQueryParams
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.PowerLevelsContent
import org.gallarel.android.sdk.api.session.room.model.ReadReceipt
import org.gallarel.android.sdk.api.session.room.model.RoomDirectoryVisibility
import org.gallarel.android.sdk.api.session.room.model.RoomHistoryVisibility
import org.gallarel.android.sdk.api.session.room.model.RoomMemberSummary
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomParams
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomPreset
import org.gallarel.android.sdk.api.session.room.powerlevels.PowerLevelsHelper
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.user.model.User
import org.gallarel.android.sdk.internal.crypto.IncomingRoomKeyRequest
import org.gallarel.android.sdk.internal.crypto.crosssigning.DeviceTrustLevel

/**
 * The process-wide in-memory home server behind every Session: users and their devices, rooms with
 * their event log and state, aliases, direct chats, tags, receipts, typing, media, key-backup
 * versions and pushers. Nothing is written to disk; a new process starts empty.
 *
 * Test hooks (public): [reset], [registerUser], [setDisplayName], [openSession], [awaitIdle],
 * [fireRoomKeyRequest], and the settings [autoRegisterUnknownUsers], [serverDelayMs], [mainExecutor].
 * Listener callbacks go through [mainExecutor] (the main looper by default); LiveData is posted
 * with postValue.
 */
object InMemoryHomeServer {

    /** A login with an unknown user id registers it with the given password. */
    @Volatile
    @JvmStatic
    var autoRegisterUnknownUsers: Boolean = true

    /** Delay before the "server" answers a send, an upload or a key restore. */
    @Volatile
    @JvmStatic
    var serverDelayMs: Long = 20L

    /** Where listener callbacks run; null means the main looper. */
    @Volatile
    @JvmStatic
    var mainExecutor: Executor? = null

    internal const val ALGORITHM_MEGOLM = "m.megolm.v1.aes-sha2"
    private const val TYPING_TIMEOUT_MS = 30_000L
    private val PREVIEWABLE = setOf(EventType.MESSAGE, EventType.ENCRYPTED, EventType.STATE_ROOM_MEMBER)
    private val COUNTED = setOf(EventType.MESSAGE, EventType.ENCRYPTED)

    @Volatile
    internal var context: Context? = null
        private set
    @Volatile
    private var fallbackProvider: RoomDisplayNameFallbackProvider? = null

    private val users = LinkedHashMap<String, UserRecord>()
    private val rooms = LinkedHashMap<String, RoomRecord>()
    private val aliases = HashMap<String, String>()
    private val media = HashMap<String, MediaRecord>()
    internal val sessions = CopyOnWriteArrayList<InMemorySession>()
    internal val timelines = CopyOnWriteArrayList<InMemoryTimeline>()
    private var lastAuthenticated: InMemorySession? = null
    private var pendingConfig: HomeServerConnectionConfig? = null
    private val counter = AtomicLong()
    private val pendingAnswers = AtomicInteger()
    private var worker = newWorker()

    // ------------------------------------------------------------------ records

    internal class UserRecord(val userId: String) {
        var password: String? = null
        var displayName: String? = null
        var avatarUrl: String? = null
        val devices = LinkedHashMap<String, DeviceRecord>()
        /** m.direct: other user id -> room ids. */
        val direct = LinkedHashMap<String, MutableList<String>>()
        val backupVersions = mutableListOf<BackupVersion>()
        val pushers = mutableListOf<PushersService.HttpPusher>()
    }

    internal class DeviceRecord(val deviceId: String, var displayName: String?, val firstSeenTs: Long) {
        var lastSeenTs: Long = firstSeenTs
        var trust: DeviceTrustLevel? = null
    }

    internal class BackupVersion(val version: String, val passphrase: String?) {
        val trustedBy = HashSet<String>()
    }

    private class MediaRecord(val bytes: ByteArray, val name: String, val mimeType: String?)

    /** localTo is the session id of a local echo, which only that session sees. */
    internal class StoredEvent(@Volatile var event: Event, val displayIndex: Int, val localTo: String?)

    internal class Receipt(val eventId: String, val ts: Long)

    internal class RoomRecord(val roomId: String, val createdOrder: Long) {
        val log = ArrayList<StoredEvent>()
        val byId = HashMap<String, StoredEvent>()
        val state = LinkedHashMap<Pair<String, String>, StoredEvent>()
        val tags = HashMap<String, LinkedHashMap<String, Double?>>()
        val receipts = HashMap<String, Receipt>()
        val typing = HashMap<String, Long>()
        var nextIndex = 1
    }

    // ------------------------------------------------------------------ test hooks

    /** Forgets everything: users, rooms, media, sessions (closed), timelines, settings back to defaults. */
    @JvmStatic
    fun reset() {
        val oldSessions: List<InMemorySession>
        synchronized(this) {
            worker.shutdownNow()
            worker = newWorker()
            pendingAnswers.set(0)
            oldSessions = sessions.toList()
            sessions.clear()
            timelines.clear()
            users.clear()
            rooms.clear()
            aliases.clear()
            media.clear()
            lastAuthenticated = null
            pendingConfig = null
            autoRegisterUnknownUsers = true
            serverDelayMs = 20L
        }
        oldSessions.forEach { it.closeLocally(openable = false) }
    }

    /** Registers a user (full id "@name:server"), or changes the password and name of a known one. */
    @JvmStatic
    @JvmOverloads
    fun registerUser(userId: String, password: String, displayName: String? = null) {
        synchronized(this) {
            val rec = ensureUser(userId)
            rec.password = password
            if (displayName != null) rec.displayName = displayName
        }
    }

    /** Sets a user's display name (full id "@name:server"); an unregistered user's first login still registers it. */
    @JvmStatic
    fun setDisplayName(userId: String, displayName: String) {
        synchronized(this) { ensureUser(userId).displayName = displayName }
    }

    /**
     * Logs in another account and returns its opened, syncing session, without making it the
     * "last authenticated" one: a test uses it to act as a second user (create rooms, invite,
     * join, send messages into a room the app shows).
     */
    @JvmStatic
    @JvmOverloads
    fun openSession(userId: String, password: String, homeServerUrl: String = "http://127.0.0.1:8008", deviceName: String = "test device"): Session {
        val session = login(userId, password, deviceName, Uri.parse(homeServerUrl))
        session.open()
        session.startSync(true)
        return session
    }

    /** Waits until the server has answered every send, upload and restore that is pending. */
    @JvmStatic
    @JvmOverloads
    fun awaitIdle(timeoutMs: Long = 5_000L) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (pendingAnswers.get() <= 0) return
            Thread.sleep(5)
        }
        throw IllegalStateException("In-memory home server still busy after $timeoutMs ms")
    }

    /**
     * Makes another device of userId ask the sessions of that user for a room key: each registered
     * GossipingRequestListener gets an IncomingRoomKeyRequest. Returns the number of listeners called.
     */
    @JvmStatic
    fun fireRoomKeyRequest(userId: String, deviceId: String): Int {
        var count = 0
        sessions.filter { it.myUserId == userId }.forEach { s ->
            s.crypto.gossipingListeners.forEach { l ->
                val request = IncomingRoomKeyRequest(userId, deviceId)
                // Both actions are empty in this stub, so sharing or ignoring the request sends
                // nothing. In a Matrix client, sharing answers the request with a forwarded room
                // key.
                request.share = Runnable { }
                request.ignore = Runnable { }
                runOnMain { l.onRoomKeyRequest(request) }
                count++
            }
        }
        return count
    }

    // ------------------------------------------------------------------ plumbing

    internal fun attach(context: Context, configuration: MatrixConfiguration) {
        this.context = context
        this.fallbackProvider = configuration.roomDisplayNameFallbackProvider
    }

    private fun newWorker() = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "in-memory-home-server").apply { isDaemon = true }
    }

    internal fun runOnMain(block: () -> Unit) {
        val executor = mainExecutor
        if (executor != null) executor.execute(block) else Handler(Looper.getMainLooper()).post(block)
    }

    internal fun runLater(block: () -> Unit) {
        val w = synchronized(this) { worker }
        pendingAnswers.incrementAndGet()
        w.schedule({
            try { block() } finally { pendingAnswers.decrementAndGet() }
        }, serverDelayMs, TimeUnit.MILLISECONDS)
    }

    internal fun runAfter(delayMs: Long, block: () -> Unit) {
        val w = synchronized(this) { worker }
        w.schedule(block, delayMs, TimeUnit.MILLISECONDS)
    }

    internal fun newId(): String = java.lang.Long.toHexString(counter.incrementAndGet()) + UUID.randomUUID().toString().replace("-", "").take(16)

    private fun newEventId() = "$" + newId()

    internal fun now() = System.currentTimeMillis()

    internal fun forbidden(message: String) = Failure.ServerError(MatrixError(MatrixError.M_FORBIDDEN, message), 403)

    internal fun notFound(message: String) = Failure.ServerError(MatrixError(MatrixError.M_NOT_FOUND, message), 404)

    internal fun serverOf(userId: String) = userId.substringAfter(':', "localhost")

    private fun localPart(userId: String) = userId.removePrefix("@").substringBefore(':')

    private fun ensureUser(userId: String): UserRecord = users.getOrPut(userId) { UserRecord(userId) }

    // ------------------------------------------------------------------ auth and devices

    internal fun setPendingConfig(config: HomeServerConnectionConfig) = synchronized(this) { pendingConfig = config }

    internal fun loginWithPendingConfig(user: String?, password: String?, deviceName: String?): InMemorySession {
        val config = synchronized(this) { pendingConfig } ?: throw IllegalStateException("getLoginFlow() must come first")
        val session = login(user, password, deviceName, config.homeServerUri)
        synchronized(this) { lastAuthenticated = session }
        return session
    }

    internal fun lastAuthenticatedSession(): InMemorySession? = synchronized(this) { lastAuthenticated }

    private fun login(user: String?, password: String?, deviceName: String?, hsUri: Uri): InMemorySession {
        if (user.isNullOrEmpty()) throw forbidden("Invalid username or password")
        val server = hsUri.host ?: "localhost"
        val userId = if (user.startsWith("@") && user.contains(":")) user else "@${user.removePrefix("@")}:$server"
        synchronized(this) {
            val known = users[userId]
            if (known?.password == null) {
                if (!autoRegisterUnknownUsers) throw forbidden("Invalid username or password")
                ensureUser(userId).password = password
            } else if (known.password != password) {
                throw forbidden("Invalid username or password")
            }
            val rec = ensureUser(userId)
            val deviceId = newId().take(10).uppercase()
            rec.devices[deviceId] = DeviceRecord(deviceId, deviceName, now())
            val credentials = Credentials(userId, "token-" + newId(), hsUri.toString(), deviceId)
            val session = InMemorySession(SessionParams(credentials, HomeServerConnectionConfig(hsUri)), "session-" + newId())
            sessions.add(session)
            return session
        }
    }

    internal fun touchDevice(userId: String, deviceId: String?) = synchronized(this) {
        users[userId]?.devices?.get(deviceId)?.lastSeenTs = now()
    }

    internal fun devices(userId: String): List<DeviceRecord> = synchronized(this) { users[userId]?.devices?.values?.toList().orEmpty() }

    internal fun device(userId: String, deviceId: String?): DeviceRecord? = synchronized(this) { users[userId]?.devices?.get(deviceId) }

    internal fun setDeviceTrust(userId: String, deviceId: String, trust: DeviceTrustLevel) = synchronized(this) {
        users[userId]?.devices?.get(deviceId)?.trust = trust
    }

    /** Checks the account password, removes the device and makes its sessions unopenable. */
    internal fun deleteDevice(userId: String, deviceId: String, password: String?) {
        val closed: List<InMemorySession>
        synchronized(this) {
            val rec = users[userId] ?: throw notFound("Unknown user")
            if (rec.password == null || rec.password != password) throw forbidden("Invalid password")
            rec.devices.remove(deviceId) ?: throw notFound("Unknown device")
            closed = sessions.filter { it.myUserId == userId && it.sessionParams.deviceId == deviceId }
            sessions.removeAll(closed.toSet())
            if (lastAuthenticated in closed) lastAuthenticated = null
        }
        closed.forEach { it.closeLocally(openable = false) }
    }

    internal fun addPusher(userId: String, pusher: PushersService.HttpPusher) = synchronized(this) {
        val list = ensureUser(userId).pushers
        list.removeAll { it.pushkey == pusher.pushkey && it.appId == pusher.appId }
        list.add(pusher)
    }

    // ------------------------------------------------------------------ key backup

    internal fun latestBackup(userId: String): BackupVersion? = synchronized(this) { users[userId]?.backupVersions?.lastOrNull() }

    internal fun createBackupVersion(userId: String, passphrase: String?, trustedByDevice: String?): String = synchronized(this) {
        val rec = ensureUser(userId)
        val version = (rec.backupVersions.size + 1).toString()
        rec.backupVersions.add(BackupVersion(version, passphrase).also { v -> trustedByDevice?.let { v.trustedBy.add(it) } })
        version
    }

    internal fun backupPassphraseMatches(userId: String, version: String, passphrase: String): Boolean = synchronized(this) {
        users[userId]?.backupVersions?.firstOrNull { it.version == version }?.passphrase == passphrase
    }

    internal fun isBackupTrusted(userId: String, version: String, deviceId: String?): Boolean = synchronized(this) {
        users[userId]?.backupVersions?.firstOrNull { it.version == version }?.trustedBy?.contains(deviceId) == true
    }

    internal fun trustBackup(userId: String, version: String, deviceId: String?, trust: Boolean) = synchronized(this) {
        val v = users[userId]?.backupVersions?.firstOrNull { it.version == version } ?: throw notFound("Unknown backup version")
        if (deviceId != null) { if (trust) v.trustedBy.add(deviceId) else v.trustedBy.remove(deviceId) }
    }

    // ------------------------------------------------------------------ users

    internal fun user(userId: String): User? = synchronized(this) {
        val rec = users[userId]
        if (rec != null) return User(userId, rec.displayName ?: localPart(userId), rec.avatarUrl)
        // A user only known from member events.
        rooms.values.asSequence().mapNotNull { it.state[EventType.STATE_ROOM_MEMBER to userId]?.event?.content }
            .firstOrNull()?.let { User(userId, it["displayname"] as? String, it["avatar_url"] as? String) }
    }

    private fun displayNameOf(room: RoomRecord?, userId: String): String =
        room?.state?.get(EventType.STATE_ROOM_MEMBER to userId)?.event?.content?.get("displayname") as? String
            ?: users[userId]?.displayName ?: localPart(userId)

    // ------------------------------------------------------------------ rooms: reading

    private fun membershipOf(room: RoomRecord, userId: String): Membership? =
        Membership.fromValue(room.state[EventType.STATE_ROOM_MEMBER to userId]?.event?.content?.get("membership") as? String)

    private fun stateContent(room: RoomRecord, type: String, stateKey: String = ""): Content? = room.state[type to stateKey]?.event?.content

    internal fun powerLevels(room: RoomRecord): PowerLevelsContent =
        ModelMapper.fromJsonMap(stateContent(room, EventType.STATE_ROOM_POWER_LEVELS), PowerLevelsContent::class.java, true)
            ?: PowerLevelsContent()

    private fun level(room: RoomRecord, userId: String) = PowerLevelsHelper(powerLevels(room)).getUserPowerLevelValue(userId)

    internal fun isEncrypted(roomId: String): Boolean = synchronized(this) {
        rooms[roomId]?.state?.containsKey(EventType.STATE_ROOM_ENCRYPTION to "") == true
    }

    internal fun hasMembership(roomId: String, userId: String): Boolean = synchronized(this) {
        rooms[roomId]?.let { membershipOf(it, userId) } != null
    }

    /** A room id, a full alias, or an alias local part with or without "#". */
    private fun resolveRoom(roomIdOrAlias: String): RoomRecord? {
        rooms[roomIdOrAlias]?.let { return it }
        aliases[roomIdOrAlias]?.let { return rooms[it] }
        val local = roomIdOrAlias.removePrefix("#").substringBefore(':')
        if (roomIdOrAlias.contains(':') && roomIdOrAlias.startsWith("#")) return null
        return aliases.entries.firstOrNull { it.key.removePrefix("#").substringBefore(':') == local }?.let { rooms[it.value] }
    }

    internal fun resolveRoomId(roomIdOrAlias: String): String? = synchronized(this) { resolveRoom(roomIdOrAlias)?.roomId }

    /** The log as a session sees it: stored events plus its own local echoes. */
    private fun visibleLog(room: RoomRecord, sessionId: String?): List<StoredEvent> =
        room.log.filter { it.localTo == null || it.localTo == sessionId }

    private fun toTimelineEvent(room: RoomRecord, stored: StoredEvent, viewer: String, withReceipts: Boolean): TimelineEvent {
        var ev = stored.event
        val unsigned = ev.unsignedData
        // Only the sender learns its transaction id.
        if (ev.senderId != viewer && unsigned?.transactionId != null) ev = ev.copy(unsignedData = unsigned.copy(transactionId = null))
        val receipts = if (!withReceipts) emptyList() else room.receipts.filter { it.value.eventId == ev.eventId }.map { (userId, r) ->
            ReadReceipt(User(userId, displayNameOf(room, userId), users[userId]?.avatarUrl), r.ts)
        }
        return TimelineEvent(ev, ev.eventId ?: "", stored.displayIndex, receipts)
    }

    internal fun timelineEvent(roomId: String, eventId: String, viewer: String, sessionId: String?): TimelineEvent? = synchronized(this) {
        val room = rooms[roomId] ?: return null
        val stored = room.byId[eventId]?.takeIf { it.localTo == null || it.localTo == sessionId } ?: return null
        toTimelineEvent(room, stored, viewer, true)
    }

    internal fun event(roomId: String, eventId: String, viewer: String, sessionId: String?): Event = synchronized(this) {
        val room = rooms[roomId]?.takeIf { membershipOf(it, viewer) != null } ?: throw notFound("Unknown room $roomId")
        val stored = room.byId[eventId]?.takeIf { it.localTo == null || it.localTo == sessionId } ?: throw notFound("Unknown event $eventId")
        toTimelineEvent(room, stored, viewer, false).root
    }

    internal fun stateEvent(roomId: String, type: String, accept: (String) -> Boolean): Event? = synchronized(this) {
        val room = rooms[roomId] ?: return null
        room.state[type to ""]?.takeIf { accept("") }?.event
            ?: room.state.entries.lastOrNull { it.key.first == type && accept(it.key.second) }?.value?.event
    }

    internal fun members(roomId: String): List<RoomMemberSummary> = synchronized(this) {
        val room = rooms[roomId] ?: return emptyList()
        room.state.entries.filter { it.key.first == EventType.STATE_ROOM_MEMBER }.mapNotNull { (key, stored) ->
            val content = stored.event.content
            val membership = Membership.fromValue(content?.get("membership") as? String) ?: return@mapNotNull null
            RoomMemberSummary(membership, key.second, content?.get("displayname") as? String, content?.get("avatar_url") as? String)
        }
    }

    internal fun readReceipt(roomId: String, userId: String): String? = synchronized(this) { rooms[roomId]?.receipts?.get(userId)?.eventId }

    internal fun typingUsers(roomId: String, viewer: String): List<Pair<String, String?>> = synchronized(this) {
        val room = rooms[roomId] ?: return emptyList()
        val t = now()
        room.typing.filter { it.key != viewer && it.value > t }.keys.map { it to displayNameOf(room, it) }
    }

    internal fun searchMessages(roomId: String, viewer: String, term: String, limit: Int): List<Event> = synchronized(this) {
        val room = rooms[roomId]?.takeIf { membershipOf(it, viewer)?.isActive() == true } ?: return emptyList()
        room.log.asReversed().asSequence()
            .filter { it.localTo == null && it.event.type == EventType.MESSAGE }
            .filter { (it.event.content?.get("body") as? String)?.contains(term, ignoreCase = true) == true }
            .take(limit.coerceAtLeast(0))
            .map { toTimelineEvent(room, it, viewer, false).root }
            .toList()
    }

    /** The newest-first window of a timeline starting at startIndex, and whether older events exist. */
    internal fun window(roomId: String, viewer: String, sessionId: String?, startIndex: Int, withReceipts: Boolean): Pair<List<TimelineEvent>, Boolean> =
        synchronized(this) {
            val room = rooms[roomId] ?: return emptyList<TimelineEvent>() to false
            val visible = visibleLog(room, sessionId)
            val inWindow = visible.filter { it.displayIndex >= startIndex }
            val snapshot = inWindow.asReversed().map { toTimelineEvent(room, it, viewer, withReceipts) }
            snapshot to (visible.size > inWindow.size)
        }

    /** Display index where a window of size starts: at the latest events, or around eventId. */
    internal fun windowStart(roomId: String, sessionId: String?, eventId: String?, size: Int): Int = synchronized(this) {
        val room = rooms[roomId] ?: return 0
        val visible = visibleLog(room, sessionId)
        if (visible.isEmpty()) return 0
        val anchor = eventId?.let { id -> visible.indexOfFirst { it.event.eventId == id } } ?: -1
        val start = if (anchor >= 0) anchor - size / 2 else visible.size - size
        visible[start.coerceIn(0, visible.size - 1)].displayIndex
    }

    /** Display index count events before startIndex (or the first one). */
    internal fun paginateBack(roomId: String, sessionId: String?, startIndex: Int, count: Int): Int = synchronized(this) {
        val room = rooms[roomId] ?: return startIndex
        val visible = visibleLog(room, sessionId)
        val pos = visible.indexOfFirst { it.displayIndex >= startIndex }.let { if (it < 0) visible.size else it }
        if (pos == 0 || visible.isEmpty()) return startIndex
        visible[(pos - count).coerceAtLeast(0)].displayIndex
    }

    // ------------------------------------------------------------------ summaries

    internal fun summary(roomIdOrAlias: String, userId: String): RoomSummary? = synchronized(this) {
        resolveRoom(roomIdOrAlias)?.let { summaryOf(it, userId) }
    }

    internal fun summaries(userId: String, params: RoomSummaryQueryParams, order: RoomSortOrder): List<RoomSummary> = synchronized(this) {
        val matching = rooms.values.mapNotNull { room -> summaryOf(room, userId)?.takeIf { matches(room, it, params) }?.let { room to it } }
        when (order) {
            RoomSortOrder.NONE -> matching.sortedBy { it.first.createdOrder }
            RoomSortOrder.ACTIVITY -> matching.sortedByDescending { (room, _) -> room.log.lastOrNull { it.localTo == null }?.displayIndex ?: 0 }
        }.map { it.second }
    }

    private fun matches(room: RoomRecord, s: RoomSummary, p: RoomSummaryQueryParams): Boolean {
        if (s.membership !in p.memberships) return false
        if (!p.displayName.matches(s.displayName)) return false
        if (!p.canonicalAlias.matches(s.canonicalAlias)) return false
        val roomType = stateContent(room, EventType.STATE_ROOM_CREATE)?.get("type") as? String
        if (p.excludeType != null && roomType in p.excludeType) return false
        if (p.roomCategoryFilter == RoomCategoryFilter.ONLY_WITH_NOTIFICATIONS && s.notificationCount == 0) return false
        p.roomTagQueryFilter?.isFavorite?.let { if (s.isFavorite != it) return false }
        return true
    }

    private fun summaryOf(room: RoomRecord, userId: String): RoomSummary? {
        val membership = membershipOf(room, userId) ?: return null
        val name = stateContent(room, EventType.STATE_ROOM_NAME)?.get("name") as? String ?: ""
        val topic = stateContent(room, EventType.STATE_ROOM_TOPIC)?.get("topic") as? String ?: ""
        val canonicalAlias = stateContent(room, EventType.STATE_ROOM_CANONICAL_ALIAS)?.get("alias") as? String
        val memberships = room.state.keys.filter { it.first == EventType.STATE_ROOM_MEMBER }.map { it.second }
            .associateWith { membershipOf(room, it) }
        val others = memberships.filter { it.key != userId && it.value?.isActive() == true }.keys.toList()
        val directUserId = users[userId]?.direct?.entries?.firstOrNull { room.roomId in it.value }?.key
        val displayName = name.ifEmpty { canonicalAlias ?: nameFromMembers(room, others, membership, memberships, userId, directUserId != null) }

        val myMemberPos = room.log.indexOf(room.state[EventType.STATE_ROOM_MEMBER to userId])
        val receiptPos = room.receipts[userId]?.let { r -> room.log.indexOfFirst { it.event.eventId == r.eventId } } ?: -1
        // A Matrix server derives these counts from push rules. Here every non-redacted message or
        // encrypted event from another user counts as unread if it comes after the later of the
        // user's own member event and their read receipt. An unread event is a highlight when its
        // body contains the user id or the user's display name.
        val unread = room.log.drop(maxOf(myMemberPos, receiptPos) + 1).filter {
            it.localTo == null && it.event.senderId != userId && it.event.type in COUNTED && it.event.unsignedData?.redactedEvent == null
        }
        val myName = displayNameOf(room, userId)
        val highlights = unread.count { ev ->
            val body = ev.event.content?.get("body") as? String ?: ""
            body.contains(userId, ignoreCase = true) || (myName.isNotEmpty() && body.contains(myName, ignoreCase = true))
        }
        val latest = room.log.lastOrNull { it.localTo == null && it.event.type in PREVIEWABLE }
        // The avatar is always empty here and m.room.avatar state is never read, whereas a Matrix
        // room takes its avatar from that state event.
        return RoomSummary(
            roomId = room.roomId,
            name = name,
            displayName = displayName,
            topic = topic,
            avatarUrl = "",
            canonicalAlias = canonicalAlias,
            aliases = listOfNotNull(canonicalAlias),
            directUserId = directUserId,
            otherMemberIds = others,
            notificationCount = unread.size,
            highlightCount = highlights,
            membership = membership,
            isEncrypted = room.state.containsKey(EventType.STATE_ROOM_ENCRYPTION to ""),
            latestPreviewableEvent = latest?.let { toTimelineEvent(room, it, userId, false) },
            inviterId = if (membership == Membership.INVITE) room.state[EventType.STATE_ROOM_MEMBER to userId]?.event?.senderId else null,
            tags = room.tags[userId]?.keys?.toList().orEmpty()
        )
    }

    private fun nameFromMembers(
        room: RoomRecord, others: List<String>, membership: Membership, memberships: Map<String, Membership?>,
        userId: String, isDirect: Boolean
    ): String {
        val provider = fallbackProvider
        val names = others.map { displayNameOf(room, it) }
        if (provider == null) return names.joinToString(", ").ifEmpty { room.roomId }
        if (membership == Membership.INVITE && names.isEmpty()) return provider.getNameForRoomInvite()
        return when (names.size) {
            0 -> provider.getNameForEmptyRoom(isDirect, memberships.filter { it.key != userId && it.value == Membership.LEAVE }.keys.map { displayNameOf(room, it) })
            1 -> provider.getNameFor1member(names[0])
            2 -> provider.getNameFor2members(names[0], names[1])
            3 -> provider.getNameFor3members(names[0], names[1], names[2])
            4 -> provider.getNameFor4members(names[0], names[1], names[2], names[3])
            else -> provider.getNameFor4membersAndMore(names[0], names[1], names[2], names.size - 3)
        }
    }

    internal fun directRoomWith(userId: String, otherUserId: String): String? = synchronized(this) {
        users[userId]?.direct?.get(otherUserId)?.firstOrNull { id -> rooms[id]?.let { membershipOf(it, userId)?.isActive() } == true }
    }

    // ------------------------------------------------------------------ rooms: writing

    private fun append(
        room: RoomRecord, type: String, sender: String, content: Content, stateKey: String? = null,
        unsigned: UnsignedData? = null, redacts: String? = null, localTo: String? = null, eventId: String = newEventId()
    ): StoredEvent {
        var unsignedData = unsigned
        var prevContent: Content? = null
        if (stateKey != null && localTo == null) {
            room.state[type to stateKey]?.let { old ->
                prevContent = old.event.content
                unsignedData = (unsignedData ?: UnsignedData()).copy(replacesState = old.event.eventId)
            }
        }
        val event = Event(type, eventId, content, prevContent, now(), sender, stateKey, room.roomId, unsignedData, redacts)
        val stored = StoredEvent(event, room.nextIndex++, localTo)
        room.log.add(stored)
        room.byId[eventId] = stored
        if (stateKey != null && localTo == null) room.state[type to stateKey] = stored
        return stored
    }

    private fun memberContent(room: RoomRecord, target: String, membership: Membership, reason: String?, isDirect: Boolean): Content {
        val content = LinkedHashMap<String, Any>()
        content["membership"] = membership.value
        (users[target]?.displayName ?: displayNameOf(room, target)).let { content["displayname"] = it }
        users[target]?.avatarUrl?.let { content["avatar_url"] = it }
        reason?.let { content["reason"] = it }
        if (isDirect) content["is_direct"] = true
        return content
    }

    private fun setMembership(room: RoomRecord, sender: String, target: String, membership: Membership, reason: String? = null, isDirect: Boolean = false) {
        append(room, EventType.STATE_ROOM_MEMBER, sender, memberContent(room, target, membership, reason, isDirect), stateKey = target)
    }

    private fun joinedRoom(roomId: String, userId: String): RoomRecord {
        val room = rooms[roomId] ?: throw notFound("Unknown room $roomId")
        if (membershipOf(room, userId) != Membership.JOIN) throw forbidden("$userId is not in room $roomId")
        return room
    }

    internal fun createRoom(creator: String, params: CreateRoomParams): String {
        val invited: List<String>
        val roomId: String
        synchronized(this) {
            val server = serverOf(creator)
            val alias = params.roomAliasName?.takeIf { it.isNotEmpty() }?.let { "#$it:$server" }
            if (alias != null && aliases.containsKey(alias)) {
                throw Failure.ServerError(MatrixError(MatrixError.M_ROOM_IN_USE, "Room alias already taken"), 400)
            }
            roomId = "!" + newId().take(18) + ":" + server
            val room = RoomRecord(roomId, counter.incrementAndGet())
            rooms[roomId] = room
            ensureUser(creator)
            invited = params.invitedUserIds.distinct().filter { it != creator }
            val trusted = params.preset == CreateRoomPreset.PRESET_TRUSTED_PRIVATE_CHAT

            append(room, EventType.STATE_ROOM_CREATE, creator, mapOf("creator" to creator, "room_version" to "6"), stateKey = "")
            setMembership(room, creator, creator, Membership.JOIN)
            val levels = LinkedHashMap<String, Int>().apply {
                put(creator, 100)
                if (trusted) invited.forEach { put(it, 100) }
            }
            append(
                room, EventType.STATE_ROOM_POWER_LEVELS, creator,
                ModelMapper.toJsonMap(PowerLevelsContent(50, 50, 0, 50, 0, null, 0, levels, 50, null)), stateKey = ""
            )
            val public = params.visibility == RoomDirectoryVisibility.PUBLIC
            append(room, EventType.STATE_ROOM_JOIN_RULES, creator, mapOf("join_rule" to if (public) "public" else "invite"), stateKey = "")
            append(
                room, EventType.STATE_ROOM_HISTORY_VISIBILITY, creator,
                mapOf("history_visibility" to (params.historyVisibility ?: RoomHistoryVisibility.SHARED).value), stateKey = ""
            )
            params.name?.takeIf { it.isNotEmpty() }?.let { append(room, EventType.STATE_ROOM_NAME, creator, mapOf("name" to it), stateKey = "") }
            params.topic?.let { append(room, EventType.STATE_ROOM_TOPIC, creator, mapOf("topic" to it), stateKey = "") }
            params.algorithm?.let { append(room, EventType.STATE_ROOM_ENCRYPTION, creator, mapOf("algorithm" to it), stateKey = "") }
            if (alias != null) {
                aliases[alias] = roomId
                append(room, EventType.STATE_ROOM_CANONICAL_ALIAS, creator, mapOf("alias" to alias), stateKey = "")
            }
            invited.forEach { target ->
                ensureUser(target)
                setMembership(room, creator, target, Membership.INVITE, isDirect = params.isDirect)
                if (params.isDirect) {
                    ensureUser(creator).direct.getOrPut(target) { mutableListOf() }.add(roomId)
                    ensureUser(target).direct.getOrPut(creator) { mutableListOf() }.add(roomId)
                }
            }
        }
        roomChanged(roomId)
        invited.forEach { notifyInvited(roomId, it) }
        return roomId
    }

    internal fun join(userId: String, roomIdOrAlias: String, reason: String?) {
        val roomId: String
        synchronized(this) {
            val room = resolveRoom(roomIdOrAlias) ?: throw notFound("Unknown room $roomIdOrAlias")
            roomId = room.roomId
            when (membershipOf(room, userId)) {
                Membership.JOIN -> return
                Membership.BAN -> throw forbidden("$userId is banned from $roomId")
                Membership.INVITE -> Unit
                else -> if (stateContent(room, EventType.STATE_ROOM_JOIN_RULES)?.get("join_rule") != "public") {
                    throw forbidden("$userId is not invited to $roomId")
                }
            }
            ensureUser(userId)
            setMembership(room, userId, userId, Membership.JOIN, reason)
        }
        roomChanged(roomId)
    }

    internal fun leave(userId: String, roomId: String, reason: String?) {
        synchronized(this) {
            val room = rooms[roomId] ?: throw notFound("Unknown room $roomId")
            if (membershipOf(room, userId)?.let { it == Membership.JOIN || it == Membership.INVITE || it == Membership.KNOCK } != true) {
                throw forbidden("$userId is not in room $roomId")
            }
            setMembership(room, userId, userId, Membership.LEAVE, reason)
        }
        roomChanged(roomId)
    }

    internal fun invite(sender: String, roomId: String, target: String, reason: String?) {
        synchronized(this) {
            val room = joinedRoom(roomId, sender)
            if (level(room, sender) < powerLevels(room).inviteOrDefault()) throw forbidden("$sender may not invite in $roomId")
            when (membershipOf(room, target)) {
                Membership.JOIN, Membership.INVITE -> return
                Membership.BAN -> throw forbidden("$target is banned from $roomId")
                else -> Unit
            }
            ensureUser(target)
            setMembership(room, sender, target, Membership.INVITE, reason)
        }
        roomChanged(roomId)
        notifyInvited(roomId, target)
    }

    /** Kick (-> leave), ban (-> ban) and unban (ban -> leave), each checked against its power level. */
    internal fun moderate(sender: String, roomId: String, target: String, membership: Membership, reason: String?) {
        synchronized(this) {
            val room = joinedRoom(roomId, sender)
            val pl = powerLevels(room)
            val current = membershipOf(room, target)
            val required = if (membership == Membership.BAN || current == Membership.BAN) pl.banOrDefault() else pl.kickOrDefault()
            if (level(room, sender) < required) throw forbidden("$sender may not change the membership of $target")
            when {
                membership == Membership.BAN -> Unit
                current == Membership.BAN && membership == Membership.LEAVE -> Unit // unban
                current == Membership.JOIN || current == Membership.INVITE -> Unit // kick
                else -> throw forbidden("$target is not in room $roomId")
            }
            setMembership(room, sender, target, membership, reason)
        }
        roomChanged(roomId)
    }

    internal fun sendState(sender: String, roomId: String, type: String, stateKey: String, body: Content) {
        synchronized(this) {
            val room = joinedRoom(roomId, sender)
            if (!PowerLevelsHelper(powerLevels(room)).isUserAllowedToSend(sender, true, type)) {
                throw forbidden("$sender may not send $type in $roomId")
            }
            if (type == EventType.STATE_ROOM_CANONICAL_ALIAS) {
                (body["alias"] as? String)?.let { aliases[it] = roomId }
            }
            append(room, type, sender, body, stateKey = stateKey)
        }
        roomChanged(roomId)
    }

    internal fun setTag(userId: String, roomId: String, tag: String, order: Double?, add: Boolean) {
        synchronized(this) {
            val room = rooms[roomId] ?: throw notFound("Unknown room $roomId")
            val tags = room.tags.getOrPut(userId) { LinkedHashMap() }
            if (add) tags[tag] = order else tags.remove(tag)
        }
        roomChanged(roomId, timelines = false)
    }

    /** Moves the user's receipt to the latest stored event; false (and nothing posted) when already there. */
    internal fun markAsRead(userId: String, roomId: String): Boolean {
        synchronized(this) {
            val room = rooms[roomId] ?: return false
            val latest = room.log.lastOrNull { it.localTo == null }?.event?.eventId ?: return false
            if (room.receipts[userId]?.eventId == latest) return false
            room.receipts[userId] = Receipt(latest, now())
        }
        roomChanged(roomId, timelines = false)
        return true
    }

    internal fun setTyping(userId: String, roomId: String, typing: Boolean) {
        synchronized(this) {
            val room = rooms[roomId] ?: return
            if (typing) {
                // The expiry is fixed at 30 seconds. A Matrix client sends its own timeout with
                // each typing notice.
                room.typing[userId] = now() + TYPING_TIMEOUT_MS
            } else if (room.typing.remove(userId) == null) {
                return
            }
        }
        roomChanged(roomId, timelines = false, syncDone = false)
        if (typing) {
            runAfter(TYPING_TIMEOUT_MS + 10) {
                val expired = synchronized(this) {
                    val room = rooms[roomId]
                    val until = room?.typing?.get(userId)
                    if (until != null && until <= now()) { room.typing.remove(userId); true } else false
                }
                if (expired) roomChanged(roomId, timelines = false, syncDone = false)
            }
        }
    }

    /**
     * The local-echo protocol: an echo "$local.<id>" with a transaction id goes into the sender
     * session's timelines at once; after serverDelayMs it is replaced by the stored event (new id,
     * same transaction id, new display index), which every member sees.
     * finalContent runs on the server thread (uploads); a null result drops the message.
     */
    internal fun sendWithEcho(session: InMemorySession, roomId: String, type: String, echoContent: Content, finalContent: (() -> Content?)?) {
        val sender = session.myUserId
        val txnId = "txn" + newId()
        val echo: StoredEvent
        synchronized(this) {
            val room = rooms[roomId]
            if (room == null || membershipOf(room, sender) != Membership.JOIN ||
                !PowerLevelsHelper(powerLevels(room)).isUserAllowedToSend(sender, false, type)
            ) {
                return
            }
            echo = append(room, type, sender, echoContent, unsigned = UnsignedData(transactionId = txnId),
                localTo = session.sessionId, eventId = "\$local." + newId())
        }
        roomChanged(roomId, syncDone = false)
        runLater {
            val content = try { finalContent?.invoke() ?: echoContent } catch (e: Exception) { null }
            synchronized(this) {
                val room = rooms[roomId] ?: return@runLater
                room.log.remove(echo)
                room.byId.remove(echo.event.eventId)
                if (content != null && membershipOf(room, sender) == Membership.JOIN) {
                    val stored = append(room, type, sender, content, unsigned = UnsignedData(transactionId = txnId))
                    room.receipts[sender] = Receipt(stored.event.eventId!!, now())
                }
            }
            roomChanged(roomId)
        }
    }

    internal fun redact(sender: String, roomId: String, eventId: String, reason: String?) {
        synchronized(this) {
            val room = joinedRoom(roomId, sender)
            val target = room.byId[eventId]?.takeIf { it.localTo == null } ?: throw notFound("Unknown event $eventId")
            if (target.event.senderId != sender && level(room, sender) < powerLevels(room).redactOrDefault()) {
                throw forbidden("$sender may not redact $eventId")
            }
            val redaction = append(room, EventType.REDACTION, sender, reason?.let { mapOf("reason" to it) } ?: emptyMap(), redacts = eventId)
            // This stub empties the whole content of the redacted event. The Matrix redaction
            // algorithm keeps some keys for certain event types, such as membership on member
            // events.
            target.event = target.event.copy(
                content = emptyMap(),
                unsignedData = (target.event.unsignedData ?: UnsignedData()).copy(redactedEvent = redaction.event)
            )
        }
        roomChanged(roomId)
    }

    // ------------------------------------------------------------------ media

    internal fun storeMedia(uploader: String, bytes: ByteArray, name: String, mimeType: String?): String = synchronized(this) {
        val url = "mxc://" + serverOf(uploader) + "/" + newId()
        media[url] = MediaRecord(bytes, name, mimeType)
        url
    }

    internal fun mediaBytes(url: String): Triple<ByteArray, String, String?>? = synchronized(this) {
        media[url]?.let { Triple(it.bytes, it.name, it.mimeType) }
    }

    // ------------------------------------------------------------------ notification

    /**
     * Sends the room's change to its live timelines and to the open sessions of its members
     * (summaries, room summary, and IncrementalSyncDone when syncDone and the session syncs).
     */
    internal fun roomChanged(roomId: String, timelines: Boolean = true, syncDone: Boolean = true) {
        if (timelines) this.timelines.filter { it.roomId == roomId }.forEach { it.refresh() }
        sessions.filter { hasMembership(roomId, it.myUserId) }.forEach { it.onRoomChanged(roomId, syncDone) }
    }

    private fun notifyInvited(roomId: String, userId: String) {
        sessions.filter { it.myUserId == userId }.forEach { it.onInvited(roomId) }
    }
}
