/*
 * Routes Realm persistence operations on the crypto store model types to the proxy class of each
 * type, with one chain of class comparisons per operation. Most methods first work out a model
 * class from a Class argument, a simple class name or an object's runtime class. They then test it
 * against the known types in one fixed order and either answer directly or forward their arguments
 * to a static method or constructor of the matching proxy. Except in hasPrimaryKeyImpl, a class
 * that matches nothing ends in the exception built by getMissingProxyClassException. Shared state
 * is limited to the immutable MODEL_CLASSES set and the BaseRealm object context, which
 * newInstance fills before it builds a proxy and clears afterwards.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.gallarel.android.sdk.internal.crypto.store.db.model.CrossSigningInfoEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.CryptoMetadataEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.CryptoRoomEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.DeviceInfoEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.GossipingEventEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.IncomingGossipingRequestEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.KeyInfoEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.KeysBackupDataEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.OlmInboundGroupSessionEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.OlmSessionEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.OutboundGroupSessionInfoEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.OutgoingGossipingRequestEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.SharedSessionEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.TrustLevelEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.UserEntity;
import org.gallarel.android.sdk.internal.crypto.store.db.model.WithHeldSessionEntity;

/**
 * Maps the crypto store model classes to their generated Realm proxy classes.
 */
@RealmModule
class RealmCryptoStoreModuleMediator extends RealmProxyMediator {

    /**
     * Holds the 17 model classes this module handles and is filled once in the static block below.
     * getModelClasses hands out this same instance without copying it, so it must stay read-only.
     * HashSet iteration order is not tied to insertion order, so a caller walking the set cannot
     * rely on the order of the add calls.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;

    static {
        // With an initial capacity of 17, HashSet rounds its table up to 32 slots with a resize
        // threshold of 24 (32 × 0.75). The 17 adds below therefore fit without a rehash, and up to
        // 7 more classes could be added before the first resize.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(17);
        // The comparison chains further down test the classes in this same order. A new model type
        // needs an add here, an entry in getExpectedObjectSchemaInfoMap and a branch in each
        // chain, or operations on it will fall through to the missing-proxy exception.
        modelClasses.add(OutgoingGossipingRequestEntity.class);
        modelClasses.add(IncomingGossipingRequestEntity.class);
        modelClasses.add(OlmSessionEntity.class);
        modelClasses.add(CrossSigningInfoEntity.class);
        modelClasses.add(GossipingEventEntity.class);
        modelClasses.add(CryptoRoomEntity.class);
        modelClasses.add(CryptoMetadataEntity.class);
        modelClasses.add(WithHeldSessionEntity.class);
        modelClasses.add(TrustLevelEntity.class);
        modelClasses.add(KeysBackupDataEntity.class);
        modelClasses.add(KeyInfoEntity.class);
        modelClasses.add(OutboundGroupSessionInfoEntity.class);
        modelClasses.add(DeviceInfoEntity.class);
        modelClasses.add(OlmInboundGroupSessionEntity.class);
        modelClasses.add(SharedSessionEntity.class);
        modelClasses.add(UserEntity.class);
        modelClasses.add(MyDeviceLastSeenInfoEntity.class);
        // Only the unmodifiable view escapes and the backing set stays local to this block, so the
        // contents are fixed after class initialisation. Any add or remove through the view throws
        // UnsupportedOperationException.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a new map on each call, keyed by model class rather than proxy class. Each value is
     * whatever the matching proxy's static getExpectedObjectSchemaInfo returns. Because the map is
     * rebuilt per call, a caller may change its copy without affecting later calls.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Sized like MODEL_CLASSES: a requested capacity of 17 becomes a 32-slot table with a
        // threshold of 24, so the 17 puts below cause no resize.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(17);
        // Each key must be paired with the schema of its own proxy. If two values were swapped,
        // the schema for one type would be reported under the other type's class.
        infoMap.put(OutgoingGossipingRequestEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(IncomingGossipingRequestEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(OlmSessionEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CrossSigningInfoEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(GossipingEventEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CryptoRoomEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(CryptoMetadataEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(WithHeldSessionEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(TrustLevelEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(KeysBackupDataEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(KeyInfoEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(OutboundGroupSessionInfoEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(DeviceInfoEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(OlmInboundGroupSessionEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(SharedSessionEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(UserEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(MyDeviceLastSeenInfoEntity.class, org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.getExpectedObjectSchemaInfo());
        // The map holds exactly one entry per class in MODEL_CLASSES. A type added there but left
        // out here would have no expected schema in this result.
        return infoMap;
    }

    /**
     * Returns the column info that the matched proxy's static createColumnInfo builds from
     * schemaInfo. schemaInfo is passed through untouched, and the result is returned as is without
     * further checks.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // Runs before any comparison, so a class that checkClass rejects fails here and never
        // reaches the chain or the missing-proxy exception below.
        checkClass(clazz);

        // Class.equals is identity, so only the exact model class matches. Passing a proxy's
        // class, for example the class of a managed UserEntity instead of UserEntity.class,
        // matches no branch and ends in the exception at the bottom of the chain.
        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(OlmSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(KeyInfoEntity.class)) {
            // KeyInfoEntity sits eleventh in the chain, so a request for it is compared against
            // ten other classes first. The order does not change the result, because the classes
            // are distinct and at most one branch can match.
            return org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(UserEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached only when clazz passed checkClass but is none of the 17 types.
            // getMissingProxyClassException only builds the exception, and this line is what
            // throws it.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps a model class to its simple name using fixed string literals. Together with
     * getClazzImpl it forms a round trip: UserEntity.class gives "UserEntity", and "UserEntity"
     * gives back UserEntity.class.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        // Validation runs first, as in createColumnInfo, so rejected classes fail before any
        // comparison.
        checkClass(clazz);

        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            // The literal is written out rather than read from the class. Renaming a model class
            // therefore leaves the returned name unchanged until this literal and the matching one
            // in getClazzImpl are edited together.
            return "OutgoingGossipingRequestEntity";
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return "IncomingGossipingRequestEntity";
        } else if (clazz.equals(OlmSessionEntity.class)) {
            return "OlmSessionEntity";
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return "CrossSigningInfoEntity";
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return "GossipingEventEntity";
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return "CryptoRoomEntity";
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return "CryptoMetadataEntity";
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return "WithHeldSessionEntity";
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return "TrustLevelEntity";
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return "KeysBackupDataEntity";
        } else if (clazz.equals(KeyInfoEntity.class)) {
            return "KeyInfoEntity";
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return "OutboundGroupSessionInfoEntity";
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return "DeviceInfoEntity";
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return "OlmInboundGroupSessionEntity";
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return "SharedSessionEntity";
        } else if (clazz.equals(UserEntity.class)) {
            return "UserEntity";
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return "MyDeviceLastSeenInfoEntity";
        } else {
            // Uses the Class overload of getMissingProxyClassException, while getClazzImpl uses
            // the String overload for the same situation.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Looks up a model class by its simple name with case-sensitive String.equals. "userEntity" or
     * a fully qualified name matches nothing and ends in the missing-proxy exception, so callers
     * must pass exactly the names that getSimpleClassNameImpl returns.
     */
    @SuppressWarnings("cast")
    @Override
    public Class<? extends RealmModel> getClazzImpl(String className) {
        // The chain below calls equals on className itself. A null that got past this check would
        // therefore throw NullPointerException at the first comparison, not the missing-proxy
        // exception.
        checkClassName(className);

        // Each name here must stay identical to the literal returned for the same class in
        // getSimpleClassNameImpl. Otherwise a name produced by one method would not resolve in the
        // other.
        if (className.equals("OutgoingGossipingRequestEntity")) {
            return OutgoingGossipingRequestEntity.class;
        } else if (className.equals("IncomingGossipingRequestEntity")) {
            return IncomingGossipingRequestEntity.class;
        } else if (className.equals("OlmSessionEntity")) {
            return OlmSessionEntity.class;
        } else if (className.equals("CrossSigningInfoEntity")) {
            return CrossSigningInfoEntity.class;
        } else if (className.equals("GossipingEventEntity")) {
            return GossipingEventEntity.class;
        } else if (className.equals("CryptoRoomEntity")) {
            return CryptoRoomEntity.class;
        } else if (className.equals("CryptoMetadataEntity")) {
            return CryptoMetadataEntity.class;
        } else if (className.equals("WithHeldSessionEntity")) {
            return WithHeldSessionEntity.class;
        } else if (className.equals("TrustLevelEntity")) {
            return TrustLevelEntity.class;
        } else if (className.equals("KeysBackupDataEntity")) {
            return KeysBackupDataEntity.class;
        } else if (className.equals("KeyInfoEntity")) {
            return KeyInfoEntity.class;
        } else if (className.equals("OutboundGroupSessionInfoEntity")) {
            return OutboundGroupSessionInfoEntity.class;
        } else if (className.equals("DeviceInfoEntity")) {
            return DeviceInfoEntity.class;
        } else if (className.equals("OlmInboundGroupSessionEntity")) {
            return OlmInboundGroupSessionEntity.class;
        } else if (className.equals("SharedSessionEntity")) {
            return SharedSessionEntity.class;
        } else if (className.equals("UserEntity")) {
            return UserEntity.class;
        } else if (className.equals("MyDeviceLastSeenInfoEntity")) {
            return MyDeviceLastSeenInfoEntity.class;
        } else {
            // Unknown names end here, for example a name whose case differs from the literal by a
            // single letter.
            throw getMissingProxyClassException(className);
        }
    }

    /**
     * Unlike the other chains, this one uses isAssignableFrom, so both a model class and any
     * subclass of it match, including its proxy class. Nine types return true and the other eight
     * fall to the final else. An unrecognised class returns false here instead of throwing, so
     * this method cannot be used to test whether a class belongs to the module.
     */
    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        // Example: the runtime class of a managed OlmSessionEntity is its proxy, which subclasses
        // OlmSessionEntity. isAssignableFrom therefore returns true on this first test even though
        // the argument is not OlmSessionEntity.class itself.
        if (OlmSessionEntity.class.isAssignableFrom(clazz)) {
            return true;
        } else if (CrossSigningInfoEntity.class.isAssignableFrom(clazz)) {
            return true;
        } else if (CryptoRoomEntity.class.isAssignableFrom(clazz)) {
            return true;
        } else if (CryptoMetadataEntity.class.isAssignableFrom(clazz)) {
            return true;
        } else if (KeysBackupDataEntity.class.isAssignableFrom(clazz)) {
            return true;
        } else if (DeviceInfoEntity.class.isAssignableFrom(clazz)) {
            return true;
        } else if (OlmInboundGroupSessionEntity.class.isAssignableFrom(clazz)) {
            return true;
        } else if (UserEntity.class.isAssignableFrom(clazz)) {
            return true;
        } else if (MyDeviceLastSeenInfoEntity.class.isAssignableFrom(clazz)) {
            // MyDeviceLastSeenInfoEntity is the last type with a primary key. Any type that
            // reaches past this test, listed or not, is reported as having none.
            return true;
        } else {
            // Covers the eight listed types without a primary key, such as
            // OutgoingGossipingRequestEntity, TrustLevelEntity and SharedSessionEntity, as well as
            // any class the module does not know.
            return false;
        }
    }

    /**
     * The proxy constructors take no arguments. The realm, row, column info, default-value flag
     * and excluded fields reach them through the object context, which is set just before
     * construction and cleared once the call ends.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Read once and kept in a local, so the same context object that is set below is the one
        // cleared in the finally block, even if the code in between throws.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // baseRealm arrives as Object and is cast to BaseRealm here. Because this happens
            // inside the try, a failing cast still runs the finally block. Setting the context
            // before checkClass means it is filled even for a class that will be rejected, which
            // is why the clear must run on every exit.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Validation comes after the context is filled. If it throws, control goes straight to
            // the finally block and the half-used context is cleared.
            checkClass(clazz);

            // clazz.cast checks at run time that the new proxy is an instance of the requested
            // class. This holds because each proxy subclasses its model type, so a new UserEntity
            // proxy is cast to UserEntity without error.
            if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy());
            } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy());
            } else if (clazz.equals(OlmSessionEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy());
            } else if (clazz.equals(CrossSigningInfoEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy());
            } else if (clazz.equals(GossipingEventEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy());
            } else if (clazz.equals(CryptoRoomEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy());
            } else if (clazz.equals(CryptoMetadataEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy());
            } else if (clazz.equals(WithHeldSessionEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy());
            } else if (clazz.equals(TrustLevelEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy());
            } else if (clazz.equals(KeysBackupDataEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy());
            } else if (clazz.equals(KeyInfoEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy());
            } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy());
            } else if (clazz.equals(DeviceInfoEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy());
            } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy());
            } else if (clazz.equals(SharedSessionEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy());
            } else if (clazz.equals(UserEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy());
            } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
                return clazz.cast(new org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy());
            } else {
                // A class that passed checkClass but has no proxy throws here. The finally block
                // still clears the context that was set for it.
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing on both the normal and the exceptional path keeps the values from this call
            // from being left in the context, where a later construction that reads the same
            // context could pick them up.
            objectContext.clear();
        }
    }

    /**
     * Returns the same unmodifiable MODEL_CLASSES instance on every call. Callers can read it but
     * cannot add or remove classes through it.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies obj into the realm or updates an existing copy by delegating to the matching proxy's
     * static copyOrUpdate. update, cache and flags pass through unchanged, so anything the proxy
     * records in cache remains visible to the caller. The proxy's result is cast back to E.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Every proxy subclasses its model type, so a managed UserEntity yields UserEntity through
        // getSuperclass, while a plain UserEntity yields its own class. Without this step a
        // managed object's proxy class would match none of the exact comparisons below.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            // The column info is looked up from the realm's schema by model class and downcast to
            // the nested ColumnInfo type of this proxy. The lookup key and the cast target must
            // name the same type, or the cast fails at run time.
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.OutgoingGossipingRequestEntityColumnInfo) realm.getSchema().getColumnInfo(OutgoingGossipingRequestEntity.class), (OutgoingGossipingRequestEntity) obj, update, cache, flags));
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.IncomingGossipingRequestEntityColumnInfo) realm.getSchema().getColumnInfo(IncomingGossipingRequestEntity.class), (IncomingGossipingRequestEntity) obj, update, cache, flags));
        } else if (clazz.equals(OlmSessionEntity.class)) {
            // Example: copying a managed OlmSessionEntity resolves to OlmSessionEntity on the line
            // above, so this branch fetches that type's column info and casts obj to
            // OlmSessionEntity before delegating.
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.OlmSessionEntityColumnInfo) realm.getSchema().getColumnInfo(OlmSessionEntity.class), (OlmSessionEntity) obj, update, cache, flags));
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.CrossSigningInfoEntityColumnInfo) realm.getSchema().getColumnInfo(CrossSigningInfoEntity.class), (CrossSigningInfoEntity) obj, update, cache, flags));
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.GossipingEventEntityColumnInfo) realm.getSchema().getColumnInfo(GossipingEventEntity.class), (GossipingEventEntity) obj, update, cache, flags));
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.CryptoRoomEntityColumnInfo) realm.getSchema().getColumnInfo(CryptoRoomEntity.class), (CryptoRoomEntity) obj, update, cache, flags));
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.CryptoMetadataEntityColumnInfo) realm.getSchema().getColumnInfo(CryptoMetadataEntity.class), (CryptoMetadataEntity) obj, update, cache, flags));
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.WithHeldSessionEntityColumnInfo) realm.getSchema().getColumnInfo(WithHeldSessionEntity.class), (WithHeldSessionEntity) obj, update, cache, flags));
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.TrustLevelEntityColumnInfo) realm.getSchema().getColumnInfo(TrustLevelEntity.class), (TrustLevelEntity) obj, update, cache, flags));
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.KeysBackupDataEntityColumnInfo) realm.getSchema().getColumnInfo(KeysBackupDataEntity.class), (KeysBackupDataEntity) obj, update, cache, flags));
        } else if (clazz.equals(KeyInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.KeyInfoEntityColumnInfo) realm.getSchema().getColumnInfo(KeyInfoEntity.class), (KeyInfoEntity) obj, update, cache, flags));
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.OutboundGroupSessionInfoEntityColumnInfo) realm.getSchema().getColumnInfo(OutboundGroupSessionInfoEntity.class), (OutboundGroupSessionInfoEntity) obj, update, cache, flags));
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.DeviceInfoEntityColumnInfo) realm.getSchema().getColumnInfo(DeviceInfoEntity.class), (DeviceInfoEntity) obj, update, cache, flags));
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.OlmInboundGroupSessionEntityColumnInfo) realm.getSchema().getColumnInfo(OlmInboundGroupSessionEntity.class), (OlmInboundGroupSessionEntity) obj, update, cache, flags));
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.SharedSessionEntityColumnInfo) realm.getSchema().getColumnInfo(SharedSessionEntity.class), (SharedSessionEntity) obj, update, cache, flags));
        } else if (clazz.equals(UserEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.UserEntityColumnInfo) realm.getSchema().getColumnInfo(UserEntity.class), (UserEntity) obj, update, cache, flags));
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.copyOrUpdate(realm, (org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.MyDeviceLastSeenInfoEntityColumnInfo) realm.getSchema().getColumnInfo(MyDeviceLastSeenInfoEntity.class), (MyDeviceLastSeenInfoEntity) obj, update, cache, flags));
        } else {
            // No checkClass runs in this method. A class outside the module, or a subclass of a
            // model type that is not its proxy, gets no match and ends here.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object by delegating to the matching proxy's static insert and returns that
     * call's long result unchanged. The cache is passed straight through, so a caller that inserts
     * several objects one by one with the same map shares what the proxies record in it.
     */
    @Override
    public long insert(Realm realm, RealmModel realmObject, Map<RealmModel, Long> cache) {
        // Resolves the model class the same way as copyOrUpdate: proxy instances map to their
        // superclass, and other objects keep their own class. The cast to Class<? extends
        // RealmModel> is unchecked.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((realmObject instanceof RealmObjectProxy) ? realmObject.getClass().getSuperclass() : realmObject.getClass());

        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.insert(realm, (OutgoingGossipingRequestEntity) realmObject, cache);
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.insert(realm, (IncomingGossipingRequestEntity) realmObject, cache);
        } else if (clazz.equals(OlmSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.insert(realm, (OlmSessionEntity) realmObject, cache);
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.insert(realm, (CrossSigningInfoEntity) realmObject, cache);
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.insert(realm, (GossipingEventEntity) realmObject, cache);
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.insert(realm, (CryptoRoomEntity) realmObject, cache);
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.insert(realm, (CryptoMetadataEntity) realmObject, cache);
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.insert(realm, (WithHeldSessionEntity) realmObject, cache);
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.insert(realm, (TrustLevelEntity) realmObject, cache);
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.insert(realm, (KeysBackupDataEntity) realmObject, cache);
        } else if (clazz.equals(KeyInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.insert(realm, (KeyInfoEntity) realmObject, cache);
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.insert(realm, (OutboundGroupSessionInfoEntity) realmObject, cache);
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.insert(realm, (DeviceInfoEntity) realmObject, cache);
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.insert(realm, (OlmInboundGroupSessionEntity) realmObject, cache);
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.insert(realm, (SharedSessionEntity) realmObject, cache);
        } else if (clazz.equals(UserEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.insert(realm, (UserEntity) realmObject, cache);
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.insert(realm, (MyDeviceLastSeenInfoEntity) realmObject, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection through two calls per batch: a single-object insert for the first
     * element and then an iterator-based insert for the rest. Both calls go to the proxy picked
     * from the first element's class. Nothing is returned, unlike the single-object overload.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // One iterator serves both steps. The first element is taken from it here, so the
        // iterator-based insert later receives it already advanced past that element.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        // Assigned only when the collection has at least one element. With an empty collection it
        // stays null and is never read.
        RealmModel object = null;
        // One cache is shared by the single insert and the bulk insert, so what the first call
        // records is visible to the second. The capacity comes from the collection size: for 3
        // objects, HashMap(3) gets a 4-slot table with a threshold of 3.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        // For an empty collection the method returns without inserting anything and without
        // throwing, and no proxy is called.
        if (iterator.hasNext()) {
            //  The runtime class of the first object decides how
            //  the other objects are inserted
           object = iterator.next();
           // Only this first element's class is resolved. Later elements are passed on through the
           // iterator without being examined here.
           Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The first element goes through the proxy's single-object insert, the same call made
            // by insert(Realm, RealmModel, Map), and its long result is discarded.
            if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.insert(realm, (OutgoingGossipingRequestEntity) object, cache);
            } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.insert(realm, (IncomingGossipingRequestEntity) object, cache);
            } else if (clazz.equals(OlmSessionEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.insert(realm, (OlmSessionEntity) object, cache);
            } else if (clazz.equals(CrossSigningInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.insert(realm, (CrossSigningInfoEntity) object, cache);
            } else if (clazz.equals(GossipingEventEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.insert(realm, (GossipingEventEntity) object, cache);
            } else if (clazz.equals(CryptoRoomEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.insert(realm, (CryptoRoomEntity) object, cache);
            } else if (clazz.equals(CryptoMetadataEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.insert(realm, (CryptoMetadataEntity) object, cache);
            } else if (clazz.equals(WithHeldSessionEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.insert(realm, (WithHeldSessionEntity) object, cache);
            } else if (clazz.equals(TrustLevelEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.insert(realm, (TrustLevelEntity) object, cache);
            } else if (clazz.equals(KeysBackupDataEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.insert(realm, (KeysBackupDataEntity) object, cache);
            } else if (clazz.equals(KeyInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.insert(realm, (KeyInfoEntity) object, cache);
            } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.insert(realm, (OutboundGroupSessionInfoEntity) object, cache);
            } else if (clazz.equals(DeviceInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.insert(realm, (DeviceInfoEntity) object, cache);
            } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.insert(realm, (OlmInboundGroupSessionEntity) object, cache);
            } else if (clazz.equals(SharedSessionEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.insert(realm, (SharedSessionEntity) object, cache);
            } else if (clazz.equals(UserEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.insert(realm, (UserEntity) object, cache);
            } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.insert(realm, (MyDeviceLastSeenInfoEntity) object, cache);
            } else {
                // If the first element's class is unknown, this throws before any proxy insert has
                // run, so nothing from the collection is inserted.
                throw getMissingProxyClassException(clazz);
            }
            // Example: for three UserEntity objects, the first is inserted above and the iterator,
            // now holding two, goes to the UserEntity proxy below. For a one-element collection
            // this test fails and the method ends after the single insert.
            if (iterator.hasNext()) {
                // This repeats the same comparisons on the unchanged clazz, so the branch taken is
                // always the one used for the first element.
                if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(OlmSessionEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CrossSigningInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(GossipingEventEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CryptoRoomEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CryptoMetadataEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(WithHeldSessionEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(TrustLevelEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(KeysBackupDataEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(KeyInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(DeviceInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(SharedSessionEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(UserEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Works like the single-object insert, but delegates to each proxy's static insertOrUpdate and
     * returns that call's long result. The cache is passed through unchanged.
     */
    @Override
    public long insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // Same model-class resolution as copyOrUpdate and insert: the superclass for proxy
        // instances, otherwise the object's own class.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.insertOrUpdate(realm, (OutgoingGossipingRequestEntity) obj, cache);
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.insertOrUpdate(realm, (IncomingGossipingRequestEntity) obj, cache);
        } else if (clazz.equals(OlmSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.insertOrUpdate(realm, (OlmSessionEntity) obj, cache);
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.insertOrUpdate(realm, (CrossSigningInfoEntity) obj, cache);
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.insertOrUpdate(realm, (GossipingEventEntity) obj, cache);
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.insertOrUpdate(realm, (CryptoRoomEntity) obj, cache);
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.insertOrUpdate(realm, (CryptoMetadataEntity) obj, cache);
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.insertOrUpdate(realm, (WithHeldSessionEntity) obj, cache);
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.insertOrUpdate(realm, (TrustLevelEntity) obj, cache);
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.insertOrUpdate(realm, (KeysBackupDataEntity) obj, cache);
        } else if (clazz.equals(KeyInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.insertOrUpdate(realm, (KeyInfoEntity) obj, cache);
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.insertOrUpdate(realm, (OutboundGroupSessionInfoEntity) obj, cache);
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.insertOrUpdate(realm, (DeviceInfoEntity) obj, cache);
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.insertOrUpdate(realm, (OlmInboundGroupSessionEntity) obj, cache);
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.insertOrUpdate(realm, (SharedSessionEntity) obj, cache);
        } else if (clazz.equals(UserEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.insertOrUpdate(realm, (UserEntity) obj, cache);
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.insertOrUpdate(realm, (MyDeviceLastSeenInfoEntity) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Mirrors insert(Realm, Collection) but calls insertOrUpdate on the proxies. The first element
     * goes through the single-object call, and the rest of the iterator goes to the same proxy's
     * iterator overload.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        // Shared between the first element's call and the bulk call below, so the bulk call starts
        // from the second element.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // The cache is local to this call and sized from the collection. For 10 objects,
        // HashMap(10) gets a 16-slot table with a threshold of 12.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        // An empty collection leaves this method with no proxy call and no exception.
        if (iterator.hasNext()) {
            //  The runtime class of the first object decides how
            //  the other objects are inserted or updated
           object = iterator.next();
           // Only the first element decides which proxy's insertOrUpdate handles the whole batch.
           Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.insertOrUpdate(realm, (OutgoingGossipingRequestEntity) object, cache);
            } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.insertOrUpdate(realm, (IncomingGossipingRequestEntity) object, cache);
            } else if (clazz.equals(OlmSessionEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.insertOrUpdate(realm, (OlmSessionEntity) object, cache);
            } else if (clazz.equals(CrossSigningInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.insertOrUpdate(realm, (CrossSigningInfoEntity) object, cache);
            } else if (clazz.equals(GossipingEventEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.insertOrUpdate(realm, (GossipingEventEntity) object, cache);
            } else if (clazz.equals(CryptoRoomEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.insertOrUpdate(realm, (CryptoRoomEntity) object, cache);
            } else if (clazz.equals(CryptoMetadataEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.insertOrUpdate(realm, (CryptoMetadataEntity) object, cache);
            } else if (clazz.equals(WithHeldSessionEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.insertOrUpdate(realm, (WithHeldSessionEntity) object, cache);
            } else if (clazz.equals(TrustLevelEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.insertOrUpdate(realm, (TrustLevelEntity) object, cache);
            } else if (clazz.equals(KeysBackupDataEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.insertOrUpdate(realm, (KeysBackupDataEntity) object, cache);
            } else if (clazz.equals(KeyInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.insertOrUpdate(realm, (KeyInfoEntity) object, cache);
            } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.insertOrUpdate(realm, (OutboundGroupSessionInfoEntity) object, cache);
            } else if (clazz.equals(DeviceInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.insertOrUpdate(realm, (DeviceInfoEntity) object, cache);
            } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.insertOrUpdate(realm, (OlmInboundGroupSessionEntity) object, cache);
            } else if (clazz.equals(SharedSessionEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.insertOrUpdate(realm, (SharedSessionEntity) object, cache);
            } else if (clazz.equals(UserEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.insertOrUpdate(realm, (UserEntity) object, cache);
            } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
                org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.insertOrUpdate(realm, (MyDeviceLastSeenInfoEntity) object, cache);
            } else {
                // A first element of an unknown class throws here before any insertOrUpdate has
                // run.
                throw getMissingProxyClassException(clazz);
            }
            // When the first element was the only one, this test fails and the single
            // insertOrUpdate above is all that happens.
            if (iterator.hasNext()) {
                // The iterator passed on has already yielded the first element. Handing it to the
                // iterator overload with the same cache continues the batch from the second
                // element.
                if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(OlmSessionEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CrossSigningInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(GossipingEventEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CryptoRoomEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CryptoMetadataEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(WithHeldSessionEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(TrustLevelEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(KeysBackupDataEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(KeyInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(DeviceInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(SharedSessionEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(UserEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
                    org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates or updates an object of type clazz from an org.json JSONObject by delegating to the
     * matching proxy's static createOrUpdateUsingJsonObject with json and update unchanged. A
     * JSONException raised by the proxy propagates to the caller, and the result is cast to E
     * before it is returned.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Validation runs before any comparison, as in createColumnInfo.
        checkClass(clazz);

        // Exact class equality, so callers must pass the model class. A proxy class fails every
        // branch here.
        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(OlmSessionEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(KeyInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(UserEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            // A validated class with no proxy ends here, and the proxy's JSON code is never
            // invoked.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds an object of type clazz from an android.util.JsonReader by delegating to the matching
     * proxy's static createUsingJsonStream. Unlike the JSONObject variant it takes no update flag.
     * IOException from reading propagates to the caller.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // Validation runs first, so a rejected class fails before the reader is passed to any
        // proxy.
        checkClass(clazz);

        // The reader is handed over as is. How far it is advanced on success or failure depends on
        // the proxy's createUsingJsonStream.
        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(OlmSessionEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(KeyInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(UserEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            // Thrown before the reader is touched, because no proxy method is called on this path.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Produces a detached copy by delegating to the matching proxy's static createDetachedCopy.
     * The depth always starts at 0 and maxDepth is forwarded as given, so a call with maxDepth 2
     * reaches the proxy as (object, 0, 2, cache). The cache is shared with the proxy call.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Takes the superclass without checking for RealmObjectProxy, so the argument is expected
        // to be a proxy instance. A plain model object resolves to its parent type, which matches
        // no branch unless that parent is itself one of the listed classes.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) realmObject.getClass().getSuperclass();

        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            // The object is cast to the resolved model type before delegating. The proxy's result
            // is cast back to E.
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OutgoingGossipingRequestEntityRealmProxy.createDetachedCopy((OutgoingGossipingRequestEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy.createDetachedCopy((IncomingGossipingRequestEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(OlmSessionEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OlmSessionEntityRealmProxy.createDetachedCopy((OlmSessionEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CrossSigningInfoEntityRealmProxy.createDetachedCopy((CrossSigningInfoEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_GossipingEventEntityRealmProxy.createDetachedCopy((GossipingEventEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoRoomEntityRealmProxy.createDetachedCopy((CryptoRoomEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_CryptoMetadataEntityRealmProxy.createDetachedCopy((CryptoMetadataEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_WithHeldSessionEntityRealmProxy.createDetachedCopy((WithHeldSessionEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_TrustLevelEntityRealmProxy.createDetachedCopy((TrustLevelEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_KeysBackupDataEntityRealmProxy.createDetachedCopy((KeysBackupDataEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(KeyInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_KeyInfoEntityRealmProxy.createDetachedCopy((KeyInfoEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OutboundGroupSessionInfoEntityRealmProxy.createDetachedCopy((OutboundGroupSessionInfoEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_DeviceInfoEntityRealmProxy.createDetachedCopy((DeviceInfoEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_OlmInboundGroupSessionEntityRealmProxy.createDetachedCopy((OlmInboundGroupSessionEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_SharedSessionEntityRealmProxy.createDetachedCopy((SharedSessionEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(UserEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_UserEntityRealmProxy.createDetachedCopy((UserEntity) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return (E) clazz.cast(org_gallarel_android_sdk_internal_crypto_store_db_model_MyDeviceLastSeenInfoEntityRealmProxy.createDetachedCopy((MyDeviceLastSeenInfoEntity) realmObject, 0, maxDepth, cache));
        } else {
            // Reached for a class outside the module and for a plain model object whose parent
            // type is not listed.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reports whether a type is embedded. Each of the 17 model types returns false. An unknown
     * class throws instead of returning false, and, as there is no checkClass call, a proxy class
     * is treated as unknown.
     */
    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        // Matching is by exact class equality, unlike the isAssignableFrom tests in
        // hasPrimaryKeyImpl.
        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            return false;
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            return false;
        } else if (clazz.equals(OlmSessionEntity.class)) {
            return false;
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            return false;
        } else if (clazz.equals(GossipingEventEntity.class)) {
            return false;
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            return false;
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            return false;
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            return false;
        } else if (clazz.equals(TrustLevelEntity.class)) {
            return false;
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            return false;
        } else if (clazz.equals(KeyInfoEntity.class)) {
            return false;
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            return false;
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            return false;
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            return false;
        } else if (clazz.equals(SharedSessionEntity.class)) {
            return false;
        } else if (clazz.equals(UserEntity.class)) {
            return false;
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            return false;
        } else {
            // This method throws for an unknown class, while hasPrimaryKeyImpl returns false for
            // one.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Every branch throws, so this method cannot complete normally. This matches isEmbedded, which
     * reports each listed type as not embedded.
     */
    @Override
    @SuppressWarnings("cast")
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedObject, E managedObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // The type is taken from the superclass of managedObject, so managedObject must be a proxy
        // instance for its model type to match a branch.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) managedObject.getClass().getSuperclass();

        if (clazz.equals(OutgoingGossipingRequestEntity.class)) {
            // Each listed type throws the not-embedded exception, built from that type's fully
            // qualified class name written out as a literal. A class that is not listed ends in
            // the missing-proxy exception instead.
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.OutgoingGossipingRequestEntity");
        } else if (clazz.equals(IncomingGossipingRequestEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.IncomingGossipingRequestEntity");
        } else if (clazz.equals(OlmSessionEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.OlmSessionEntity");
        } else if (clazz.equals(CrossSigningInfoEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.CrossSigningInfoEntity");
        } else if (clazz.equals(GossipingEventEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.GossipingEventEntity");
        } else if (clazz.equals(CryptoRoomEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.CryptoRoomEntity");
        } else if (clazz.equals(CryptoMetadataEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.CryptoMetadataEntity");
        } else if (clazz.equals(WithHeldSessionEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.WithHeldSessionEntity");
        } else if (clazz.equals(TrustLevelEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.TrustLevelEntity");
        } else if (clazz.equals(KeysBackupDataEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.KeysBackupDataEntity");
        } else if (clazz.equals(KeyInfoEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.KeyInfoEntity");
        } else if (clazz.equals(OutboundGroupSessionInfoEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.OutboundGroupSessionInfoEntity");
        } else if (clazz.equals(DeviceInfoEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.DeviceInfoEntity");
        } else if (clazz.equals(OlmInboundGroupSessionEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.OlmInboundGroupSessionEntity");
        } else if (clazz.equals(SharedSessionEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.SharedSessionEntity");
        } else if (clazz.equals(UserEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.UserEntity");
        } else if (clazz.equals(MyDeviceLastSeenInfoEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.crypto.store.db.model.MyDeviceLastSeenInfoEntity");
        } else {
            // Reached when the superclass of managedObject is none of the 17 model types.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the constant true. No other method here reads this value.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
