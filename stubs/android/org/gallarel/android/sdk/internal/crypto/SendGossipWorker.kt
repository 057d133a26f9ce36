// Compile-level stand-in of the chat SDK's internal class SendGossipWorker (the SDK can't be had): what SendGossipWorker_ParamsJsonAdapter uses.
package org.gallarel.android.sdk.internal.crypto

class SendGossipWorker {
    // The adapter fills absent txnId / lastFailureMessage through the synthetic defaults constructor.
    class Params(
        val sessionId: String,
        val secretValue: String,
        val requestUserId: String?,
        val requestDeviceId: String?,
        val requestId: String?,
        val txnId: String? = null,
        val lastFailureMessage: String? = null
    )
}
