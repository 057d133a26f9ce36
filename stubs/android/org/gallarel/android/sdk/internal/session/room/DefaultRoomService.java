// Compile-level stand-in of the chat SDK's internal class DefaultRoomService (the SDK can't be had): what DefaultRoomService_Factory uses.
package org.gallarel.android.sdk.internal.session.room;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.session.room.alias.DeleteRoomAliasTask;
import org.gallarel.android.sdk.internal.session.room.alias.GetRoomIdByAliasTask;
import org.gallarel.android.sdk.internal.session.room.create.CreateRoomTask;
import org.gallarel.android.sdk.internal.session.room.membership.RoomChangeMembershipStateDataSource;
import org.gallarel.android.sdk.internal.session.room.membership.joining.JoinRoomTask;
import org.gallarel.android.sdk.internal.session.room.peeking.PeekRoomTask;
import org.gallarel.android.sdk.internal.session.room.peeking.ResolveRoomStateTask;
import org.gallarel.android.sdk.internal.session.room.read.MarkAllRoomsReadTask;
import org.gallarel.android.sdk.internal.session.room.summary.RoomSummaryDataSource;
import org.gallarel.android.sdk.internal.session.user.accountdata.UpdateBreadcrumbsTask;

public class DefaultRoomService {
    /**
     * The body is empty, so the Monarchy instance and every task and data source passed in are
     * dropped.
     */
    public DefaultRoomService(Monarchy monarchy, CreateRoomTask createRoomTask, JoinRoomTask joinRoomTask,
            MarkAllRoomsReadTask markAllRoomsReadTask, UpdateBreadcrumbsTask updateBreadcrumbsTask,
            GetRoomIdByAliasTask roomIdByAliasTask, DeleteRoomAliasTask deleteRoomAliasTask,
            ResolveRoomStateTask resolveRoomStateTask, PeekRoomTask peekRoomTask, RoomGetter roomGetter,
            RoomSummaryDataSource roomSummaryDataSource,
            RoomChangeMembershipStateDataSource roomChangeMembershipStateDataSource) {
    }
}
