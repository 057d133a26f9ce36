// Compile-level stand-in for the chat SDK's Realm model: the generated proxy of EventEntity, which is not in the sources.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.gallarel.android.sdk.internal.database.model.EventEntity;

/**
 * All six methods throw UnsupportedOperationException; unlike Realm's generated proxy, this one
 * declares no constructor, schema methods or Iterator overloads of insert and insertOrUpdate, and
 * does not extend the model.
 */
public class org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy {

    private static final String STAND_IN = "compile-level stand-in: the Realm proxy of EventEntity is not in the sources";

    /**
     * Only named by the callers' types and casts. Never built, because every method here throws.
     */
    abstract static class EventEntityColumnInfo extends ColumnInfo {
        private EventEntityColumnInfo() {
            super(0);
        }
    }

    public static EventEntity createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static EventEntity createUsingJsonStream(Realm realm, JsonReader reader) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static EventEntity copyOrUpdate(Realm realm, EventEntityColumnInfo columnInfo, EventEntity object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static long insert(Realm realm, EventEntity object, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static long insertOrUpdate(Realm realm, EventEntity object, Map<RealmModel,Long> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }

    public static EventEntity createDetachedCopy(EventEntity realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        throw new UnsupportedOperationException(STAND_IN);
    }
}
