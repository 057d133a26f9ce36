// Compile-level stand-in of the chat SDK's internal class MegolmSessionDataImporter (the SDK can't be had): what MegolmSessionDataImporter_Factory uses.
package org.gallarel.android.sdk.internal.crypto.actions;

import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.OutgoingGossipingRequestManager;
import org.gallarel.android.sdk.internal.crypto.RoomDecryptorProvider;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;

public class MegolmSessionDataImporter {
    public MegolmSessionDataImporter(MXOlmDevice olmDevice, RoomDecryptorProvider roomDecryptorProvider,
            OutgoingGossipingRequestManager outgoingGossipingRequestManager, IMXCryptoStore cryptoStore) {
    }
}
