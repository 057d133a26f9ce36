// Compile-level stand-in of the chat SDK's internal class DefaultEventService (the SDK can't be had): what DefaultEventService_Factory uses.
package org.gallarel.android.sdk.internal.session.events;

import org.gallarel.android.sdk.internal.session.call.CallEventProcessor;
import org.gallarel.android.sdk.internal.session.room.timeline.GetEventTask;

public class DefaultEventService {
    public DefaultEventService(GetEventTask getEventTask, CallEventProcessor callEventProcessor) {
    }
}
