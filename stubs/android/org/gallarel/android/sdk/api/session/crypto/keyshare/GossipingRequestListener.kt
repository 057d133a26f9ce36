// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.crypto.keyshare

import org.gallarel.android.sdk.internal.crypto.IncomingRequestCancellation
import org.gallarel.android.sdk.internal.crypto.IncomingRoomKeyRequest
import org.gallarel.android.sdk.internal.crypto.IncomingSecretShareRequest

/** Registered listeners are only called by the test hook InMemoryHomeServer.fireRoomKeyRequest. */
interface GossipingRequestListener {
    fun onRoomKeyRequest(request: IncomingRoomKeyRequest)
    fun onRoomKeyRequestCancellation(request: IncomingRequestCancellation)
    fun onSecretShareRequest(request: IncomingSecretShareRequest): Boolean
}
