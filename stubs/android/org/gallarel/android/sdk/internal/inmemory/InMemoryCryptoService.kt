// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.inmemory

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.gallarel.android.sdk.api.MatrixCallback
import org.gallarel.android.sdk.api.auth.UIABaseAuth
import org.gallarel.android.sdk.api.auth.UserInteractiveAuthInterceptor
import org.gallarel.android.sdk.api.auth.UserPasswordAuth
import org.gallarel.android.sdk.api.auth.data.LoginFlowTypes
import org.gallarel.android.sdk.api.auth.registration.InteractiveAuthenticationFlow
import org.gallarel.android.sdk.api.auth.registration.RegistrationFlowResponse
import org.gallarel.android.sdk.api.listeners.ProgressListener
import org.gallarel.android.sdk.api.listeners.StepProgressListener
import org.gallarel.android.sdk.api.session.crypto.CryptoService
import org.gallarel.android.sdk.api.session.crypto.MXCryptoError
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupService
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupState
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupStateListener
import org.gallarel.android.sdk.api.session.crypto.keyshare.GossipingRequestListener
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.internal.crypto.crosssigning.DeviceTrustLevel
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.KeysBackupVersionTrust
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.MegolmBackupCreationInfo
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.KeysVersion
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.KeysVersionResult
import org.gallarel.android.sdk.internal.crypto.model.CryptoDeviceInfo
import org.gallarel.android.sdk.internal.crypto.model.ImportRoomKeysResult
import org.gallarel.android.sdk.internal.crypto.model.MXEventDecryptionResult
import org.gallarel.android.sdk.internal.crypto.model.rest.DeviceInfo

/**
 * Crypto without cryptography: devices with trust flags, a one-stage password check to delete a
 * device, and the key-backup bookkeeping of [InMemoryKeysBackupService].
 */
class InMemoryCryptoService internal constructor(private val session: InMemorySession) : CryptoService {

    private val server = InMemoryHomeServer
    internal val gossipingListeners = CopyOnWriteArrayList<GossipingRequestListener>()
    private val keysBackup by lazy { InMemoryKeysBackupService(session) }

    override fun isCryptoEnabled(): Boolean = true

    override fun keysBackupService(): KeysBackupService = keysBackup

    override fun setDeviceVerification(trustLevel: DeviceTrustLevel, userId: String, deviceId: String) =
        server.setDeviceTrust(userId, deviceId, trustLevel)

    override fun getMyDevice(): CryptoDeviceInfo {
        val deviceId = session.sessionParams.deviceId ?: ""
        val device = server.device(session.myUserId, deviceId)
        return CryptoDeviceInfo(deviceId, session.myUserId, device?.firstSeenTs, device?.trust)
    }

    override fun getMyDevicesInfo(): List<DeviceInfo> = server.devices(session.myUserId).map {
        DeviceInfo(session.myUserId, it.deviceId, it.displayName, it.lastSeenTs, null)
    }

    override fun getCryptoDeviceInfo(userId: String): List<CryptoDeviceInfo> = server.devices(userId).map {
        CryptoDeviceInfo(it.deviceId, userId, it.firstSeenTs, it.trust)
    }

    override fun getDeviceInfo(userId: String, deviceId: String?): CryptoDeviceInfo? =
        getCryptoDeviceInfo(userId).firstOrNull { it.deviceId == deviceId }

    override fun deleteDevice(deviceId: String, userInteractiveAuthInterceptor: UserInteractiveAuthInterceptor, callback: MatrixCallback<Unit>) {
        val flow = RegistrationFlowResponse(
            flows = listOf(InteractiveAuthenticationFlow(listOf(LoginFlowTypes.PASSWORD))),
            completedStages = emptyList(),
            session = "uia-" + server.newId()
        )
        userInteractiveAuthInterceptor.performStage(flow, null, object : Continuation<UIABaseAuth> {
            override val context: CoroutineContext = EmptyCoroutineContext

            override fun resumeWith(result: Result<UIABaseAuth>) {
                val auth = result.getOrNull()
                if (auth !is UserPasswordAuth) {
                    callback.onFailure(result.exceptionOrNull() ?: server.forbidden("Password authentication required"))
                    return
                }
                try {
                    server.deleteDevice(session.myUserId, deviceId, auth.password)
                } catch (t: Throwable) {
                    callback.onFailure(t)
                    return
                }
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * This stub always returns 0, whether or not onlyBackedUp is set. A Matrix client counts the
     * inbound Megolm sessions it holds.
     */
    override fun inboundGroupSessionsCount(onlyBackedUp: Boolean): Int = 0

    override fun addRoomKeysRequestListener(listener: GossipingRequestListener) {
        gossipingListeners.addIfAbsent(listener)
    }

    override fun removeRoomKeysRequestListener(listener: GossipingRequestListener) {
        gossipingListeners.remove(listener)
    }

    /**
     * Decrypts nothing: where a Matrix client decrypts the ciphertext with a Megolm room key, this
     * stub returns the plaintext event stored under "clear_event" in the content, and throws
     * UNKNOWN_INBOUND_SESSION_ID when that entry is missing or is not a map.
     */
    override fun decryptEvent(event: Event, timeline: String): MXEventDecryptionResult {
        @Suppress("UNCHECKED_CAST")
        val clear = event.content?.get("clear_event") as? Map<String, Any>
            ?: throw MXCryptoError.Base("UNKNOWN_INBOUND_SESSION_ID", "No key to decrypt ${event.eventId}")
        return MXEventDecryptionResult(clear)
    }

    /**
     * Does nothing here, whereas a Matrix client sends a room key request to the user's other
     * devices.
     */
    override fun reRequestRoomKeyForEvent(event: Event) = Unit
}

/**
 * Key backup bookkeeping: a version per passphrase, trusted per device. States: Disabled without a
 * version, NotTrusted until this device trusts the latest one, ReadyToBackUp after. Trusting goes
 * through CheckingBackUpOnHomeserver, creating a version through Enabling, and both end in
 * ReadyToBackUp, announced to the listeners on the main thread.
 */
class InMemoryKeysBackupService internal constructor(private val session: InMemorySession) : KeysBackupService {

    private val server = InMemoryHomeServer
    private val listeners = CopyOnWriteArrayList<KeysBackupStateListener>()
    private val userId get() = session.myUserId
    private val deviceId get() = session.sessionParams.deviceId

    @Volatile
    override var state: KeysBackupState = computeState()
        private set

    private fun computeState(): KeysBackupState {
        val latest = server.latestBackup(userId) ?: return KeysBackupState.Disabled
        return if (server.isBackupTrusted(userId, latest.version, deviceId)) KeysBackupState.ReadyToBackUp else KeysBackupState.NotTrusted
    }

    override val keysBackupVersion: KeysVersionResult?
        get() = server.latestBackup(userId)?.let { KeysVersionResult(it.version) }

    override val currentBackupVersion: String?
        get() = server.latestBackup(userId)?.takeIf { server.isBackupTrusted(userId, it.version, deviceId) }?.version

    override val isStucked: Boolean get() = false

    override fun addListener(listener: KeysBackupStateListener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: KeysBackupStateListener) {
        listeners.remove(listener)
    }

    private fun moveTo(vararg states: KeysBackupState) {
        for (s in states) {
            state = s
            listeners.forEach { l -> server.runOnMain { l.onStateChange(s) } }
        }
    }

    override fun getKeysBackupTrust(keysBackupVersion: KeysVersionResult, callback: MatrixCallback<KeysBackupVersionTrust>) {
        val usable = server.isBackupTrusted(userId, keysBackupVersion.version, deviceId)
        server.runOnMain { callback.onSuccess(KeysBackupVersionTrust(usable)) }
    }

    override fun prepareKeysBackupVersion(password: String?, progressListener: ProgressListener?, callback: MatrixCallback<MegolmBackupCreationInfo>) {
        server.runOnMain {
            progressListener?.onProgress(100, 100)
            callback.onSuccess(MegolmBackupCreationInfo(password))
        }
    }

    override fun createKeysBackupVersion(keysBackupCreationInfo: MegolmBackupCreationInfo, callback: MatrixCallback<KeysVersion>) {
        moveTo(KeysBackupState.Enabling)
        val version = server.createBackupVersion(userId, keysBackupCreationInfo.passphrase, deviceId)
        server.runOnMain { callback.onSuccess(KeysVersion(version)) }
        moveTo(KeysBackupState.ReadyToBackUp)
    }

    override fun restoreKeyBackupWithPassword(
        keysBackupVersion: KeysVersionResult,
        password: String,
        roomId: String?,
        sessionId: String?,
        stepProgressListener: StepProgressListener?,
        callback: MatrixCallback<ImportRoomKeysResult>
    ) {
        server.runLater {
            val ok = server.backupPassphraseMatches(userId, keysBackupVersion.version, password)
            server.runOnMain {
                if (ok) {
                    for (p in listOf(0, 25, 50, 100)) {
                        stepProgressListener?.onStepProgress(StepProgressListener.Step.ImportingKey(p, 100))
                    }
                    // This stub checks only the passphrase and imports no room keys. Restoring a
                    // Matrix key backup downloads and decrypts the stored keys.
                    callback.onSuccess(ImportRoomKeysResult(0, 0))
                } else {
                    callback.onFailure(IllegalArgumentException("Invalid recovery key or password"))
                }
            }
        }
    }

    override fun trustKeysBackupVersion(keysBackupVersion: KeysVersionResult, trust: Boolean, callback: MatrixCallback<Unit>) {
        try {
            server.trustBackup(userId, keysBackupVersion.version, deviceId, trust)
        } catch (t: Throwable) {
            server.runOnMain { callback.onFailure(t) }
            return
        }
        server.runOnMain { callback.onSuccess(Unit) }
        if (trust) moveTo(KeysBackupState.CheckingBackUpOnHomeserver, KeysBackupState.ReadyToBackUp) else moveTo(KeysBackupState.NotTrusted)
    }
}
