// Compile-level stand-in for the chat SDK's Realm model: the generated proxy of CryptoMetadataEntity, which is not in the sources.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.gallarel.android.sdk.internal.crypto.store.db.model.CryptoMetadataEntity;

/**
 * Unlike the class Realm generates, which extends the model class and implements RealmObjectProxy,
 * this stub extends nothing and each member throws UnsupportedOperationException instead of
 * reading or writing Realm data.
 */
public class org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy {

    private static final String STAND_IN = "compile-level stand-in: the Realm proxy of CryptoMetadataEntity is not in the sources";

    /**
     * Only named by the callers' types and casts. Never built, because every method here throws.
     */
    abstract static class CryptoMetadataEntityColumnInfo extends ColumnInfo {
        private CryptoMetadataEntityColumnInfo() {
            super(0);
        }
    }

    org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy() {
        throw new UnsupportedOperationException(STAND_IN);
    }

    /**
     * Realm's generated proxy returns the object schema for this model here; this stub throws, so
     * no Realm schema can be built from it.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static CryptoMetadataEntityColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static CryptoMetadataEntity createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static CryptoMetadataEntity createUsingJsonStream(Realm realm, JsonReader reader) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static CryptoMetadataEntity copyOrUpdate(Realm realm, CryptoMetadataEntityColumnInfo columnInfo, CryptoMetadataEntity object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static long insert(Realm realm, CryptoMetadataEntity object, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static long insertOrUpdate(Realm realm, CryptoMetadataEntity object, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static CryptoMetadataEntity createDetachedCopy(CryptoMetadataEntity realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }
}
