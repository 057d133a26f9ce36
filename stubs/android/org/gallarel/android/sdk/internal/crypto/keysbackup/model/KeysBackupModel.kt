// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.crypto.keysbackup.model

/** usable is true when this device trusts the version; there are never signatures. */
data class KeysBackupVersionTrust(val usable: Boolean = false, val signatures: List<Any> = emptyList())

/** An opaque token from prepareKeysBackupVersion, given back to createKeysBackupVersion. */
class MegolmBackupCreationInfo internal constructor(internal val passphrase: String?)
