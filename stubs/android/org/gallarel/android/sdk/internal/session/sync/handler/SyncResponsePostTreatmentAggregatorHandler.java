// Compile-level stand-in of the chat SDK's internal class SyncResponsePostTreatmentAggregatorHandler (the SDK can't be had): what SyncResponsePostTreatmentAggregatorHandler_Factory uses.
package org.gallarel.android.sdk.internal.session.sync.handler;

import org.gallarel.android.sdk.internal.session.sync.RoomSyncEphemeralTemporaryStore;
import org.gallarel.android.sdk.internal.session.user.accountdata.DirectChatsHelper;
import org.gallarel.android.sdk.internal.session.user.accountdata.UpdateUserAccountDataTask;

public class SyncResponsePostTreatmentAggregatorHandler {
    public SyncResponsePostTreatmentAggregatorHandler(DirectChatsHelper directChatsHelper,
            RoomSyncEphemeralTemporaryStore ephemeralTemporaryStore,
            UpdateUserAccountDataTask updateUserAccountDataTask) {
    }
}
