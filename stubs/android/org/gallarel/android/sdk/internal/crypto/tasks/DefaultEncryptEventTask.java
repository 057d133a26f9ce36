// Compile-level stand-in of the chat SDK's internal class DefaultEncryptEventTask (the SDK can't be had): what DefaultEncryptEventTask_Factory uses.
package org.gallarel.android.sdk.internal.crypto.tasks;

import org.gallarel.android.sdk.api.session.crypto.CryptoService;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoRepository;

public class DefaultEncryptEventTask {
    public DefaultEncryptEventTask(LocalEchoRepository localEchoRepository, CryptoService cryptoService) {
    }
}
