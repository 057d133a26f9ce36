// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.crypto.model

import org.gallarel.android.sdk.api.util.JsonDict
import org.gallarel.android.sdk.internal.crypto.crosssigning.DeviceTrustLevel

data class ImportRoomKeysResult(val totalNumberOfKeys: Int, val successfullyNumberOfImportedKeys: Int)

/** A device as the crypto layer knows it; trustLevel null means unknown. */
data class CryptoDeviceInfo(
    val deviceId: String,
    val userId: String,
    val firstTimeSeenLocalTs: Long? = null,
    val trustLevel: DeviceTrustLevel? = null
) {
    val isUnknown: Boolean get() = trustLevel == null
    val isVerified: Boolean get() = trustLevel?.isVerified() == true
}

data class MXEventDecryptionResult(val clearEvent: JsonDict)
