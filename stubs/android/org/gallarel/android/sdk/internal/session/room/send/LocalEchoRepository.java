// Compile-level stand-in of the chat SDK's internal class LocalEchoRepository (the SDK can't be had): what LocalEchoRepository_Factory uses.
package org.gallarel.android.sdk.internal.session.room.send;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.database.RealmSessionProvider;
import org.gallarel.android.sdk.internal.database.mapper.TimelineEventMapper;
import org.gallarel.android.sdk.internal.session.room.summary.RoomSummaryUpdater;
import org.gallarel.android.sdk.internal.session.room.timeline.TimelineInput;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class LocalEchoRepository {
    public LocalEchoRepository(Monarchy monarchy, TaskExecutor taskExecutor,
            RealmSessionProvider realmSessionProvider, RoomSummaryUpdater roomSummaryUpdater,
            TimelineInput timelineInput, TimelineEventMapper timelineEventMapper) {
    }
}
