// Compile-level stand-in of the chat SDK's internal class DefaultCryptoService (the SDK can't be had): what DefaultCryptoService_Factory uses.
package org.gallarel.android.sdk.internal.crypto;

import dagger.Lazy;
import kotlinx.coroutines.CoroutineScope;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.api.crypto.MXCryptoConfig;
import org.gallarel.android.sdk.internal.crypto.actions.MegolmSessionDataImporter;
import org.gallarel.android.sdk.internal.crypto.actions.SetDeviceVerificationAction;
import org.gallarel.android.sdk.internal.crypto.algorithms.megolm.MXMegolmEncryptionFactory;
import org.gallarel.android.sdk.internal.crypto.algorithms.olm.MXOlmEncryptionFactory;
import org.gallarel.android.sdk.internal.crypto.crosssigning.DefaultCrossSigningService;
import org.gallarel.android.sdk.internal.crypto.keysbackup.DefaultKeysBackupService;
import org.gallarel.android.sdk.internal.crypto.repository.WarnOnUnknownDeviceRepository;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.crypto.tasks.DeleteDeviceTask;
import org.gallarel.android.sdk.internal.crypto.tasks.GetDeviceInfoTask;
import org.gallarel.android.sdk.internal.crypto.tasks.GetDevicesTask;
import org.gallarel.android.sdk.internal.crypto.tasks.SetDeviceNameTask;
import org.gallarel.android.sdk.internal.crypto.tasks.UploadKeysTask;
import org.gallarel.android.sdk.internal.crypto.verification.DefaultVerificationService;
import org.gallarel.android.sdk.internal.session.room.membership.LoadRoomMembersTask;
import org.gallarel.android.sdk.internal.task.TaskExecutor;
import org.gallarel.olm.OlmManager;

public class DefaultCryptoService {
    /**
     * The constructor body is empty in this stub, so every injected argument is dropped and the
     * object keeps no state, whereas the SDK's class keeps these collaborators to do its crypto
     * work.
     */
    public DefaultCryptoService(OlmManager olmManager, String userId, String deviceId,
            Lazy<MyDeviceInfoHolder> myDeviceInfoHolderLazy, IMXCryptoStore cryptoStore,
            RoomEncryptorsStore roomEncryptorsStore, MXOlmDevice olmDevice, MXCryptoConfig mxCryptoConfig,
            DeviceListManager deviceListManager, DefaultKeysBackupService keysBackupService,
            ObjectSigner objectSigner, OneTimeKeysUploader oneTimeKeysUploader,
            RoomDecryptorProvider roomDecryptorProvider, DefaultVerificationService verificationService,
            DefaultCrossSigningService crossSigningService,
            IncomingGossipingRequestManager incomingGossipingRequestManager,
            OutgoingGossipingRequestManager outgoingGossipingRequestManager,
            SetDeviceVerificationAction setDeviceVerificationAction,
            MegolmSessionDataImporter megolmSessionDataImporter,
            WarnOnUnknownDeviceRepository warnOnUnknownDevicesRepository,
            MXMegolmEncryptionFactory megolmEncryptionFactory, MXOlmEncryptionFactory olmEncryptionFactory,
            DeleteDeviceTask deleteDeviceTask, GetDevicesTask getDevicesTask,
            GetDeviceInfoTask getDeviceInfoTask, SetDeviceNameTask setDeviceNameTask,
            UploadKeysTask uploadKeysTask, LoadRoomMembersTask loadRoomMembersTask,
            CryptoSessionInfoProvider cryptoSessionInfoProvider,
            MatrixCoroutineDispatchers coroutineDispatchers, TaskExecutor taskExecutor,
            CoroutineScope cryptoCoroutineScope, EventDecryptor eventDecryptor) {
    }
}
