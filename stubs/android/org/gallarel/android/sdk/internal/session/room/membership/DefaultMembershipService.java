// Compile-level stand-in of the chat SDK's internal class DefaultMembershipService (the SDK can't be had): what DefaultMembershipService_Factory uses.
package org.gallarel.android.sdk.internal.session.room.membership;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.query.QueryStringValueProcessor;
import org.gallarel.android.sdk.internal.session.room.membership.admin.MembershipAdminTask;
import org.gallarel.android.sdk.internal.session.room.membership.joining.InviteTask;
import org.gallarel.android.sdk.internal.session.room.membership.joining.JoinRoomTask;
import org.gallarel.android.sdk.internal.session.room.membership.leaving.LeaveRoomTask;
import org.gallarel.android.sdk.internal.session.room.membership.threepid.InviteThreePidTask;

public class DefaultMembershipService {
    /**
     * The constructor body is empty in this stub and stores nothing, unlike the SDK class, which
     * keeps the room id and each task it is given.
     */
    public DefaultMembershipService(String roomId, Monarchy monarchy, LoadRoomMembersTask loadRoomMembersTask,
            InviteTask inviteTask, InviteThreePidTask inviteThreePidTask, JoinRoomTask joinRoomTask,
            LeaveRoomTask leaveRoomTask, MembershipAdminTask membershipAdminTask, String userId,
            QueryStringValueProcessor queryStringValueProcessor) {
    }

    public interface Factory {
    }
}
