// Compile-level stand-in of the chat SDK's internal class DefaultCrossSigningService (the SDK can't be had): what DefaultCrossSigningService_Factory uses.
package org.gallarel.android.sdk.internal.crypto.crosssigning;

import kotlinx.coroutines.CoroutineScope;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.internal.crypto.DeviceListManager;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.crypto.tasks.InitializeCrossSigningTask;
import org.gallarel.android.sdk.internal.crypto.tasks.UploadSignaturesTask;
import org.gallarel.android.sdk.internal.di.WorkManagerProvider;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DefaultCrossSigningService {
    public DefaultCrossSigningService(String userId, String sessionId, IMXCryptoStore cryptoStore,
            DeviceListManager deviceListManager, InitializeCrossSigningTask initializeCrossSigningTask,
            UploadSignaturesTask uploadSignaturesTask, TaskExecutor taskExecutor,
            MatrixCoroutineDispatchers coroutineDispatchers, CoroutineScope cryptoCoroutineScope,
            WorkManagerProvider workManagerProvider,
            UpdateTrustWorkerDataRepository updateTrustWorkerDataRepository) {
    }
}
