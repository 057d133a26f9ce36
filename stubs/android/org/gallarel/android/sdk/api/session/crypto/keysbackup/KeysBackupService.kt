// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.crypto.keysbackup

import org.gallarel.android.sdk.api.MatrixCallback
import org.gallarel.android.sdk.api.listeners.ProgressListener
import org.gallarel.android.sdk.api.listeners.StepProgressListener
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.KeysBackupVersionTrust
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.MegolmBackupCreationInfo
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.KeysVersion
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.KeysVersionResult
import org.gallarel.android.sdk.internal.crypto.model.ImportRoomKeysResult

enum class KeysBackupState {
    Unknown,
    CheckingBackUpOnHomeserver,
    WrongBackUpVersion,
    Disabled,
    NotTrusted,
    Enabling,
    ReadyToBackUp,
    WillBackUp,
    BackingUp
}

interface KeysBackupStateListener {
    fun onStateChange(newState: KeysBackupState)
}

/**
 * Key backup of one session. The state is Disabled without a backup version, NotTrusted while this
 * device has not trusted the latest version, ReadyToBackUp once it has. Callbacks and state changes
 * come on the main thread.
 */
interface KeysBackupService {
    val state: KeysBackupState
    val keysBackupVersion: KeysVersionResult?
    val currentBackupVersion: String?
    val isStucked: Boolean

    fun addListener(listener: KeysBackupStateListener)
    fun removeListener(listener: KeysBackupStateListener)

    fun getKeysBackupTrust(keysBackupVersion: KeysVersionResult, callback: MatrixCallback<KeysBackupVersionTrust>)
    fun prepareKeysBackupVersion(password: String?, progressListener: ProgressListener?, callback: MatrixCallback<MegolmBackupCreationInfo>)
    fun createKeysBackupVersion(keysBackupCreationInfo: MegolmBackupCreationInfo, callback: MatrixCallback<KeysVersion>)

    /** Fails with "Invalid recovery key or password" when the passphrase is not the version's. */
    fun restoreKeyBackupWithPassword(
        keysBackupVersion: KeysVersionResult,
        password: String,
        roomId: String?,
        sessionId: String?,
        stepProgressListener: StepProgressListener?,
        callback: MatrixCallback<ImportRoomKeysResult>
    )

    fun trustKeysBackupVersion(keysBackupVersion: KeysVersionResult, trust: Boolean, callback: MatrixCallback<Unit>)
}
