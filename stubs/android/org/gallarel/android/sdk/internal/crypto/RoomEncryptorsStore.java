// Compile-level stand-in of the chat SDK's internal class RoomEncryptorsStore (the SDK can't be had): what RoomEncryptorsStore_Factory uses.
package org.gallarel.android.sdk.internal.crypto;

public class RoomEncryptorsStore {
}
