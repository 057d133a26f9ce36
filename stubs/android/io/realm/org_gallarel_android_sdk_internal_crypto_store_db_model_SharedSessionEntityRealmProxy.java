// Compile-level stand-in for the chat SDK's Realm model: the generated proxy of SharedSessionEntity, which is not in the sources.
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
import org.gallarel.android.sdk.internal.crypto.store.db.model.SharedSessionEntity;

/**
 * Each method and the constructor throw UnsupportedOperationException carrying STAND_IN, so the
 * class serves only to compile callers; the proxy Realm's annotation processor generates instead
 * returns the schema, copies, inserts and detaches objects, and extends the model class, which
 * this one does not.
 */
public class org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy {

    private static final String STAND_IN = "compile-level stand-in: the Realm proxy of SharedSessionEntity is not in the sources";

    /**
     * Only named by the callers' types and casts. Never built, because every method here throws.
     */
    abstract static class SharedSessionEntityColumnInfo extends ColumnInfo {
        private SharedSessionEntityColumnInfo() {
            super(0);
        }
    }

    org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy() {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static SharedSessionEntityColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static SharedSessionEntity createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static SharedSessionEntity createUsingJsonStream(Realm realm, JsonReader reader) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static SharedSessionEntity copyOrUpdate(Realm realm, SharedSessionEntityColumnInfo columnInfo, SharedSessionEntity object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static long insert(Realm realm, SharedSessionEntity object, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static long insertOrUpdate(Realm realm, SharedSessionEntity object, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static SharedSessionEntity createDetachedCopy(SharedSessionEntity realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }
}
