// Compile-level stand-in of the chat SDK's internal class EventDecryptor (the SDK can't be had): what EventDecryptor_Factory uses.
package org.gallarel.android.sdk.internal.crypto;

import kotlinx.coroutines.CoroutineScope;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.internal.crypto.actions.EnsureOlmSessionsForDevicesAction;
import org.gallarel.android.sdk.internal.crypto.actions.MessageEncrypter;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.crypto.tasks.SendToDeviceTask;

public class EventDecryptor {
    /**
     * Empty body: this stub ignores every argument, whereas the SDK's class keeps them.
     */
    public EventDecryptor(CoroutineScope cryptoCoroutineScope,
            MatrixCoroutineDispatchers coroutineDispatchers, RoomDecryptorProvider roomDecryptorProvider,
            MessageEncrypter messageEncrypter, SendToDeviceTask sendToDeviceTask,
            EnsureOlmSessionsForDevicesAction ensureOlmSessionsForDevicesAction, IMXCryptoStore cryptoStore) {
    }
}
