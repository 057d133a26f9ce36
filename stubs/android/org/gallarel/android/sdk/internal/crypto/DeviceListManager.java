// Compile-level stand-in of the chat SDK's internal class DeviceListManager (the SDK can't be had): what DeviceListManager_Factory uses.
package org.gallarel.android.sdk.internal.crypto;

import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.api.auth.data.Credentials;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.crypto.tasks.DownloadKeysForUsersTask;
import org.gallarel.android.sdk.internal.session.sync.SyncTokenStore;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DeviceListManager {
    /**
     * Empty body: this stub ignores every argument, whereas the SDK's class keeps them.
     */
    public DeviceListManager(IMXCryptoStore cryptoStore, MXOlmDevice olmDevice, SyncTokenStore syncTokenStore,
            Credentials credentials, DownloadKeysForUsersTask downloadKeysForUsersTask,
            CryptoSessionInfoProvider cryptoSessionInfoProvider,
            MatrixCoroutineDispatchers coroutineDispatchers, TaskExecutor taskExecutor) {
    }
}
