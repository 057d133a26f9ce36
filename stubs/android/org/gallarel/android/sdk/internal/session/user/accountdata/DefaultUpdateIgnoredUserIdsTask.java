// Compile-level stand-in of the chat SDK's internal class DefaultUpdateIgnoredUserIdsTask (the SDK can't be had): what DefaultUpdateIgnoredUserIdsTask_Factory uses.
package org.gallarel.android.sdk.internal.session.user.accountdata;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;

public class DefaultUpdateIgnoredUserIdsTask {
    public DefaultUpdateIgnoredUserIdsTask(AccountDataAPI accountDataApi, Monarchy monarchy,
            SaveIgnoredUsersTask saveIgnoredUsersTask, String userId,
            GlobalErrorReceiver globalErrorReceiver) {
    }
}
