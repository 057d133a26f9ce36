// Compile-level stand-in of the chat SDK's internal class CryptoModule (the SDK can't be had): what its generated Dagger factories use.
package org.gallarel.android.sdk.internal.crypto;

import io.realm.RealmConfiguration;
import java.io.File;
import org.gallarel.android.sdk.internal.database.RealmKeysUtils;

public class CryptoModule {
    public static RealmConfiguration providesRealmConfiguration(File directory, String userMd5,
            RealmKeysUtils realmKeysUtils) {
        throw new UnsupportedOperationException();
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public RealmConfiguration providesRealmConfiguration(File directory, String userMd5,
                RealmKeysUtils realmKeysUtils) {
            throw new UnsupportedOperationException();
        }
    }
}
