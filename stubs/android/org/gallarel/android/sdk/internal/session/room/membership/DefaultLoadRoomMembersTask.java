// Compile-level stand-in of the chat SDK's internal class DefaultLoadRoomMembersTask (the SDK can't be had): what DefaultLoadRoomMembersTask_Factory uses.
package org.gallarel.android.sdk.internal.session.room.membership;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.crypto.CryptoSessionInfoProvider;
import org.gallarel.android.sdk.internal.crypto.DeviceListManager;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;
import org.gallarel.android.sdk.internal.session.room.summary.RoomSummaryUpdater;
import org.gallarel.android.sdk.internal.session.sync.SyncTokenStore;

public class DefaultLoadRoomMembersTask {
    /**
     * The constructor body is empty in this stub, so it keeps none of its arguments, unlike the
     * SDK class, which holds them as its dependencies.
     */
    public DefaultLoadRoomMembersTask(RoomAPI roomAPI, Monarchy monarchy, SyncTokenStore syncTokenStore,
            RoomSummaryUpdater roomSummaryUpdater, RoomMemberEventHandler roomMemberEventHandler,
            CryptoSessionInfoProvider cryptoSessionInfoProvider, DeviceListManager deviceListManager,
            GlobalErrorReceiver globalErrorReceiver) {
    }
}
