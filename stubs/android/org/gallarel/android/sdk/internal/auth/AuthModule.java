// Compile-level stand-in of the chat SDK's internal class AuthModule (the SDK can't be had): what its generated Dagger factories use.
package org.gallarel.android.sdk.internal.auth;

import android.content.Context;
import io.realm.RealmConfiguration;
import org.gallarel.android.sdk.internal.database.RealmKeysUtils;

public class AuthModule {
    public static RealmConfiguration providesRealmConfiguration(Context context,
            RealmKeysUtils realmKeysUtils) {
        throw new UnsupportedOperationException();
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public RealmConfiguration providesRealmConfiguration(Context context, RealmKeysUtils realmKeysUtils) {
            throw new UnsupportedOperationException();
        }
    }
}
