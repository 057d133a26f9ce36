// Compile-level stand-in of the chat SDK's internal class DefaultJoinRoomTask (the SDK can't be had): what DefaultJoinRoomTask_Factory uses.
package org.gallarel.android.sdk.internal.session.room.membership.joining;

import io.realm.RealmConfiguration;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;
import org.gallarel.android.sdk.internal.session.room.membership.RoomChangeMembershipStateDataSource;
import org.gallarel.android.sdk.internal.session.room.read.SetReadMarkersTask;

public class DefaultJoinRoomTask {
    public DefaultJoinRoomTask(RoomAPI roomAPI, SetReadMarkersTask readMarkersTask,
            RealmConfiguration realmConfiguration,
            RoomChangeMembershipStateDataSource roomChangeMembershipStateDataSource,
            GlobalErrorReceiver globalErrorReceiver) {
    }
}
