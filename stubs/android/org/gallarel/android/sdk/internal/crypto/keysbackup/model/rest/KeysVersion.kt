// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.crypto.keysbackup.model.rest

data class KeysVersion(val version: String)

/** A backup version on the server, given back to the key-backup calls. */
data class KeysVersionResult(val version: String)
