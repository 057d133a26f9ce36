// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.crypto.model.rest

/** Keys of an encrypted attachment; the in-memory server never encrypts, so it stays null there. */
data class EncryptedFileInfo(val url: String? = null)

/** A device as the server lists it. */
data class DeviceInfo(
    val userId: String? = null,
    val deviceId: String? = null,
    val displayName: String? = null,
    val lastSeenTs: Long? = null,
    val lastSeenIp: String? = null
)
