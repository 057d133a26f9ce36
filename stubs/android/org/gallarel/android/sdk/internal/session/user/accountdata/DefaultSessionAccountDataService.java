// Compile-level stand-in of the chat SDK's internal class DefaultSessionAccountDataService (the SDK can't be had): what DefaultSessionAccountDataService_Factory uses.
package org.gallarel.android.sdk.internal.session.user.accountdata;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.session.room.accountdata.RoomAccountDataDataSource;
import org.gallarel.android.sdk.internal.session.sync.handler.UserAccountDataSyncHandler;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DefaultSessionAccountDataService {
    public DefaultSessionAccountDataService(Monarchy monarchy,
            UpdateUserAccountDataTask updateUserAccountDataTask,
            UserAccountDataSyncHandler userAccountDataSyncHandler,
            UserAccountDataDataSource userAccountDataDataSource,
            RoomAccountDataDataSource roomAccountDataDataSource, TaskExecutor taskExecutor) {
    }
}
