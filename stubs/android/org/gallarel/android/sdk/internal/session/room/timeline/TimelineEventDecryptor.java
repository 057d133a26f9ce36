// Compile-level stand-in of the chat SDK's internal class TimelineEventDecryptor (the SDK can't be had): what TimelineEventDecryptor_Factory uses.
package org.gallarel.android.sdk.internal.session.room.timeline;

import io.realm.RealmConfiguration;
import org.gallarel.android.sdk.api.session.crypto.CryptoService;

public class TimelineEventDecryptor {
    public TimelineEventDecryptor(RealmConfiguration realmConfiguration, CryptoService cryptoService) {
    }
}
