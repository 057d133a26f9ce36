// Compile-level stand-in of the chat SDK's internal class MxCallFactory (the SDK can't be had): what MxCallFactory_Factory uses.
package org.gallarel.android.sdk.internal.session.call;

import org.gallarel.android.sdk.api.MatrixConfiguration;
import org.gallarel.android.sdk.internal.session.profile.GetProfileInfoTask;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoEventFactory;
import org.gallarel.android.sdk.internal.session.room.send.queue.EventSenderProcessor;

public class MxCallFactory {
    public MxCallFactory(String deviceId, LocalEchoEventFactory localEchoEventFactory,
            EventSenderProcessor eventSenderProcessor, MatrixConfiguration matrixConfiguration,
            GetProfileInfoTask getProfileInfoTask, String userId) {
    }
}
