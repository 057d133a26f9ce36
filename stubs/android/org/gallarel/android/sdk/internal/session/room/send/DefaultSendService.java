// Compile-level stand-in of the chat SDK's internal class DefaultSendService (the SDK can't be had): what DefaultSendService_Factory uses.
package org.gallarel.android.sdk.internal.session.room.send;

import org.gallarel.android.sdk.internal.crypto.CryptoSessionInfoProvider;
import org.gallarel.android.sdk.internal.di.WorkManagerProvider;
import org.gallarel.android.sdk.internal.session.room.send.queue.EventSenderProcessor;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DefaultSendService {
    /**
     * The constructor body is empty in this stub and keeps no argument, unlike the SDK class,
     * which holds each one.
     */
    public DefaultSendService(String roomId, WorkManagerProvider workManagerProvider, String sessionId,
            LocalEchoEventFactory localEchoEventFactory, CryptoSessionInfoProvider cryptoSessionInfoProvider,
            TaskExecutor taskExecutor, LocalEchoRepository localEchoRepository,
            EventSenderProcessor eventSenderProcessor, CancelSendTracker cancelSendTracker) {
    }

    public interface Factory {
    }
}
