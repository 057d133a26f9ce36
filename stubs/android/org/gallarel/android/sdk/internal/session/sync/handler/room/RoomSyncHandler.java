// Compile-level stand-in of the chat SDK's internal class RoomSyncHandler (the SDK can't be had): what RoomSyncHandler_Factory uses.
package org.gallarel.android.sdk.internal.session.sync.handler.room;

import org.gallarel.android.sdk.internal.crypto.DefaultCryptoService;
import org.gallarel.android.sdk.internal.session.room.membership.RoomChangeMembershipStateDataSource;
import org.gallarel.android.sdk.internal.session.room.membership.RoomMemberEventHandler;
import org.gallarel.android.sdk.internal.session.room.summary.RoomSummaryUpdater;
import org.gallarel.android.sdk.internal.session.room.timeline.TimelineInput;
import org.gallarel.android.sdk.internal.session.sync.parsing.RoomSyncAccountDataHandler;

public class RoomSyncHandler {
    /**
     * All nine arguments are ignored here, unlike the SDK's handler, which works through these
     * collaborators.
     */
    public RoomSyncHandler(ReadReceiptHandler readReceiptHandler, RoomSummaryUpdater roomSummaryUpdater,
            RoomSyncAccountDataHandler roomAccountDataHandler, DefaultCryptoService cryptoService,
            RoomMemberEventHandler roomMemberEventHandler, RoomTypingUsersHandler roomTypingUsersHandler,
            RoomChangeMembershipStateDataSource roomChangeMembershipStateDataSource, String userId,
            TimelineInput timelineInput) {
    }
}
