/*
 * Drives end-to-end key setup for the session held by MtrxControl. It picks an automatic or manual
 * passphrase mode from the session attributes, restores or creates a server-side key backup, and
 * reports progress only by setting MtrxControl's state. setupCrypto is the entry point: automatic
 * mode goes straight to restoreKeyBackupWithPass with the stored passphrase, while manual mode
 * checks the backup state and waits for a passphrase, which later arrives through
 * startWithPassPhrase or setupManualPassphrase. Two backup-state listeners move the flow on
 * asynchronously, and they are removed before being re-added so each stays registered once.
 */
package com.galvevik.vera.mtrxwrapper

import android.app.Activity

import com.galvevik.vera.mtrxwrapper.api.MtrxPopupPassphrase
import com.galvevik.vera.mtrxwrapper.utils.DeviceUtil
import com.galvevik.vera.mtrxwrapper.utils.Logger

import java.util.Calendar

import org.gallarel.android.sdk.api.MatrixCallback
import org.gallarel.android.sdk.api.listeners.StepProgressListener
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupState
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupStateListener
import org.gallarel.android.sdk.api.session.crypto.keyshare.GossipingRequestListener
import org.gallarel.android.sdk.internal.crypto.IncomingRequestCancellation
import org.gallarel.android.sdk.internal.crypto.IncomingRoomKeyRequest
import org.gallarel.android.sdk.internal.crypto.IncomingSecretShareRequest
import org.gallarel.android.sdk.internal.crypto.crosssigning.DeviceTrustLevel
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.KeysBackupVersionTrust
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.MegolmBackupCreationInfo
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.KeysVersion
import org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest.KeysVersionResult
import org.gallarel.android.sdk.internal.crypto.model.ImportRoomKeysResult

/**
 * Singleton holding the shared state of the key flow. currentLoadingKeyMode is changed by
 * setupCrypto, setupCryptoModeManual and by restore failures, and the listener objects are reused
 * across calls.
 */
object MtrxKeys {

    // 20: automatic key loading, 21: manual passphrase
    var currentLoadingKeyMode: Int = MtrxConstants.MODE_AUTO

    //only 2 attmwpts
    private var trial = 0

    /**
     * Passed to restoreKeyBackupWithPassword so restore progress can be logged.
     */
    private val stepProgressListener = object : StepProgressListener {
        override fun onStepProgress(step: StepProgressListener.Step) {
            // Filters on the step's string form, so a log line is written only when that text
            // contains one of the four markers, not on every progress callback.
            if ("""${step}""".contains("s=0")
                || """${step}""".contains("s=25")
                || """${step}""".contains("s=50")
                || """${step}""".contains("s=100")
            ) {
                Logger.d("On progress ${step}")
            }
        }
    }

    /**
     * Registered in restoreKeyBackupWithPass. It answers key-sharing requests from other devices
     * and refuses every secret-share request.
     */
    private val roomKeysRequestListener = object : GossipingRequestListener {
        // The device is looked up again through the current session at call time, so a missing
        // session or an unknown device leaves device null, and the request falls to ignore.
        override fun onRoomKeyRequest(request: IncomingRoomKeyRequest) {
            Logger.d("GossipingRequestListener onRoomKeyRequest")
            val crypto = MtrxControl.getInstance()?.currentSession?.cryptoService()
            val device = crypto?.getDeviceInfo(request.userId.toString(), request.deviceId)
            // Room keys go only to devices already flagged as verified. Any other device, or a
            // failed lookup, is ignored.
            if (device?.isVerified == true) {
                request?.share?.run()
                // After sharing, the device is re-marked as locally verified, and its existing
                // cross-signing flag is kept.
                crypto.setDeviceVerification(
                    DeviceTrustLevel(crossSigningVerified = device.trustLevel?.crossSigningVerified == true, locallyVerified = true),
                    request.userId.toString(),
                    request.deviceId.toString()
                )
            } else {
                // Covers both an unverified device and a lookup that returned null.
                request?.ignore?.run()
            }
        }

        override fun onRoomKeyRequestCancellation(request: IncomingRequestCancellation) {
            Logger.enter("GossipingRequestListener onRoomKeyRequestCancellation")
        }

        // Secret-share requests are always ignored, and true is returned for every one of them.
        override fun onSecretShareRequest(request: IncomingSecretShareRequest): Boolean {
            Logger.d("GossipingRequestListener onSecretShareRequest")
            request?.ignore?.run()
            return true
        }
    }

    /**
     * Used only in manual mode. It turns the first decisive backup state into a waiting state for
     * the UI, then unregisters itself, so later state changes no longer reach it.
     */
    private val manualPassPhraseStateListener = object : KeysBackupStateListener {
        override fun onStateChange(state: KeysBackupState) {
            Logger.d("manualPassPhraseStateListener onStateChange : ${state.name}")
            val crypto = MtrxControl.getInstance()?.currentSession?.cryptoService()

            if (crypto != null) {
                // BackingUp, NotTrusted, WillBackUp and ReadyToBackUp all mean a backup version
                // exists, so the user is asked to verify a passphrase. Disabled means there is
                // none, so the user is asked to set one up. Any other state keeps the listener
                // registered until one of these arrives.
                when (state) {
                    KeysBackupState.BackingUp -> {
                        MtrxControl.getInstance()
                            ?.setState(State.WAIT_MANUAL_PASSPHRASE_VERIFICATION)
                        crypto.keysBackupService().removeListener(this)
                    }
                    KeysBackupState.NotTrusted -> {
                        MtrxControl.getInstance()
                            ?.setState(State.WAIT_MANUAL_PASSPHRASE_VERIFICATION)
                        crypto.keysBackupService().removeListener(this)
                    }
                    KeysBackupState.WillBackUp -> {
                        MtrxControl.getInstance()
                            ?.setState(State.WAIT_MANUAL_PASSPHRASE_VERIFICATION)
                        crypto.keysBackupService().removeListener(this)
                    }
                    KeysBackupState.ReadyToBackUp -> {
                        MtrxControl.getInstance()
                            ?.setState(State.WAIT_MANUAL_PASSPHRASE_VERIFICATION)
                        crypto.keysBackupService().removeListener(this)
                    }
                    // Disabled is the only branch that leads to the setup state rather than the
                    // verification state.
                    KeysBackupState.Disabled -> {
                        MtrxControl.getInstance()
                            ?.setState(State.WAIT_MANUAL_PASSPHRASE_SETUP)
                        crypto.keysBackupService().removeListener(this)
                    }
                    else -> {
                    }
                }

            } else {
                Logger.w("Crypto is null! Unexpected! ")
            }
        }
    }

    /**
     * Main listener during restore and backup creation. It checks trust while backing up, retries
     * restore when the backup is untrusted, and finishes the flow once nothing is left to back up.
     */
    private val keysBackupStateListener = object : KeysBackupStateListener {
        override fun onStateChange(state: KeysBackupState) {
            Logger.d("KeysBackupStateListener onStateChange : ${state.name}")

            val crypto = MtrxControl.getInstance()?.currentSession?.cryptoService()

            if (crypto != null) {
                when (state) {
                    // Only logs the trust result for the current backup version. It changes no
                    // state, and when no version is known it does nothing.
                    KeysBackupState.BackingUp -> {
                        val ks = crypto.keysBackupService()
                        val backupKeysVersionTrust = ks.keysBackupVersion
                        if (backupKeysVersionTrust != null) {

                            ks.getKeysBackupTrust(
                                backupKeysVersionTrust,
                                object : MatrixCallback<KeysBackupVersionTrust> {
                                    override fun onSuccess(data: KeysBackupVersionTrust) {
                                        Logger.d("getKeysBackupTrust onSuccess. Verify devices here.  ${data.usable} " +
                                                "${data.signatures}")
                                    }

                                    override fun onFailure(failure: Throwable) {
                                        Logger.w("getKeysBackupTrust onFailure", failure)
                                    }

                                })
                        }
                    }
                    // Counts inbound group sessions overall and those already backed up. For
                    // example, 120 total and 120 backed up gives remaining 0, which finishes the
                    // flow. 120 and 100 gives 20, so the state is left as it is until a later
                    // ReadyToBackUp.
                    KeysBackupState.ReadyToBackUp -> {
                        val total = crypto.inboundGroupSessionsCount(false)
                        val backuped = crypto.inboundGroupSessionsCount(true)
                        val remaining = total - backuped
                        Logger.d("backup total/backuped/remaining: $total/$backuped/$remaining")

                        // Stale devices are pruned before READY is set, and the pruning itself is
                        // asynchronous.
                        if (remaining == 0) {
                            cleanDevices()
                            MtrxControl.getInstance()?.setState(State.READY)
                            Logger.d("Keys loaded! Ready to load rooms")
                        }
                    }
                    // Retries the restore with the passphrase stored in the attributes, not one
                    // typed by the user.
                    KeysBackupState.NotTrusted -> {

                        val session = MtrxControl.getInstance()?.currentSession
                        val psp = MtrxControl.getInstance()?.mtrxAttributes?.psp

                        // trial is private and only incremented here. Values 0 and 1 each allow
                        // one retry, and once it reaches 2, NotTrusted does nothing more for the
                        // life of this object.
                        if (session != null && psp != null && trial < 2) {
                            Logger.d("Try again to restoreKey Backup. That could loop! ")
                            trial++
                            restoreKeyBackupWithPass(psp, session)
                        }
                    }
                    KeysBackupState.WrongBackUpVersion -> {
                    }
                    KeysBackupState.Unknown -> {
                    }
                    KeysBackupState.CheckingBackUpOnHomeserver -> {
                    }
                    KeysBackupState.WillBackUp -> {
                    }
                    KeysBackupState.Enabling -> {
                    }
                    KeysBackupState.Disabled -> {
                    }
                }

            } else {
                Logger.w("Crypto is null! Unexpected! ")
            }
        }
    }

    /**
     * Entry point. It needs MtrxControl to hold attributes with secureAllowed set, or it returns
     * after logging and leaves the state unchanged.
     */
    @JvmStatic
    fun setupCrypto() {

        val att = MtrxControl.getInstance()?.mtrxAttributes


        if (att == null) {
            Logger.w("Attributes null. Cannot start crypto!")
            return
        }

        if (!att.secureAllowed) {
            Logger.w("Attributes secure unallowed. Cannot start crypto!")
            return
        }
        // When both modes are allowed, automatic wins. When neither is allowed, the state goes
        // straight to READY with no backup or key-request listener set up.
        if (att.isBackupKeysAutomatedAllowed) {
            currentLoadingKeyMode = MtrxConstants.MODE_AUTO
            setupCryptoModeAuto()
        } else if (att.isBackupKeysManualAllowed) {
            currentLoadingKeyMode = MtrxConstants.MODE_MANUAL
            setupCryptoModeManual()
        } else {
            Logger.w("No crypto backup allowed! FIX ME Sart only roomKeyListener ? ")
            MtrxControl.getInstance()?.setState(State.READY)
        }

    }

    @JvmStatic
    fun reset() {
        Logger.w("Reset should not be allowed. This is doing nothing anymore.")
    }

    /**
     * Creates a new backup version protected by the given passphrase. Progress then flows through
     * keysBackupStateListener.
     */
    @JvmStatic
    fun setupManualPassphrase(passphrase: String) {
        Logger.d("Cretate a new version with manual Passphrasse.")

        prepareKeyBackup(passphrase)
    }


    /**
     * Also goes through prepareKeyBackup, so it creates a new backup version protected by
     * newPassphrase.
     */
    @JvmStatic
    fun updatePassPhrase(newPassphrase: String, currentPassPhrase: String) {
        prepareKeyBackup(newPassphrase)
    }


    /**
     * Manual restore path. The session is read once before the popup, and that same session object
     * is used when the user confirms.
     */
    @JvmStatic
    fun startWithPassPhrase(
        activity: Activity,
        showReset: Boolean,
        attempt: Int,
        popupPassphrase: MtrxPopupPassphrase
    ) {
        val session = MtrxControl.getInstance()?.currentSession

        if (session == null) {
            Logger.w("Session not found. Unexpected. Matrix not initialized ?. No restoration can be done")
            return
        }

        // Only success continues the flow, by restoring with the typed passphrase. Cancel and
        // error just log and leave MtrxControl's state where it was.
        popupPassphrase.showNotTrustedPassphrase(
            activity,
            showReset,
            attempt,
            object : MtrxPopupPassphrase.PassPhraseCallback {
                override fun success(passphrase: String) {
                    Logger.d("Start restoring")
                    restoreKeyBackupWithPass(passphrase, session)
                }

                override fun cancel() {
                    Logger.i("Passphrase has been canceled. Do not setup")
                }

                override fun error(typeError: Int) {
                    Logger.w("Error on dialop passphrase. Do not setup")
                }
            })
    }


    /**
     * Automatic mode. It restores using the passphrase from the attributes and returns early when
     * that passphrase is missing.
     */
    private fun setupCryptoModeAuto() {
        Logger.enter("Crypto auto started")

        val psp = MtrxControl.getInstance()?.mtrxAttributes?.psp

        if (psp == null) {
            Logger.w("Missing PSP! Unexpected. Cannot start backup. ")
            return
        }

        // The state and mode are set before the session check, so a null or unopenable session
        // leaves the state at LOADING_CRYPTO_KEYS.
        MtrxControl.getInstance()?.setState(State.LOADING_CRYPTO_KEYS)
        MtrxControl.getInstance()?.setKeysBackupLoadedMode(MtrxConstants.MODE_AUTO)

        val session = MtrxControl.getInstance()?.currentSession

        if (session == null) {
            Logger.d("Session is null . WT?")
            return
        }


        // If the session is not openable, nothing further is started.
        if (session.isOpenable) {
            restoreKeyBackupWithPass(psp, session)
        } else {
            Logger.d("Session is not openable. ??? ")
        }
    }

    /**
     * Manual mode. It only decides which waiting state to show, and no restore starts until a
     * passphrase is supplied.
     */
    private fun setupCryptoModeManual() {
        Logger.enter("Crypto Manual started")

        val crypto =
            MtrxControl.getInstance()?.currentSession?.cryptoService()

        if (crypto == null) {
            Logger.w("Crypto service is null. Cannot backup keys")
            return
        }

        currentLoadingKeyMode = MtrxConstants.MODE_MANUAL
        MtrxControl.getInstance()
            ?.setKeysBackupLoadedMode(MtrxConstants.MODE_MANUAL)

        val keyBs = crypto.keysBackupService()

        Logger.d("cryto setup or waitpass ? crypto enabled ? " + crypto.isCryptoEnabled() + " backupstate ? " +
                "${keyBs.state.name} ")

        // With crypto disabled or the backup Disabled, there is nothing to verify, so the user
        // must set up a passphrase.
        if (crypto.isCryptoEnabled() && crypto.keysBackupService()?.state != KeysBackupState.Disabled) {
            // NotTrusted goes straight to verification. Any other state hands off to
            // manualPassPhraseStateListener.
            if (crypto.isCryptoEnabled() && crypto.keysBackupService()?.state != KeysBackupState.NotTrusted) {
                crypto.keysBackupService().addListener(manualPassPhraseStateListener)
                // The listener is also called at once with the current state, because a decisive
                // state reached before registration would never be reported to it.
                manualPassPhraseStateListener.onStateChange(crypto.keysBackupService().state)
            } else {
                MtrxControl.getInstance()
                    ?.setState(State.WAIT_MANUAL_PASSPHRASE_VERIFICATION)
            }
        } else {
            MtrxControl.getInstance()
                ?.setState(State.WAIT_MANUAL_PASSPHRASE_SETUP)
        }

    }


    /**
     * Two asynchronous steps run in order: prepare backup info from the passphrase, then create
     * the server version from it. A failure at either step falls back to
     * WAIT_MANUAL_PASSPHRASE_SETUP.
     */
    private fun prepareKeyBackup(psp: String) {
        val keyBS = MtrxControl.getInstance()?.currentSession?.cryptoService()?.keysBackupService()

        if (keyBS == null) {
            Logger.w("Key backup is null! Unexpected. ")
        } else {
            // The new version ends in ReadyToBackUp, which moves the state on to READY.
            MtrxControl.getInstance()?.setState(State.LOADING_CRYPTO_KEYS)
            // Removing before adding keeps a single registration when this runs repeatedly.
            keyBS.removeListener(keysBackupStateListener)
            keyBS.addListener(keysBackupStateListener)
            keyBS.prepareKeysBackupVersion(
                psp,
                null,
                object : MatrixCallback<MegolmBackupCreationInfo> {
                    override fun onFailure(failure: Throwable) {
                        Logger.w("Unexpected error setup keys backup ", failure)
                        MtrxControl.getInstance()?.setState(State.WAIT_MANUAL_PASSPHRASE_SETUP)
                    }

                    override fun onSuccess(data: MegolmBackupCreationInfo) {

                        // Creation runs only after preparation succeeds, because it consumes the
                        // prepared data.
                        keyBS.createKeysBackupVersion(
                            data,
                            object : MatrixCallback<KeysVersion> {
                                // Success only logs here. The move to READY comes through
                                // keysBackupStateListener.
                                override fun onSuccess(info: KeysVersion) {
                                    Logger.d("Created a version " + info.version)

                                }

                                override fun onFailure(failure: Throwable) {
                                    Logger.w("Unexpected error creating keys backup version ", failure)
                                    MtrxControl.getInstance()?.setState(State.WAIT_MANUAL_PASSPHRASE_SETUP)
                                }
                            })
                    }
                })
        }
    }


    /**
     * Shared restore step for automatic mode, manual entry and NotTrusted retries. It registers
     * the listeners, then either restores the existing backup or creates a new one from the same
     * passphrase.
     */
    private fun restoreKeyBackupWithPass(
        psp: String,
        session: Session
    ) {

        val crypto = session.cryptoService()
        if (crypto == null) {
            Logger.w("Crypto service is null. Cannot restore keys")
            return
        }

        MtrxControl.getInstance()?.setState(State.LOADING_CRYPTO_KEYS)

        // Remove-then-add keeps one registration of each listener even though this method can run
        // several times, for example on retries.
        crypto.removeRoomKeysRequestListener(roomKeysRequestListener)
        crypto.addRoomKeysRequestListener(roomKeysRequestListener)

        // The manual-mode listener is dropped so it cannot override the states set during restore.
        crypto.keysBackupService().removeListener(manualPassPhraseStateListener)

        crypto.keysBackupService().removeListener(keysBackupStateListener)
        crypto.keysBackupService().addListener(keysBackupStateListener)

        val currentState = crypto.keysBackupService().state
        val currentVersion = crypto.keysBackupService().currentBackupVersion
        val stucked = crypto.keysBackupService().isStucked
        Logger.d(
            "Will start restoring keys cryptoService enabled ? "
                    + crypto.isCryptoEnabled() + " state " + currentState + " currentVersion " + currentVersion +
                    " stuck ? " + stucked + " "
        )

        // A restore happens only when crypto is enabled and a backup exists. Otherwise the
        // passphrase is used to create a new version.
        val keysBackupVersion: KeysVersionResult?

        if (crypto.isCryptoEnabled() && crypto.keysBackupService().state != KeysBackupState.Disabled) {
            keysBackupVersion = crypto.keysBackupService()?.keysBackupVersion

            // With no known backup version, only a log line is written, and the state stays at
            // LOADING_CRYPTO_KEYS.
            if (keysBackupVersion == null) {
                Logger.i("Not executing the restore keys. version null")
            } else {
                // The session id is passed along, and progress is reported through
                // stepProgressListener.
                crypto.keysBackupService().restoreKeyBackupWithPassword(
                    keysBackupVersion,
                    psp,
                    null,
                    session.sessionId,
                    stepProgressListener,
                    object : MatrixCallback<ImportRoomKeysResult> {
                        override fun onSuccess(data: ImportRoomKeysResult) {
                            Logger.d("restoreKeyBackupWithPassword onSuccess $data")

                            // After a successful import, the same version is marked trusted. The
                            // outcome of that call is only logged.
                            crypto.keysBackupService()?.trustKeysBackupVersion(keysBackupVersion,
                                true,
                                object : MatrixCallback<Unit> {
                                    override fun onSuccess(data: Unit) {
                                        Logger.d("Trusted keyckupVersion! Restore COMPLETE")
                                    }

                                    override fun onFailure(failure: Throwable) {
                                        Logger.w("==> trustKeysBackupVersion onFailure $failure")
                                    }
                                })
                        }

                        // Both branches have the same effect: switch to manual mode and ask the
                        // user to verify a passphrase. Only the log line tells a wrong key apart
                        // from other failures.
                        override fun onFailure(failure: Throwable) {
                            if (failure.message?.contains(
                                    "Invalid recovery key",
                                    true
                                ) == true
                            ) {
                                Logger.w("Invalid recovery key has been detected. Should Ask for manual passphrase.")
                                currentLoadingKeyMode = MtrxConstants.MODE_MANUAL
                                MtrxControl.getInstance()?.setState(
                                    State.WAIT_MANUAL_PASSPHRASE_VERIFICATION
                                )
                            } else {
                                Logger.w("restoreKeyBackupWithPassword onFailure", failure)
                                currentLoadingKeyMode = MtrxConstants.MODE_MANUAL
                                MtrxControl.getInstance()?.setState(
                                    State.WAIT_MANUAL_PASSPHRASE_VERIFICATION
                                )
                            }
                        }
                    })
            }

        } else {
            // Crypto is disabled or the backup is Disabled, so a new backup version is created
            // from this passphrase.
            prepareKeyBackup(psp)
        }
    }

    /**
     * Deletes other devices of this account that look abandoned. It runs only from the
     * ReadyToBackUp branch once nothing remains to back up.
     */
    private fun cleanDevices() {
        val session = MtrxControl.getInstance()?.currentSession

        if (session == null) {
            return
        }

        // With no device id, the placeholder matches no device, so the lookup below finds nothing
        // and the method returns.
        val deviceId: String? = session.sessionParams.deviceId ?: "unknown!"


        // Both cutoffs are measured back from now in calendar months.
        val now3 = Calendar.getInstance()
        now3.add(Calendar.MONTH, -3)
        val timeAtLeastMinus3 = now3.timeInMillis

        val now12 = Calendar.getInstance()
        now12.add(Calendar.MONTH, -12)
        val timeAtLeastMinus12 = now12.timeInMillis

        Logger.d("Will delete < t3 = ${timeAtLeastMinus3} and t12 ${timeAtLeastMinus12}")
        // Get Devices
        val devices = session.cryptoService()
            .getMyDevicesInfo()
        // This device's entry is needed for its display name, which the 3-month rule compares
        // against.
        val myDevices = devices.filter { it.deviceId == deviceId }

        if (myDevices.size < 1) {
            Logger.w("Cannot find my own device!! Do nothing")
            return
        }

        val me = myDevices[0]

        for (device in devices) {
            // A missing last-seen time becomes Long.MAX_VALUE, which is never below either cutoff,
            // so such devices are kept.
            val lastSeen = (device?.lastSeenTs ?: Long.MAX_VALUE)

            // Other devices unseen for 12 months, or for 3 months when they share this device's name
            if (device != null && (device.deviceId != deviceId) && (lastSeen < timeAtLeastMinus12)) {
                // Example: a device last seen 13 months ago is deleted. One seen 5 months ago is
                // deleted only if its display name matches this device's, and one seen 2 months
                // ago is kept.
                cleanDevice(device.deviceId)
            } else if (device != null && (device.deviceId != deviceId)
                && (lastSeen < timeAtLeastMinus3) && (me.displayName == device.displayName)
            ) {
                cleanDevice(device.deviceId)
            }
        }

    }

    /**
     * A null id is skipped. Deletion goes through DeviceUtil, and its result is only logged, so
     * failures do not affect the key flow.
     */
    private fun cleanDevice(deviceId: String?) {
        if (deviceId == null) {
            return
        }
        DeviceUtil.deleteDevice(deviceId, object : MatrixCallback<Unit> {
            override fun onSuccess(data: Unit) {
                Logger.d("deleteDevice onSuccess. $deviceId")
            }

            override fun onFailure(failure: Throwable) {
                Logger.d("deleteDevice $deviceId onFailure $failure")
            }
        })
    }

    fun verifyDevices(usersID: List<String>) {
    }
}
