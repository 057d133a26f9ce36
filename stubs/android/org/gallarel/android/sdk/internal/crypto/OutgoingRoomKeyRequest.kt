// Compile-level stand-in of the chat SDK's internal class OutgoingRoomKeyRequest (the SDK can't be had): what OutgoingRoomKeyRequestJsonAdapter uses.
package org.gallarel.android.sdk.internal.crypto

import org.gallarel.android.sdk.internal.crypto.model.rest.RoomKeyRequestBody

class OutgoingRoomKeyRequest(
    val requestBody: RoomKeyRequestBody?,
    val recipients: Map<String, List<String>>,
    val requestId: String,
    val state: OutgoingGossipingRequestState
)
