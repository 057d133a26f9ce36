// Compile-level stand-in of the chat SDK's internal class DefaultTimelineService (the SDK can't be had): what DefaultTimelineService_Factory uses.
package org.gallarel.android.sdk.internal.session.room.timeline;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.database.RealmSessionProvider;
import org.gallarel.android.sdk.internal.database.mapper.TimelineEventMapper;
import org.gallarel.android.sdk.internal.session.room.membership.LoadRoomMembersTask;
import org.gallarel.android.sdk.internal.session.sync.handler.room.ReadReceiptHandler;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DefaultTimelineService {
    /**
     * The constructor body is empty in this stub and stores nothing, unlike the SDK class, which
     * keeps the room id and each dependency.
     */
    public DefaultTimelineService(String roomId, Monarchy monarchy, RealmSessionProvider realmSessionProvider,
            TimelineInput timelineInput, TaskExecutor taskExecutor, GetContextOfEventTask contextOfEventTask,
            TimelineEventDecryptor eventDecryptor, PaginationTask paginationTask,
            FetchTokenAndPaginateTask fetchTokenAndPaginateTask, TimelineEventMapper timelineEventMapper,
            LoadRoomMembersTask loadRoomMembersTask, ReadReceiptHandler readReceiptHandler) {
    }

    public interface Factory {
    }
}
