// Compile-level stand-in of the chat SDK's internal class SessionListeners (the SDK can't be had): what SessionListeners_Factory uses.
package org.gallarel.android.sdk.internal.session;

import org.gallarel.android.sdk.internal.SessionManager;

public class SessionListeners {
    public SessionListeners(String sessionId, SessionManager sessionManager) {
    }
}
