// Compile-level stand-in of the chat SDK's internal class IdentityModule (the SDK can't be had): what its generated Dagger factories use.
package org.gallarel.android.sdk.internal.session.identity;

import io.realm.RealmConfiguration;
import java.io.File;
import okhttp3.OkHttpClient;
import org.gallarel.android.sdk.internal.database.RealmKeysUtils;
import org.gallarel.android.sdk.internal.network.token.AccessTokenProvider;

/**
 * Each provider here, static or on Companion, throws instead of returning the client or Realm
 * configuration the SDK's module supplies.
 */
public class IdentityModule {
    public static RealmConfiguration providesIdentityRealmConfiguration(RealmKeysUtils realmKeysUtils,
            File directory, String userMd5) {
        throw new UnsupportedOperationException();
    }

    public static OkHttpClient providesOkHttpClient(OkHttpClient okHttpClient,
            AccessTokenProvider accessTokenProvider) {
        throw new UnsupportedOperationException();
    }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public RealmConfiguration providesIdentityRealmConfiguration(RealmKeysUtils realmKeysUtils,
                File directory, String userMd5) {
            throw new UnsupportedOperationException();
        }

        public OkHttpClient providesOkHttpClient(OkHttpClient okHttpClient,
                AccessTokenProvider accessTokenProvider) {
            throw new UnsupportedOperationException();
        }
    }
}
