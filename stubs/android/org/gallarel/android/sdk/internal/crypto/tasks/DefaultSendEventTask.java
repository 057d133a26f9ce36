// Compile-level stand-in of the chat SDK's internal class DefaultSendEventTask (the SDK can't be had): what DefaultSendEventTask_Factory uses.
package org.gallarel.android.sdk.internal.crypto.tasks;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;
import org.gallarel.android.sdk.internal.session.room.membership.LoadRoomMembersTask;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoRepository;

public class DefaultSendEventTask {
    public DefaultSendEventTask(LocalEchoRepository localEchoRepository, EncryptEventTask encryptEventTask,
            LoadRoomMembersTask loadRoomMembersTask, RoomAPI roomAPI,
            GlobalErrorReceiver globalErrorReceiver) {
    }
}
