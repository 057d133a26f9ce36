// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.crypto

import org.gallarel.android.sdk.api.MatrixCallback
import org.gallarel.android.sdk.api.auth.UserInteractiveAuthInterceptor
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupService
import org.gallarel.android.sdk.api.session.crypto.keyshare.GossipingRequestListener
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.internal.crypto.crosssigning.DeviceTrustLevel
import org.gallarel.android.sdk.internal.crypto.model.CryptoDeviceInfo
import org.gallarel.android.sdk.internal.crypto.model.MXEventDecryptionResult
import org.gallarel.android.sdk.internal.crypto.model.rest.DeviceInfo

/**
 * A plain stand-in without cryptography: events are stored in clear, devices carry only trust
 * flags, and key backup keeps versions and passphrases.
 */
interface CryptoService {
    fun isCryptoEnabled(): Boolean
    fun keysBackupService(): KeysBackupService

    fun setDeviceVerification(trustLevel: DeviceTrustLevel, userId: String, deviceId: String)
    fun getMyDevice(): CryptoDeviceInfo
    fun getMyDevicesInfo(): List<DeviceInfo>
    fun getCryptoDeviceInfo(userId: String): List<CryptoDeviceInfo>
    fun getDeviceInfo(userId: String, deviceId: String?): CryptoDeviceInfo?

    /** Asks the interceptor for the password stage, then deletes the device and closes its sessions. */
    fun deleteDevice(deviceId: String, userInteractiveAuthInterceptor: UserInteractiveAuthInterceptor, callback: MatrixCallback<Unit>)

    fun inboundGroupSessionsCount(onlyBackedUp: Boolean): Int

    fun addRoomKeysRequestListener(listener: GossipingRequestListener)
    fun removeRoomKeysRequestListener(listener: GossipingRequestListener)

    /** Returns the clear event carried under "clear_event"; throws MXCryptoError when there is none. */
    fun decryptEvent(event: Event, timeline: String): MXEventDecryptionResult
    fun reRequestRoomKeyForEvent(event: Event)
}

sealed class MXCryptoError(message: String) : Throwable(message) {
    data class Base(val errorType: String, val technicalMessage: String) : MXCryptoError("$errorType: $technicalMessage")
}
