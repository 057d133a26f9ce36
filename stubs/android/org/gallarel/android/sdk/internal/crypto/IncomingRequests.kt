// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.crypto

/** A key request from another device; share and ignore are set by whoever fires it. */
class IncomingRoomKeyRequest(val userId: String?, val deviceId: String?) {
    var share: Runnable? = null
    var ignore: Runnable? = null
}

class IncomingRequestCancellation(val userId: String?, val deviceId: String?)

class IncomingSecretShareRequest(val userId: String?, val deviceId: String?) {
    var ignore: Runnable? = null
}
