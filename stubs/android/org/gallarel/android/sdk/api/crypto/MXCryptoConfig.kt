// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.crypto

/** Kept only as configuration: the in-memory crypto stand-in does not read it. */
data class MXCryptoConfig(
    val enableEncryptionForInvitedMembers: Boolean = true,
    val limitRoomKeyRequestsToMyDevices: Boolean = false
)
