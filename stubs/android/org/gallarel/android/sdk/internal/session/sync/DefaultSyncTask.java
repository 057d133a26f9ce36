// Compile-level stand-in of the chat SDK's internal class DefaultSyncTask (the SDK can't be had): what DefaultSyncTask_Factory uses.
package org.gallarel.android.sdk.internal.session.sync;

import java.io.File;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.filter.FilterRepository;
import org.gallarel.android.sdk.internal.session.homeserver.GetHomeServerCapabilitiesTask;
import org.gallarel.android.sdk.internal.session.initsync.DefaultSyncStatusService;
import org.gallarel.android.sdk.internal.session.sync.parsing.InitialSyncResponseParser;
import org.gallarel.android.sdk.internal.session.user.UserStore;

public class DefaultSyncTask {
    /**
     * The constructor body is empty in this stub and keeps no argument, unlike the SDK class,
     * which holds each one for syncing.
     */
    public DefaultSyncTask(SyncAPI syncAPI, String userId, FilterRepository filterRepository,
            SyncResponseHandler syncResponseHandler, DefaultSyncStatusService defaultSyncStatusService,
            SyncTokenStore syncTokenStore, GetHomeServerCapabilitiesTask getHomeServerCapabilitiesTask,
            UserStore userStore, SyncTaskSequencer syncTaskSequencer, GlobalErrorReceiver globalErrorReceiver,
            File fileDirectory, InitialSyncResponseParser syncResponseParser,
            RoomSyncEphemeralTemporaryStore roomSyncEphemeralTemporaryStore) {
    }
}
