// Compile-level stand-in of the chat SDK's internal class PresenceSyncHandler (the SDK can't be had): what PresenceSyncHandler_Factory uses.
package org.gallarel.android.sdk.internal.session.sync.handler;

public class PresenceSyncHandler {
}
