// Compile-level stand-in of the chat SDK's internal class DefaultSendStateTask (the SDK can't be had): what DefaultSendStateTask_Factory uses.
package org.gallarel.android.sdk.internal.session.room.state;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;

public class DefaultSendStateTask {
    public DefaultSendStateTask(RoomAPI roomAPI, GlobalErrorReceiver globalErrorReceiver) {
    }
}
