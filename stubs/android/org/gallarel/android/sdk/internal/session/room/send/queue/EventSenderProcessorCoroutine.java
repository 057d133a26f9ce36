// Compile-level stand-in of the chat SDK's internal class EventSenderProcessorCoroutine (the SDK can't be had): what EventSenderProcessorCoroutine_Factory uses.
package org.gallarel.android.sdk.internal.session.room.send.queue;

import org.gallarel.android.sdk.api.auth.data.SessionParams;
import org.gallarel.android.sdk.api.session.crypto.CryptoService;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class EventSenderProcessorCoroutine {
    public EventSenderProcessorCoroutine(CryptoService cryptoService, SessionParams sessionParams,
            QueuedTaskFactory queuedTaskFactory, TaskExecutor taskExecutor, QueueMemento queueMemento) {
    }
}
