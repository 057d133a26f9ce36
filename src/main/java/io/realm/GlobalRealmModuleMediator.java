/*
 * Maps each of two model classes, KnownServerUrlEntity and RawCacheEntity, to the static helpers
 * of its RealmProxy class, so that Realm can build schemas, create objects, copy, insert and parse
 * JSON without knowing the concrete types. Every routing method works the same way: it finds the
 * model class, compares it with each known class in turn, forwards to that class's proxy, and
 * throws getMissingProxyClassException for any other class. Object-based methods take the model
 * class from the superclass when the argument is a RealmObjectProxy, so managed and unmanaged
 * instances of one model reach the same branch. The fixed class set in MODEL_CLASSES is the only
 * state, and every method reads it without changing it.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link io.realm.internal.RealmProxyMediator} that holds the model classes of this module and routes each call
 * to the generated proxy of the matching model class.
 */
@io.realm.annotations.RealmModule
class GlobalRealmModuleMediator extends io.realm.internal.RealmProxyMediator {

    /**
     * Built once in the static block and shared by every instance; getModelClasses hands out this
     * same object, so callers see one fixed two-element set.
     */
    private static final java.util.Set<Class<? extends io.realm.RealmModel>> MODEL_CLASSES;
    static {
        // The initial capacity of 2 matches the two classes added below. Adding a model class
        // means adding it here and adding a branch to every routing method.
        java.util.Set<Class<? extends io.realm.RealmModel>> modelClasses = new java.util.HashSet<>(2);
        modelClasses.add(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class);
        modelClasses.add(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class);
        // The unmodifiable wrapper makes any add or remove through the returned set throw
        // UnsupportedOperationException, so callers cannot change the module's class list.
        MODEL_CLASSES = java.util.Collections.unmodifiableSet(modelClasses);
    }

    GlobalRealmModuleMediator() {
    }

    @Override
    public java.util.Map<Class<? extends io.realm.RealmModel>, io.realm.internal.OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map is built on each call, so a caller may change the result without affecting
        // later calls. Each value comes from the matching proxy's getExpectedObjectSchemaInfo.
        final java.util.Map<Class<? extends io.realm.RealmModel>, io.realm.internal.OsObjectSchemaInfo> map =
            new java.util.HashMap<Class<? extends io.realm.RealmModel>, io.realm.internal.OsObjectSchemaInfo>(2);
        map.put(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class, io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.getExpectedObjectSchemaInfo());
        map.put(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class, io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.getExpectedObjectSchemaInfo());
        return map;
    }

    @Override
    public io.realm.internal.ColumnInfo createColumnInfo(Class<? extends io.realm.RealmModel> clazz,
            io.realm.internal.OsSchemaInfo schemaInfo) {
        // Starts as null, but each path either assigns it from a proxy or throws, so the method
        // never returns null.
        io.realm.internal.ColumnInfo columnInfo = null;
        // Runs before the class comparisons, so a class that checkClass rejects never reaches the
        // branches below.
        checkClass(clazz);

        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            columnInfo = io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            columnInfo = io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
        return columnInfo;
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends io.realm.RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            // These names must match the strings getClazzImpl accepts, so that the class-to-name
            // and name-to-class mappings reverse each other, for example
            // KnownServerUrlEntity.class to "KnownServerUrlEntity" and back.
            return "KnownServerUrlEntity";
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            return "RawCacheEntity";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public Class<? extends io.realm.RealmModel> getClazzImpl(String className) {
        checkClassName(className);

        // The comparison uses exact, case-sensitive equals, so "rawcacheentity" falls through to
        // the exception rather than matching RawCacheEntity.
        if (className.equals("KnownServerUrlEntity")) {
            return org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class;
        } else if (className.equals("RawCacheEntity")) {
            return org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class;
        } else {
            throw getMissingProxyClassException(className);
        }
    }

    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        // isAssignableFrom also accepts subclasses, so a proxy class gives true here as well.
        // Unlike the other routing methods, an unknown class gives false instead of an exception.
        return (org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class.isAssignableFrom(clazz)
            || org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class.isAssignableFrom(clazz));
    }

    @Override
    public <E extends io.realm.RealmModel> E newInstance(Class<E> clazz,
            Object baseRealm,
            io.realm.internal.Row row,
            io.realm.internal.ColumnInfo columnInfo,
            boolean acceptDefaultValue,
            List<String> excludeFields) {
        // The context object is filled before the proxy is constructed and emptied in the finally
        // block, so the realm, row and column info never outlive this call.
        final io.realm.BaseRealm.RealmObjectContext objectContext = io.realm.BaseRealm.objectContext.get();
        try {
            // The unchecked cast requires baseRealm to be a BaseRealm. A non-BaseRealm argument
            // throws ClassCastException before checkClass runs, and the finally block still clears
            // the context.
            objectContext.set((io.realm.BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);

            checkClass(clazz);

            if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
                return clazz.cast(new io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy());
            } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
                return clazz.cast(new io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // This runs on both the return paths and the throw paths, including
            // getMissingProxyClassException, so a failed call leaves the context empty.
            objectContext.clear();
        }
    }

    @Override
    public java.util.Set<Class<? extends RealmModel>> getModelClasses() {
        // Returns the shared unmodifiable set rather than a copy.
        return MODEL_CLASSES;
    }

    @SuppressWarnings({"cast", "unchecked"})
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update,
            Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // A managed object is a RealmObjectProxy subclass of its model, so getSuperclass recovers
        // the model class. For example, a KnownServerUrlEntity proxy gives
        // KnownServerUrlEntity.class, while a plain new KnownServerUrlEntity() keeps its own
        // class.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            // The column info comes from the realm's schema and is cast to the proxy-specific
            // ColumnInfo type, so it must be the object created by createColumnInfo for this
            // class. The update flag, cache and import flags pass through unchanged.
            return (E) clazz.cast(io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.copyOrUpdate(realm, (io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.KnownServerUrlEntityColumnInfo) realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class), (org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity) obj, update, cache, flags));
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            return (E) clazz.cast(io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.copyOrUpdate(realm, (io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.RawCacheEntityColumnInfo) realm.getSchema().getColumnInfo(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class), (org.gallarel.android.sdk.internal.database.model.RawCacheEntity) obj, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public long insert(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // Uses the same proxy-or-plain class rule as copyOrUpdate. The long returned below is
        // whatever the matching proxy's insert returns for this object.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            return io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.insert(realm, (org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity) object, cache);
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            return io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.insert(realm, (org.gallarel.android.sdk.internal.database.model.RawCacheEntity) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // One iterator serves the whole collection, so the element read first is not handed to the
        // proxy a second time.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // Sized to the collection, and one map is shared by the first insert and the bulk insert
        // that follows, so entries stored while inserting the first element are visible to the
        // rest.
        Map<RealmModel,Long> cache = new HashMap<>(objects.size());
        // For an empty collection nothing is inserted and nothing is thrown.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
                io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.insert(realm, (org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity) object, cache);
            } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
                io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.insert(realm, (org.gallarel.android.sdk.internal.database.model.RawCacheEntity) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // With a one-element collection the method stops here after the single insert.
            // Otherwise the iterator, already past the first element, goes to the proxy's
            // iterator-based insert.
            if (iterator.hasNext()) {
                // route the remaining elements by the clazz of the first object
                if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
                    io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
                    io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public long insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel,Long> cache) {
        // Uses the same class rule as insert, but the proxy's insertOrUpdate is called, so an
        // object that matches an existing primary key can update that row instead of adding a new
        // one.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            return io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.insertOrUpdate(realm, (org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity) obj, cache);
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            return io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.insertOrUpdate(realm, (org.gallarel.android.sdk.internal.database.model.RawCacheEntity) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // As in insert(Realm, Collection), one map is sized to the collection and shared across
        // both proxy calls below.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        // An empty collection returns without any proxy call.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
                io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.insertOrUpdate(realm, (org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity) object, cache);
            } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
                io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.insertOrUpdate(realm, (org.gallarel.android.sdk.internal.database.model.RawCacheEntity) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Only the first element's class is checked. The rest of the iterator goes as a whole
            // to the same proxy's insertOrUpdate.
            if (iterator.hasNext()) {
                // route the remaining elements by the clazz of the first object
                if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
                    io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
                    io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // The class comes from the caller's argument, not from an object, so no superclass step is
        // needed here.
        checkClass(clazz);

        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            // The update flag goes unchanged to the proxy. Any JSONException from the proxy
            // propagates through the throws clause.
            return clazz.cast(io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            return clazz.cast(io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // checkClass runs before any reading from the stream, so a rejected class consumes nothing
        // from the reader.
        checkClass(clazz);

        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            // IOException from the stream propagates through the throws clause.
            return clazz.cast(io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            return clazz.cast(io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Takes the superclass with no RealmObjectProxy test, so the argument is expected to be a
        // managed proxy. An unmanaged KnownServerUrlEntity would resolve to its own superclass and
        // reach the exception branch.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) realmObject.getClass().getSuperclass();

        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            // The 0 passed to the proxy is the starting depth of the copy, with maxDepth as the
            // limit. The cache is passed through so the proxy can reuse copies it has already
            // made.
            @SuppressWarnings("unchecked")
            E object = (E) clazz.cast(io.realm.org_gallarel_android_sdk_internal_database_model_KnownServerUrlEntityRealmProxy.createDetachedCopy((org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity) realmObject, 0, maxDepth, cache));
            return object;
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            @SuppressWarnings("unchecked")
            E object = (E) clazz.cast(io.realm.org_gallarel_android_sdk_internal_database_model_RawCacheEntityRealmProxy.createDetachedCopy((org.gallarel.android.sdk.internal.database.model.RawCacheEntity) realmObject, 0, maxDepth, cache));
            return object;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        // Neither model class is embedded, so both known branches return false. Other classes
        // throw rather than return false.
        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            return false;
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            return false;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedSrcObject, E managedDestObject,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // As in createDetachedCopy, the model class comes from the managed destination's
        // superclass.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) managedDestObject.getClass().getSuperclass();

        // Because isEmbedded is false for both classes, every known class ends in
        // getNotEmbeddedClassException, and other classes end in the missing-proxy exception. This
        // method therefore never returns normally.
        if (clazz.equals(org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.database.model.KnownServerUrlEntity");
        } else if (clazz.equals(org.gallarel.android.sdk.internal.database.model.RawCacheEntity.class)) {
            throw getNotEmbeddedClassException("org.gallarel.android.sdk.internal.database.model.RawCacheEntity");
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        // A constant true, not computed from any state of this class.
        return true;
    }

}
