// Compile-level stand-in of the chat SDK's internal class DefaultRelationService (the SDK can't be had): what DefaultRelationService_Factory uses.
package org.gallarel.android.sdk.internal.session.room.relation;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.crypto.CryptoSessionInfoProvider;
import org.gallarel.android.sdk.internal.database.mapper.TimelineEventMapper;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoEventFactory;
import org.gallarel.android.sdk.internal.session.room.send.queue.EventSenderProcessor;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DefaultRelationService {
    /**
     * The constructor body is empty in this stub, so none of the arguments is kept, unlike the SDK
     * class, which holds them.
     */
    public DefaultRelationService(String roomId, EventEditor eventEditor,
            EventSenderProcessor eventSenderProcessor, LocalEchoEventFactory eventFactory,
            CryptoSessionInfoProvider cryptoSessionInfoProvider,
            FindReactionEventForUndoTask findReactionEventForUndoTask,
            FetchEditHistoryTask fetchEditHistoryTask, TimelineEventMapper timelineEventMapper,
            Monarchy monarchy, TaskExecutor taskExecutor) {
    }

    public interface Factory {
    }
}
