// Compile-level stand-in of the chat SDK's internal class EventEditor (the SDK can't be had): what EventEditor_Factory uses.
package org.gallarel.android.sdk.internal.session.room.relation;

import org.gallarel.android.sdk.internal.crypto.CryptoSessionInfoProvider;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoEventFactory;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoRepository;
import org.gallarel.android.sdk.internal.session.room.send.queue.EventSenderProcessor;

public class EventEditor {
    public EventEditor(EventSenderProcessor eventSenderProcessor, LocalEchoEventFactory eventFactory,
            CryptoSessionInfoProvider cryptoSessionInfoProvider, LocalEchoRepository localEchoRepository) {
    }
}
