// Compile-level stand-in of the chat SDK's internal class RedactEventWorker (the SDK can't be had): what RedactEventWorker_MembersInjector uses.
package org.gallarel.android.sdk.internal.session.room.send;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;

public class RedactEventWorker {
    public RoomAPI roomAPI;
    public GlobalErrorReceiver globalErrorReceiver;
}
