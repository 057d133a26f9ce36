// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.crypto.crosssigning

/** Trust flags of a device; no signature is made or checked. */
data class DeviceTrustLevel(val crossSigningVerified: Boolean, val locallyVerified: Boolean?) {
    fun isVerified(): Boolean = crossSigningVerified || locallyVerified == true
}
