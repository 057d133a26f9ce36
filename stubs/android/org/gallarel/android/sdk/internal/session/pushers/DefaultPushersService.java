// Compile-level stand-in of the chat SDK's internal class DefaultPushersService (the SDK can't be had): what DefaultPushersService_Factory uses.
package org.gallarel.android.sdk.internal.session.pushers;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.di.WorkManagerProvider;
import org.gallarel.android.sdk.internal.session.pushers.gateway.PushGatewayNotifyTask;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DefaultPushersService {
    public DefaultPushersService(WorkManagerProvider workManagerProvider, Monarchy monarchy, String sessionId,
            GetPushersTask getPusherTask, PushGatewayNotifyTask pushGatewayNotifyTask,
            AddPusherTask addPusherTask, RemovePusherTask removePusherTask, TaskExecutor taskExecutor) {
    }
}
