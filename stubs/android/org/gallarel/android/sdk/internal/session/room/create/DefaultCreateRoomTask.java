// Compile-level stand-in of the chat SDK's internal class DefaultCreateRoomTask (the SDK can't be had): what DefaultCreateRoomTask_Factory uses.
package org.gallarel.android.sdk.internal.session.room.create;

import com.zhuinden.monarchy.Monarchy;
import io.realm.RealmConfiguration;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;
import org.gallarel.android.sdk.internal.session.room.alias.RoomAliasAvailabilityChecker;
import org.gallarel.android.sdk.internal.session.room.read.SetReadMarkersTask;
import org.gallarel.android.sdk.internal.session.user.accountdata.DirectChatsHelper;
import org.gallarel.android.sdk.internal.session.user.accountdata.UpdateUserAccountDataTask;

public class DefaultCreateRoomTask {
    /**
     * The body is empty and none of these arguments is stored.
     */
    public DefaultCreateRoomTask(RoomAPI roomAPI, Monarchy monarchy,
            RoomAliasAvailabilityChecker aliasAvailabilityChecker, DirectChatsHelper directChatsHelper,
            UpdateUserAccountDataTask updateUserAccountDataTask, SetReadMarkersTask readMarkersTask,
            RealmConfiguration realmConfiguration, CreateRoomBodyBuilder createRoomBodyBuilder,
            GlobalErrorReceiver globalErrorReceiver) {
    }
}
