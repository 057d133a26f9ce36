// Compile-level stand-in of the chat SDK's internal class UserAccountDataSyncHandler (the SDK can't be had): what UserAccountDataSyncHandler_Factory uses.
package org.gallarel.android.sdk.internal.session.sync.handler;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.session.room.RoomAvatarResolver;
import org.gallarel.android.sdk.internal.session.room.membership.RoomDisplayNameResolver;
import org.gallarel.android.sdk.internal.session.user.accountdata.DirectChatsHelper;
import org.gallarel.android.sdk.internal.session.user.accountdata.UpdateUserAccountDataTask;

public class UserAccountDataSyncHandler {
    public UserAccountDataSyncHandler(Monarchy monarchy, String userId, DirectChatsHelper directChatsHelper,
            UpdateUserAccountDataTask updateUserAccountDataTask, RoomAvatarResolver roomAvatarResolver,
            RoomDisplayNameResolver roomDisplayNameResolver) {
    }
}
