// Compile-level stand-in of the chat SDK's internal class DefaultSessionCreator (the SDK can't be had): what DefaultSessionCreator_Factory uses.
package org.gallarel.android.sdk.internal.auth;

import org.gallarel.android.sdk.internal.SessionManager;

public class DefaultSessionCreator {
    public DefaultSessionCreator(SessionParamsStore sessionParamsStore, SessionManager sessionManager,
            PendingSessionStore pendingSessionStore, IsValidClientServerApiTask isValidClientServerApiTask) {
    }
}
