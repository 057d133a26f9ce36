// Compile-level stand-in of the chat SDK's internal class DefaultPresenceService (the SDK can't be had): what DefaultPresenceService_Factory uses.
package org.gallarel.android.sdk.internal.session.presence.service;

import org.gallarel.android.sdk.internal.session.presence.service.task.GetPresenceTask;
import org.gallarel.android.sdk.internal.session.presence.service.task.SetPresenceTask;

public class DefaultPresenceService {
    public DefaultPresenceService(String userId, SetPresenceTask setPresenceTask,
            GetPresenceTask getPresenceTask) {
    }
}
