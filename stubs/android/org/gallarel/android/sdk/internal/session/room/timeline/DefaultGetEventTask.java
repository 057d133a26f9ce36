// Compile-level stand-in of the chat SDK's internal class DefaultGetEventTask (the SDK can't be had): what DefaultGetEventTask_Factory uses.
package org.gallarel.android.sdk.internal.session.room.timeline;

import org.gallarel.android.sdk.internal.crypto.EventDecryptor;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;

public class DefaultGetEventTask {
    public DefaultGetEventTask(RoomAPI roomAPI, GlobalErrorReceiver globalErrorReceiver,
            EventDecryptor eventDecryptor) {
    }
}
