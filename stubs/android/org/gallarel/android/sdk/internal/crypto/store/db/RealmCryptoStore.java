// Compile-level stand-in of the chat SDK's internal class RealmCryptoStore (the SDK can't be had): what RealmCryptoStore_Factory uses.
package org.gallarel.android.sdk.internal.crypto.store.db;

import io.realm.RealmConfiguration;
import org.gallarel.android.sdk.internal.crypto.store.db.mapper.CrossSigningKeysMapper;

public class RealmCryptoStore {
    public RealmCryptoStore(RealmConfiguration realmConfiguration,
            CrossSigningKeysMapper crossSigningKeysMapper, String userId, String deviceId) {
    }
}
