// Compile-level stand-in of the chat SDK's internal class DefaultFetchEditHistoryTask (the SDK can't be had): what DefaultFetchEditHistoryTask_Factory uses.
package org.gallarel.android.sdk.internal.session.room.relation;

import org.gallarel.android.sdk.internal.crypto.CryptoSessionInfoProvider;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;

public class DefaultFetchEditHistoryTask {
    public DefaultFetchEditHistoryTask(RoomAPI roomAPI, GlobalErrorReceiver globalErrorReceiver,
            CryptoSessionInfoProvider cryptoSessionInfoProvider) {
    }
}
