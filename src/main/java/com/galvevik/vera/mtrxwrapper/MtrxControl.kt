/*
 * Owns the process-wide Matrix SDK client behind a replaceable singleton and drives it from login
 * to a running session. initialize builds the instance. start then reopens the last authenticated
 * session when it matches the user and home server host; otherwise it clears old data and logs in.
 * Both routes end in startSession, which opens and syncs the session, registers a push gateway,
 * sets up crypto and attaches the session listener. loginPending and the stored state guard
 * against overlapping starts, and each state change is posted as a sticky EventBus event. Static
 * helpers drive the sync and swap the instance on logout.
 */
package com.galvevik.vera.mtrxwrapper

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.galvevik.vera.mtrxwrapper.api.MtrxErrorManager
import com.galvevik.vera.mtrxwrapper.api.MtrxNotifications
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms
import com.galvevik.vera.mtrxwrapper.utils.Logger
import com.galvevik.vera.mtrxwrapper.utils.MtrxV1ToV2
import com.galvevik.vera.mtrxwrapper.utils.RoomDisplayNameFallbackProviderImpl
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.gallarel.android.sdk.api.Matrix
import org.gallarel.android.sdk.api.MatrixConfiguration
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.crypto.MXCryptoConfig
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.pushers.PushersService

private const val ISCRYPTO_FULLYDISABLED=false    // true for complete crypto disablement

class MtrxControl private constructor(
    context: Context,
    appID: String,
    mtrxNotifications: MtrxNotifications,
    mtrxErrorManager: MtrxErrorManager
) {

    /**
     * Wraps one of the three action codes below; once a session exists, synch does nothing for any
     * other value.
     */
    class MtrxSyncAction(val action: Int) {
        companion object {
            const val START: Int = 1
            const val STOP: Int = 2
            const val ONE_SHOT: Int = 3
        }
    }

    /**
     * An inner class, so each value keeps a reference to the MtrxControl that made it; the stored
     * state is replaced, never mutated.
     */
    inner class MtrxState(val state: State)

    companion object {
        @JvmStatic
        @get:JvmName("instanceProp")
        var instance: MtrxControl? = null
            private set

        @JvmStatic
        fun getInstance(): MtrxControl? = instance

        @JvmStatic
        fun initialize(
            context: Context,
            appID: String,
            mtrxNotifications: MtrxNotifications,
            mtrxErrorManager: MtrxErrorManager
        ) {
            // A second call replaces the previous instance without stopping its session or
            // listener, and each construction calls Matrix.initialize again.
            instance = MtrxControl(context, appID, mtrxNotifications, mtrxErrorManager)
            Logger.i("Initialize called. instance = ${instance?.hashCode() ?: 0}")
        }

        @JvmStatic
        fun isReady(): Boolean {
            Logger.d("Current state:  ${instance?.getState()?.state} ")
            return instance?.getState()?.state == State.READY
        }

        /**
         * Stops the current session's activity in this order: drafts, sync, notifications, then
         * the listener. It then replaces the instance with a fresh one in IDLE with no session,
         * built from the old one's context, app id, notification and error managers. Nothing is
         * replaced when there is no instance.
         */
        @JvmStatic
        fun lazyLogout(c: Context) {
            //Stop send new message local
            MtrxDraft.reset(c)
            //Stop listen incoming sync and messages
            instance?.currentSession?.stopSync()
            //stop notifications
            instance?.mtrxNotifications?.reset()
            //Finally recreate a new MtrxControl (this instance still running but only has the context AppContext)
            val oldSession = instance?.matrixSessionListener
            // Removed before the swap, because afterwards instance points at the new object and
            // the old session can no longer be reached through it.
            oldSession?.let { instance?.currentSession?.removeListener(it) }
            val oldInstance = instance
            if (oldInstance != null) {
                instance = MtrxControl(
                    oldInstance.appContext,
                    oldInstance.appID,
                    oldInstance.mtrxNotifications,
                    oldInstance.mtrxErrorManager
                )
            }
            Logger.i("discarded instance ${oldInstance?.hashCode()} new : ${instance?.hashCode()}")
        }


        /**
         * Runs on Dispatchers.Unconfined, so START, STOP and ONE_SHOT run on the caller's thread
         * before synch returns; only the delayed retry suspends.
         */
        @JvmStatic
        fun synch(syncAction: MtrxSyncAction) {

            CoroutineScope(Dispatchers.Unconfined).async {
                val currentSession = instance?.currentSession
                if (currentSession == null) {

                    // With no session yet, only ONE_SHOT is retried. After 60000 ms synch is
                    // called again with the same action, and this repeats every minute until a
                    // session exists; START and STOP are dropped.
                    if (syncAction.action == MtrxSyncAction.ONE_SHOT) {
                        async {
                            Logger.i("App is starting. Retry to get new mgs in 1 minute.")
                            delay(60000L)
                            Logger.d("Replay ONE_SHOT sync.")
                            synch(syncAction)

                        }
                    } else {
                        Logger.d("No session. Ignore SYNC")
                    }

                    return@async
                }

                when (syncAction.action) {
                    MtrxSyncAction.START -> {
                        Logger.d("Start Synch")
                        // Failures in each branch are logged and not rethrown, so callers get no
                        // signal.
                        try {
                            currentSession.startSync(true)
                        } catch (startSyncE: Exception) {
                            Logger.w("Error trying to start sync ${startSyncE.message}")
                        }
                    }
                    MtrxSyncAction.STOP -> {
                        Logger.d("Stop Synch")
                        try {
                            currentSession.stopSync()
                        } catch (stopSyncE: Exception) {
                            Logger.w("Error trying to stop sync ${stopSyncE.message}")
                        }
                    }
                    MtrxSyncAction.ONE_SHOT -> {
                        Logger.d("Should start here the sync for background ?")
                        try {
                            // A background sync is requested only when the process is below
                            // RESUMED, so nothing happens while the app is in the foreground.
                            if (!isAppForeground()) {
                                Logger.d("Start one shot Background sync!")
                                currentSession.requireBackgroundSync()
                            }
                        } catch (be: Exception) {
                            Logger.w("Error trying to start background sync. ${be.message}")
                        }
                    }
                }
            }.start()

        }

        /**
         * Uses the whole process lifecycle, so any resumed activity counts as foreground; STARTED
         * but not resumed counts as background.
         */
        private fun isAppForeground(): Boolean {
            val current = ProcessLifecycleOwner.get().lifecycle.currentState
            Logger.d("isApp foreground ?${current.isAtLeast(Lifecycle.State.RESUMED)} state $current")
            return current.isAtLeast(Lifecycle.State.RESUMED)
        }
    }

    private var mtrxState = MtrxState(State.IDLE)

    private val matrixSessionListener: MtrxSessionListener = MtrxSessionListener()

    /**
     * Rooms asked from the back end, by name, until their invitation is auto-accepted (it can come
     * twice: from the session listener and from the notifications).
     */
    private val listRoomOnCreationByIstra = java.util.Collections.synchronizedList(mutableListOf<String>())


    @get:JvmName("currentSessionProp")
    var currentSession: Session? = null
    /**
     * Set by start from the caller's profile and read by the login, the pusher setup and the
     * prefix lookup.
     */
    internal var mtrxAttributes: MtrxAttributes? = null

    val appContext: Context
    @get:JvmName("appIDProp")
    var appID: String
    internal var mtrxNotifications: MtrxNotifications
    @get:JvmName("mtrxErrorManagerProp")
    val mtrxErrorManager: MtrxErrorManager

    // Function and property forms of the same members, as the callers use both.
    fun getCurrentSession(): Session? = currentSession
    fun getAppID(): String = appID
    fun getMtrxErrorManager(): MtrxErrorManager = mtrxErrorManager
    val myMtrxUserId: String? @JvmName("myMtrxUserIdProp") get() = getMyMtrxUserId()
    val matrixAttributes: MtrxAttributes? @JvmName("matrixAttributesProp") get() = getMatrixAttributes()
    val keyIstraprefix: String? @JvmName("keyIstraprefixProp") get() = getKeyIstraprefix()

    /**
     * Covers the gap between start committing to a login and startSession setting ONGOING; every
     * failure path clears it.
     */
    private var loginPending = false
    private var homeServerConnectionConfig: HomeServerConnectionConfig? = null


    init {
        appContext = context
        this.appID = appID
        this.mtrxNotifications = mtrxNotifications
        this.mtrxErrorManager = mtrxErrorManager
        //matrix start login
        Matrix.initialize(
            appContext,
            MatrixConfiguration(
                cryptoConfig = MXCryptoConfig(true, false),
                roomDisplayNameFallbackProvider = RoomDisplayNameFallbackProviderImpl()
            )
        )

        Logger.i("Instance mtrxcontol created.  ${this.hashCode()}")
    }

    fun getMatrixAttributes(): MtrxAttributes? {
        return mtrxAttributes
    }

    fun getState(): MtrxState {
        return MtrxState(mtrxState.state)
    }

    internal fun getMatrixNotifications(): MtrxNotifications {
        return this.mtrxNotifications
    }

    fun getApplicationID(): String {
        return appID
    }

    fun getMyMtrxUserId(): String? {
        return currentSession?.myUserId
    }

    fun getKeyIstraprefix(): String? {
        return mtrxAttributes?.istraASPrefix
    }

    fun getKeysBackupLoadedMode(): Int {
        // Mode 0 is Context.MODE_PRIVATE; MODE_NA is returned when nothing has been stored.
        return appContext.getSharedPreferences(MtrxConstants.KEY_STORAGE_FILE, 0)
            .getInt(MtrxConstants.KEY_VERSION_LOADEDMODE, MtrxConstants.MODE_NA)
    }

    /**
     * Start to sync and get the rooms (Spaces)
     */
    @Synchronized
    fun start(userProfileMtrxAttributes: MtrxAttributes) {


        val mtrxRef = this.hashCode()

        Logger.enter("Start Mtrx $mtrxRef thead ${Thread.currentThread().id}")

        // Three guards, checked under the instance lock: a login already started, a session in
        // ONGOING, or a READY state with a session. Any one of them makes the call a no-op.
        if (loginPending) {
            Logger.i("Discard. login already ongoing Mtrx $mtrxRef thead ${Thread.currentThread().id}")
            return
        }

        if (getState().state == State.ONGOING) {
            Logger.i("Discard. login already ongoing Mtrx $mtrxRef thead ${Thread.currentThread().id}")
            return
        }

        if (getState().state == State.READY && currentSession != null) {
            Logger.i("Already active. Ignore. Mtrx $mtrxRef thead ${Thread.currentThread().id}")
            return
        }

        // Set before the coroutine launches, so a second start arriving while it runs is discarded
        // even though the state is not yet ONGOING.
        loginPending = true
        Logger.i("Execute start. Mtrx $mtrxRef thead ${Thread.currentThread().id}")
        val matrix = Matrix.getInstance(appContext)
        mtrxAttributes = userProfileMtrxAttributes
        // The last session the SDK persisted, which may belong to another user or server.
        currentSession = matrix.authenticationService().getLastAuthenticatedSession()



        // False when there is no last session, since its null user id never equals the profile's
        // user id.
        val isSameUser = currentSession?.myUserId == (mtrxAttributes?.userID ?: false)
        val sameHomeServer =
            URI.create(currentSession?.sessionParams?.homeServerUrl ?: "NO").host == URI.create(
                mtrxAttributes?.urlHomeServer ?: "NA"
            ).host

        Logger.d("Is same user already logged previously ? $isSameUser , is same home server ? $sameHomeServer currentSession intialized ? ${currentSession != null}")


        CoroutineScope(Dispatchers.Default).launch {
            try {
                // The stored session is reused only when it is openable and both checks pass.
                // Otherwise MtrxV1ToV2.removeSdkV1 runs for this user id before a fresh login.
                if (currentSession?.isOpenable == true && isSameUser && sameHomeServer) {
                    //Skip login
                    startSession()
                } else {
                    Logger.d("Check if a clean is needed")

                    val md = mtrxAttributes?.userID ?: "UnknownMD"
                    MtrxV1ToV2.removeSdkV1(this@MtrxControl.appContext, md)

                    startLogin()
                }
            } catch (e: Throwable) {
                Logger.w("Unexpected error starting matrix. ${e.message}", e)
                loginPending = false
            }
        }

        Logger.out("Start - out ${mtrxRef}")
    }

    private fun startSession() {
        // ONGOING is set before loginPending is cleared, so the state guard in start takes over
        // without a gap.
        setState(State.ONGOING)

        loginPending = false
        try {
            // An AssertionError is treated as the session already being open; the sync starts
            // either way.
            currentSession?.open()
        } catch (ae: AssertionError) {
            Logger.d("Already open ?. ${ae.message}")
        }
        currentSession?.startSync(true)


        initServices()

        // Both observers share the listener's event map: startLiveEvents fills it, and
        // startSyncStatusLive hands it to the notifications after each incremental sync.
        currentSession?.addListener(matrixSessionListener)

        currentSession?.let {
            matrixSessionListener.startSyncStatusLive(it)

            matrixSessionListener.startLiveEvents(it)
        }
    }

    /**
     * Runs on the caller's thread until the network calls, which move to a Default coroutine. Each
     * early exit clears loginPending so start can be called again.
     */
    private fun startLogin() {
        createHomeServer()
        val myHomeServer = homeServerConnectionConfig
        if (myHomeServer == null) {
            Logger.w("Home server null. Cannot login")
            loginPending = false
            return
        }

        val attributes = getMatrixAttributes()
        if (attributes == null) {
            Logger.w("Matrix attributes null. That's Unexpected. Cannot login!")
            loginPending = false
            return
        }
        val modelName = Build.MODEL
        var body = mutableMapOf<String, Any>()
        // A null login type is sent as an empty string; user and password come straight from the
        // profile.
        body["type"] = attributes.loginType ?: ""
        body["user"] = attributes.userID
        body["password"] = attributes.password
        //TODO check if is necessary here modelname
        body["initial_device_display_name"] = modelName ?: "Android"

        CoroutineScope(Dispatchers.Default).launch {
            try {
                val auth = Matrix.getInstance(appContext).authenticationService()
                // Asks the server for its login flows first; a null answer aborts the login like
                // any other exception.
                val loginFlowResult = auth.getLoginFlow(myHomeServer)
                if (loginFlowResult == null) {
                    Logger.w("Login Flow Result is null. Cannot Login to that HomeServer.")
                    throw Exception("Login Flow Result is null. Cannot Login to that HomeServer.")
                }

                currentSession = Matrix.getInstance(appContext).authenticationService()
                    .getLoginWizard().loginCustom(body.toMap())
            } catch (e: Throwable) {
                Logger.w("Unexpected error at login . Error ${e.message}")
                loginPending = false
                setState(State.ERROR)
                return@launch
            }

            startSession()
        }
    }

    private fun createHomeServer() {
        // Any exception while building leaves the config null, which startLogin reports before
        // stopping.
        homeServerConnectionConfig = try {
            HomeServerConnectionConfig.Builder()
                .withHomeServerUri(Uri.parse(mtrxAttributes?.urlHomeServer))
                .build()
        } catch (e: Throwable) {
            Logger.w("Cannot create Home Server. That's unexpected!")
            null
        }
    }

    private fun initServices() {
        //Pushers this will cause callbacks
        //TODO if PushKit (pro) set proper removing coma
        val pusher = PushersService.HttpPusher(
            mtrxAttributes?.istraPushKey ?: "",
            appID,
            "mobile_" + (mtrxAttributes?.userID
                ?: ""), //TODO check if is necessary to change names if ios or android
            "en", //TODO check if should be similar to IOS
            "app.operator.example",
            Build.MANUFACTURER + "-" + Build.MODEL,
            mtrxAttributes?.istraPushGwURL ?: "",
            false,
            false
        )

        // Crypto setup runs after the pusher attempt in the same coroutine, even when adding the
        // pusher failed.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                currentSession?.addHttpPusher(pusher)
            } catch (e: Throwable) {
                Logger.w("Unexpected Error adding a pusher", e)
            }
            MtrxKeys.setupCrypto()
        }
    }

    fun forceState(state: State) {
        return setState(state, force = true)
    }

    fun setState(state: State) {
        setState(state, false)
    }

    /**
     * A repeat of the current state is dropped and no event is posted. Otherwise the new state is
     * stored unless the old one is READY, the change is not forced and the new one is not ERROR.
     * For example, READY to ONGOING without force keeps READY, and the sticky event then posts
     * READY again.
     */
    private fun setState(state: State, force: Boolean) {
        if (state == getState().state) {
            Logger.i("Mtrx discard ${state.name}")
            return
        }
        val prevState = getState().state
        if (force || prevState != State.READY || state == State.ERROR) {
            mtrxState = MtrxState(state)
        }

        // Rooms load synchronously with runBlocking on the calling thread, before the event is
        // posted, so subscribers see READY only after loadRooms returns.
        if (state == State.READY) {
            runBlocking {
                Logger.d("Ready load rooms. ")
                MtrxRooms.loadRooms()
                Logger.d("Load rooms done !")
            }
        }
        Logger.i("state current $prevState to : ${getState().state.name} hash ${this.hashCode()}")

        EventBus.getDefault().postSticky(MtrxState(getState().state))
    }

    internal fun setKeysBackupLoadedMode(currentKeyMode: Int) {
        appContext.getSharedPreferences(MtrxConstants.KEY_STORAGE_FILE, 0).edit()
            .putInt(MtrxConstants.KEY_VERSION_LOADEDMODE, currentKeyMode).apply()
    }

    fun sendError(errorType: Int) {
        mtrxErrorManager.unCatchedError(errorType)
    }

    /** True once: the room is then no longer awaited, so that it opens once. */
    internal fun isActiveOnNewRoom(nameorIdRoom: String): Boolean {
        // remove drops one occurrence, so a name added twice is reported true twice.
        return listRoomOnCreationByIstra.remove(nameorIdRoom)
    }

    fun activeOnNewRoom(nameorIdRoom: String) {
        Logger.d("Active on new Room. wait for Matrix invitation! ")
        listRoomOnCreationByIstra.add(nameorIdRoom)
    }

    fun resolveURL(url: String?): String? {
        return null
    }
}
