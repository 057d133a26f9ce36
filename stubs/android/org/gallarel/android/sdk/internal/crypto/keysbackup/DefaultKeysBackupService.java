// Compile-level stand-in of the chat SDK's internal class DefaultKeysBackupService (the SDK can't be had): what DefaultKeysBackupService_Factory uses.
package org.gallarel.android.sdk.internal.crypto.keysbackup;

import kotlinx.coroutines.CoroutineScope;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.api.auth.data.Credentials;
import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.ObjectSigner;
import org.gallarel.android.sdk.internal.crypto.actions.MegolmSessionDataImporter;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.CreateKeysBackupVersionTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DeleteBackupTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DeleteRoomSessionDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DeleteRoomSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.DeleteSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetKeysBackupLastVersionTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetKeysBackupVersionTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetRoomSessionDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetRoomSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.GetSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.StoreRoomSessionDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.StoreRoomSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.StoreSessionsDataTask;
import org.gallarel.android.sdk.internal.crypto.keysbackup.tasks.UpdateKeysBackupVersionTask;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.task.TaskExecutor;

public class DefaultKeysBackupService {
    public DefaultKeysBackupService(String userId, Credentials credentials, IMXCryptoStore cryptoStore,
            MXOlmDevice olmDevice, ObjectSigner objectSigner,
            MegolmSessionDataImporter megolmSessionDataImporter,
            CreateKeysBackupVersionTask createKeysBackupVersionTask, DeleteBackupTask deleteBackupTask,
            DeleteRoomSessionDataTask deleteRoomSessionDataTask,
            DeleteRoomSessionsDataTask deleteRoomSessionsDataTask,
            DeleteSessionsDataTask deleteSessionDataTask,
            GetKeysBackupLastVersionTask getKeysBackupLastVersionTask,
            GetKeysBackupVersionTask getKeysBackupVersionTask, GetRoomSessionDataTask getRoomSessionDataTask,
            GetRoomSessionsDataTask getRoomSessionsDataTask, GetSessionsDataTask getSessionsDataTask,
            StoreRoomSessionDataTask storeRoomSessionDataTask,
            StoreRoomSessionsDataTask storeSessionsDataTask, StoreSessionsDataTask storeSessionDataTask,
            UpdateKeysBackupVersionTask updateKeysBackupVersionTask, TaskExecutor taskExecutor,
            MatrixCoroutineDispatchers coroutineDispatchers, CoroutineScope cryptoCoroutineScope) {
    }
}
