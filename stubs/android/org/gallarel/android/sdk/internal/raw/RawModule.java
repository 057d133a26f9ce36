// Compile-level stand-in of the chat SDK's internal class RawModule (the SDK can't be had): what its generated Dagger factories use.
package org.gallarel.android.sdk.internal.raw;

import io.realm.RealmConfiguration;
import org.gallarel.android.sdk.internal.database.RealmKeysUtils;

public class RawModule {
    public static RealmConfiguration providesRealmConfiguration(RealmKeysUtils realmKeysUtils) {
        throw new UnsupportedOperationException();
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public RealmConfiguration providesRealmConfiguration(RealmKeysUtils realmKeysUtils) {
            throw new UnsupportedOperationException();
        }
    }
}
