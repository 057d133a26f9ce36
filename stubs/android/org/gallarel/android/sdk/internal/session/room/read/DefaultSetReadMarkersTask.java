// Compile-level stand-in of the chat SDK's internal class DefaultSetReadMarkersTask (the SDK can't be had): what DefaultSetReadMarkersTask_Factory uses.
package org.gallarel.android.sdk.internal.session.room.read;

import com.zhuinden.monarchy.Monarchy;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;
import org.gallarel.android.sdk.internal.session.sync.handler.room.ReadReceiptHandler;
import org.gallarel.android.sdk.internal.session.sync.handler.room.RoomFullyReadHandler;

public class DefaultSetReadMarkersTask {
    public DefaultSetReadMarkersTask(RoomAPI roomAPI, Monarchy monarchy,
            RoomFullyReadHandler roomFullyReadHandler, ReadReceiptHandler readReceiptHandler, String userId,
            GlobalErrorReceiver globalErrorReceiver) {
    }
}
