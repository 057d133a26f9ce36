// Compile-level stand-in of the chat SDK's internal class RoomKeyRequestBody (the SDK can't be had): OutgoingRoomKeyRequestJsonAdapter names the type only.
package org.gallarel.android.sdk.internal.crypto.model.rest

class RoomKeyRequestBody
