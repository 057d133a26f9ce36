// Compile-level stand-in of the chat SDK's internal interface ResolveRoomStateTask (the SDK can't be had): a type that the generated Dagger code names.
package org.gallarel.android.sdk.internal.session.room.peeking;

public interface ResolveRoomStateTask {
}
