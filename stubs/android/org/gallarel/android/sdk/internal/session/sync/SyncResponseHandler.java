// Compile-level stand-in of the chat SDK's internal class SyncResponseHandler (the SDK can't be had): what SyncResponseHandler_Factory uses.
package org.gallarel.android.sdk.internal.session.sync;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.api.pushrules.PushRuleService;
import org.gallarel.android.sdk.internal.crypto.DefaultCryptoService;
import org.gallarel.android.sdk.internal.di.WorkManagerProvider;
import org.gallarel.android.sdk.internal.session.SessionListeners;
import org.gallarel.android.sdk.internal.session.notification.ProcessEventForPushTask;
import org.gallarel.android.sdk.internal.session.sync.handler.CryptoSyncHandler;
import org.gallarel.android.sdk.internal.session.sync.handler.GroupSyncHandler;
import org.gallarel.android.sdk.internal.session.sync.handler.PresenceSyncHandler;
import org.gallarel.android.sdk.internal.session.sync.handler.SyncResponsePostTreatmentAggregatorHandler;
import org.gallarel.android.sdk.internal.session.sync.handler.UserAccountDataSyncHandler;
import org.gallarel.android.sdk.internal.session.sync.handler.room.RoomSyncHandler;

public class SyncResponseHandler {
    /**
     * Every argument is dropped and nothing is stored, so unlike the SDK's handler, which is built
     * from these dependencies, this stub cannot process a sync response.
     */
    public SyncResponseHandler(Monarchy monarchy, String sessionId, SessionListeners sessionListeners,
            WorkManagerProvider workManagerProvider, RoomSyncHandler roomSyncHandler,
            UserAccountDataSyncHandler userAccountDataSyncHandler, GroupSyncHandler groupSyncHandler,
            CryptoSyncHandler cryptoSyncHandler, SyncResponsePostTreatmentAggregatorHandler aggregatorHandler,
            DefaultCryptoService cryptoService, SyncTokenStore tokenStore,
            ProcessEventForPushTask processEventForPushTask, PushRuleService pushRuleService,
            PresenceSyncHandler presenceSyncHandler) {
    }
}
