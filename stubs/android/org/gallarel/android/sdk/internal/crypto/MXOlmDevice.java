// Compile-level stand-in of the chat SDK's internal class MXOlmDevice (the SDK can't be had): what MXOlmDevice_Factory uses.
package org.gallarel.android.sdk.internal.crypto;

import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;

public class MXOlmDevice {
    public MXOlmDevice(IMXCryptoStore store, InboundGroupSessionStore inboundGroupSessionStore) {
    }
}
