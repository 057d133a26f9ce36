// Compile-level stand-in of the chat SDK's internal class TokenChunkEventPersistor (the SDK can't be had): what TokenChunkEventPersistor_Factory uses.
package org.gallarel.android.sdk.internal.session.room.timeline;

import com.zhuinden.monarchy.Monarchy;

public class TokenChunkEventPersistor {
    public TokenChunkEventPersistor(Monarchy monarchy) {
    }
}
