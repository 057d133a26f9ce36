// Compile-level stand-in of the chat SDK's internal class DefaultSpaceService (the SDK can't be had): what DefaultSpaceService_Factory uses.
package org.gallarel.android.sdk.internal.session.space;

import org.gallarel.android.sdk.internal.session.room.RoomGetter;
import org.gallarel.android.sdk.internal.session.room.SpaceGetter;
import org.gallarel.android.sdk.internal.session.room.create.CreateRoomTask;
import org.gallarel.android.sdk.internal.session.room.membership.leaving.LeaveRoomTask;
import org.gallarel.android.sdk.internal.session.room.state.StateEventDataSource;
import org.gallarel.android.sdk.internal.session.room.summary.RoomSummaryDataSource;
import org.gallarel.android.sdk.internal.session.space.peeking.PeekSpaceTask;

public class DefaultSpaceService {
    /**
     * The constructor body is empty in this stub, so none of the arguments is kept, unlike the SDK
     * class, which holds them.
     */
    public DefaultSpaceService(String userId, CreateRoomTask createRoomTask, JoinSpaceTask joinSpaceTask,
            SpaceGetter spaceGetter, RoomGetter roomGetter, RoomSummaryDataSource roomSummaryDataSource,
            StateEventDataSource stateEventDataSource, PeekSpaceTask peekSpaceTask,
            ResolveSpaceInfoTask resolveSpaceInfoTask, LeaveRoomTask leaveRoomTask) {
    }
}
