// Compile-level stand-in of the chat SDK's internal class MXMegolmDecryptionFactory (the SDK can't be had): what MXMegolmDecryptionFactory_Factory uses.
package org.gallarel.android.sdk.internal.crypto.algorithms.megolm;

import kotlinx.coroutines.CoroutineScope;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.internal.crypto.DeviceListManager;
import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.OutgoingGossipingRequestManager;
import org.gallarel.android.sdk.internal.crypto.actions.EnsureOlmSessionsForDevicesAction;
import org.gallarel.android.sdk.internal.crypto.actions.MessageEncrypter;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.crypto.tasks.SendToDeviceTask;

public class MXMegolmDecryptionFactory {
    public MXMegolmDecryptionFactory(String userId, MXOlmDevice olmDevice,
            DeviceListManager deviceListManager,
            OutgoingGossipingRequestManager outgoingGossipingRequestManager,
            MessageEncrypter messageEncrypter,
            EnsureOlmSessionsForDevicesAction ensureOlmSessionsForDevicesAction, IMXCryptoStore cryptoStore,
            SendToDeviceTask sendToDeviceTask, MatrixCoroutineDispatchers coroutineDispatchers,
            CoroutineScope cryptoCoroutineScope) {
    }
}
