// Compile-level stand-in of the chat SDK's internal class DefaultRedactEventTask (the SDK can't be had): what DefaultRedactEventTask_Factory uses.
package org.gallarel.android.sdk.internal.crypto.tasks;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;

public class DefaultRedactEventTask {
    public DefaultRedactEventTask(RoomAPI roomAPI, GlobalErrorReceiver globalErrorReceiver) {
    }
}
