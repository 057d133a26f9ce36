// Compile-level stand-in of the chat SDK's internal class DefaultSharedSecretStorageService (the SDK can't be had): what DefaultSharedSecretStorageService_Factory uses.
package org.gallarel.android.sdk.internal.crypto.secrets;

import kotlinx.coroutines.CoroutineScope;
import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.api.session.accountdata.SessionAccountDataService;
import org.gallarel.android.sdk.internal.crypto.OutgoingGossipingRequestManager;

public class DefaultSharedSecretStorageService {
    public DefaultSharedSecretStorageService(String userId, SessionAccountDataService accountDataService,
            OutgoingGossipingRequestManager outgoingGossipingRequestManager,
            MatrixCoroutineDispatchers coroutineDispatchers, CoroutineScope cryptoCoroutineScope) {
    }
}
