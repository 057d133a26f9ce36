// Compile-level stand-in of the chat SDK's internal class MXMegolmEncryptionFactory (the SDK can't be had): what MXMegolmEncryptionFactory_Factory uses.
package org.gallarel.android.sdk.internal.crypto.algorithms.megolm;

import kotlinx.coroutines.CoroutineScope;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.internal.crypto.DeviceListManager;
import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.actions.EnsureOlmSessionsForDevicesAction;
import org.gallarel.android.sdk.internal.crypto.actions.MessageEncrypter;
import org.gallarel.android.sdk.internal.crypto.keysbackup.DefaultKeysBackupService;
import org.gallarel.android.sdk.internal.crypto.repository.WarnOnUnknownDeviceRepository;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.crypto.tasks.SendToDeviceTask;

public class MXMegolmEncryptionFactory {
    public MXMegolmEncryptionFactory(MXOlmDevice olmDevice, DefaultKeysBackupService defaultKeysBackupService,
            IMXCryptoStore cryptoStore, DeviceListManager deviceListManager,
            EnsureOlmSessionsForDevicesAction ensureOlmSessionsForDevicesAction, String userId,
            String deviceId, SendToDeviceTask sendToDeviceTask, MessageEncrypter messageEncrypter,
            WarnOnUnknownDeviceRepository warnOnUnknownDevicesRepository,
            MatrixCoroutineDispatchers coroutineDispatchers, CoroutineScope cryptoCoroutineScope) {
    }
}
