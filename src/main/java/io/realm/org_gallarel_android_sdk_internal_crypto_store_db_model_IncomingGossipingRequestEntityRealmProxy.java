/*
 * Maps the persisted IncomingGossipingRequestEntity model onto a Realm table, so that reading or
 * writing a managed object's fields becomes a read or write on one database row. A nested
 * ColumnInfo class turns the schema's seven property names into column keys, and every getter and
 * setter goes through those keys plus the ProxyState holding the owning Realm and row. Static
 * helpers bring outside data in by four routes: a JSONObject, a streaming JsonReader, copying an
 * unmanaged object through OsObjectBuilder, and writing straight to the native table with insert
 * and insertOrUpdate. createDetachedCopy goes the other way and builds an unmanaged snapshot.
 * newProxyInstance has to fill the thread-local object context before it runs the constructor,
 * because the proxy reads its Realm, row and column keys from that context.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.gallarel.android.sdk.internal.crypto.store.db.model.IncomingGossipingRequestEntity;

/**
 * Managed subclass of IncomingGossipingRequestEntity: each overridden realmGet$/realmSet$ accessor
 * goes to the row in proxyState instead of a Java field. Instances come from newProxyInstance,
 * which binds them to an existing row; the static methods work for any instance, managed or not,
 * of the model type.
 */
public class org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy extends IncomingGossipingRequestEntity
    implements RealmObjectProxy, org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface {

    /**
     * Holds the column keys for the seven persisted properties, looked up by name in the live
     * schema so that accessors never have to resolve a column by its string name. One instance is
     * shared by every proxy of this type in a Realm, through context.getColumnInfo().
     */
    static final class IncomingGossipingRequestEntityColumnInfo extends ColumnInfo {
        /**
         * Each key is whatever addColumnDetails returned for the named property; the values have
         * meaning only within the schema they came from.
         */
        long requestIdColKey;
        long typeStrColKey;
        long otherUserIdColKey;
        long requestedInfoStrColKey;
        long otherDeviceIdColKey;
        long localCreationTimestampColKey;
        long requestStateStrColKey;

        /**
         * Builds the key table from a schema that must already contain an
         * "IncomingGossipingRequestEntity" object schema; each addColumnDetails call takes the
         * Java field name and the internal column name, which match here.
         */
        IncomingGossipingRequestEntityColumnInfo(OsSchemaInfo schemaInfo) {
            // Seven matches the number of addColumnDetails calls below and the persisted property
            // count given to the schema builder.
            super(7);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("IncomingGossipingRequestEntity");
            this.requestIdColKey = addColumnDetails("requestId", "requestId", objectSchemaInfo);
            this.typeStrColKey = addColumnDetails("typeStr", "typeStr", objectSchemaInfo);
            this.otherUserIdColKey = addColumnDetails("otherUserId", "otherUserId", objectSchemaInfo);
            this.requestedInfoStrColKey = addColumnDetails("requestedInfoStr", "requestedInfoStr", objectSchemaInfo);
            this.otherDeviceIdColKey = addColumnDetails("otherDeviceId", "otherDeviceId", objectSchemaInfo);
            this.localCreationTimestampColKey = addColumnDetails("localCreationTimestamp", "localCreationTimestamp", objectSchemaInfo);
            this.requestStateStrColKey = addColumnDetails("requestStateStr", "requestStateStr", objectSchemaInfo);
        }

        /**
         * Copy constructor that ColumnInfo uses to take a mutable or immutable snapshot; the base
         * class copies its own state, and copy(src, this) then fills in the seven key fields the
         * base class cannot see.
         */
        IncomingGossipingRequestEntityColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Factory the ColumnInfo base class calls to clone this key table with the requested
         * mutability.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new IncomingGossipingRequestEntityColumnInfo(this, mutable);
        }

        /**
         * Copies each key field one by one; the casts assume both arguments belong to this
         * ColumnInfo subclass, so a ColumnInfo of another model type would fail with
         * ClassCastException.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final IncomingGossipingRequestEntityColumnInfo src = (IncomingGossipingRequestEntityColumnInfo) rawSrc;
            final IncomingGossipingRequestEntityColumnInfo dst = (IncomingGossipingRequestEntityColumnInfo) rawDst;
            dst.requestIdColKey = src.requestIdColKey;
            dst.typeStrColKey = src.typeStrColKey;
            dst.otherUserIdColKey = src.otherUserIdColKey;
            dst.requestedInfoStrColKey = src.requestedInfoStrColKey;
            dst.otherDeviceIdColKey = src.otherDeviceIdColKey;
            dst.localCreationTimestampColKey = src.localCreationTimestampColKey;
            dst.requestStateStrColKey = src.requestStateStrColKey;
        }
    }

    private static final String NO_ALIAS = "";
    /**
     * Built once when the class loads, then returned by getExpectedObjectSchemaInfo each time it
     * is called.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Assigned only in realm$injectObjectContext, from the thread-local context; accessors read
     * keys from it, so it has to be set before any getter or setter runs.
     */
    private IncomingGossipingRequestEntityColumnInfo columnInfo;
    /**
     * Links this proxy to its Realm and row and records whether it is still being constructed;
     * every accessor reads through it.
     */
    private ProxyState<IncomingGossipingRequestEntity> proxyState;

    /**
     * Only newProxyInstance calls this, after setting the thread-local object context. proxyState
     * has to be non-null by the time this body runs, meaning realm$injectObjectContext has already
     * filled it from that context; marking construction finished then makes the setters write
     * straight to the row instead of following the default-value path.
     */
    org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Takes Realm, row, column keys, default-value policy and excluded fields from the current
     * thread's RealmObjectContext and wraps them in a new ProxyState.
     */
    @Override
    public void realm$injectObjectContext() {
        // The early return keeps a second call from replacing a ProxyState that is already bound
        // to a row.
        if (this.proxyState != null) {
            return;
        }
        // The context comes from a ThreadLocal, so it has to be set on this same thread, as
        // newProxyInstance does just before it constructs the proxy.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (IncomingGossipingRequestEntityColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // When this flag is false, setter calls made while the object is still being constructed
        // are dropped, so default values from field initializers do not overwrite what is already
        // stored in the row.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Reads the string straight from the bound row on each call, so the value reflects the row as
     * this Realm instance currently sees it, not a cached field.
     */
    @SuppressWarnings("cast")
    public String realmGet$requestId() {
        // Ensures that the owning Realm is still open and being used on the thread it belongs to
        // before the row is touched; otherwise the Realm call throws.
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.requestIdColKey);
    }

    /**
     * Has two modes. While the proxy is under construction, writes go through the table with the
     * default flag and only if default values are accepted. After that, writes go through the row
     * and need a valid Realm. A null value writes a database null instead of an empty string.
     */
    public void realmSet$requestId(String value) {
        // Being under construction means this call comes from a field initializer while the object
        // is being built, not from user code.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                // The trailing true marks the write as a default value rather than an explicit
                // assignment.
                row.getTable().setNull(columnInfo.requestIdColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.requestIdColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        // The construction path skips this check, because the Realm was checked when the context
        // was set up; after construction every write checks again.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.requestIdColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.requestIdColKey, value);
        }
    }

    /**
     * Same read pattern as realmGet$requestId, on the typeStr column.
     */
    @SuppressWarnings("cast")
    public String realmGet$typeStr() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.typeStrColKey);
    }

    /**
     * Same two-mode rules as realmSet$requestId: during construction the write happens only if
     * default values are accepted and is flagged as a default, and afterwards null clears the
     * column.
     */
    public void realmSet$typeStr(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.typeStrColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.typeStrColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.typeStrColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.typeStrColKey, value);
        }
    }

    /**
     * Reads otherUserId from the row; the column is nullable, so null means the stored value is
     * null.
     */
    @SuppressWarnings("cast")
    public String realmGet$otherUserId() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.otherUserIdColKey);
    }

    /**
     * Follows the same construction and validity rules as realmSet$requestId, for the otherUserId
     * column.
     */
    public void realmSet$otherUserId(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.otherUserIdColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.otherUserIdColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.otherUserIdColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.otherUserIdColKey, value);
        }
    }

    /**
     * Returns the requestedInfoStr column exactly as stored; nothing is parsed here.
     */
    @SuppressWarnings("cast")
    public String realmGet$requestedInfoStr() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.requestedInfoStrColKey);
    }

    /**
     * Same two-mode write as the other string setters; a null argument calls setNull, never
     * setString.
     */
    public void realmSet$requestedInfoStr(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.requestedInfoStrColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.requestedInfoStrColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.requestedInfoStrColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.requestedInfoStrColKey, value);
        }
    }

    /**
     * Reads the otherDeviceId column of the bound row after the Realm validity check.
     */
    @SuppressWarnings("cast")
    public String realmGet$otherDeviceId() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.otherDeviceIdColKey);
    }

    /**
     * Same pattern as realmSet$requestId, aimed at otherDeviceId.
     */
    public void realmSet$otherDeviceId(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.otherDeviceIdColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.otherDeviceIdColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.otherDeviceIdColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.otherDeviceIdColKey, value);
        }
    }

    /**
     * The column is an optional integer, so isNull is checked first and a stored null comes back
     * as a null Long instead of being read as a primitive long.
     */
    @SuppressWarnings("cast")
    public Long realmGet$localCreationTimestamp() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNull(columnInfo.localCreationTimestampColKey)) {
            return null;
        }
        // The primitive returned by getLong is boxed into a Long; for example a stored 1000 comes
        // back as Long 1000.
        return (java.lang.Long) proxyState.getRow$realm().getLong(columnInfo.localCreationTimestampColKey);
    }

    /**
     * Takes a boxed Long so that null can clear the column; a non-null value is unboxed and stored
     * with setLong.
     */
    public void realmSet$localCreationTimestamp(Long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.localCreationTimestampColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setLong(columnInfo.localCreationTimestampColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.localCreationTimestampColKey);
        } else {
            proxyState.getRow$realm().setLong(columnInfo.localCreationTimestampColKey, value);
        }
    }

    /**
     * Reads requestStateStr from the row after the validity check.
     */
    @SuppressWarnings("cast")
    public String realmGet$requestStateStr() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.requestStateStrColKey);
    }

    /**
     * Same two-mode write rules as the other setters, for requestStateStr.
     */
    public void realmSet$requestStateStr(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.requestStateStrColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.requestStateStrColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.requestStateStrColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.requestStateStrColKey, value);
        }
    }

    /**
     * Describes the expected table: seven persisted properties and no computed ones. The booleans
     * on each property are the primary-key, indexed and required flags, so no property is the
     * primary key, only requestId and typeStr are indexed, and every property may be null.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The arguments are an empty public name, the internal class name, false for "not
        // embedded", 7 persisted properties and 0 computed properties.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("", "IncomingGossipingRequestEntity", false, 7, 0);
        // The index on requestId (flags false, true, false) supports lookups by this column
        // without making it unique.
        builder.addPersistedProperty("", "requestId", RealmFieldType.STRING, false, true, false);
        builder.addPersistedProperty("", "typeStr", RealmFieldType.STRING, false, true, false);
        // The remaining properties carry no flags: not primary key, not indexed, not required.
        builder.addPersistedProperty("", "otherUserId", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("", "requestedInfoStr", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("", "otherDeviceId", RealmFieldType.STRING, false, false, false);
        // Stored as RealmFieldType.INTEGER, which matches the Long accessors and setLong/getLong
        // used elsewhere.
        builder.addPersistedProperty("", "localCreationTimestamp", RealmFieldType.INTEGER, false, false, false);
        builder.addPersistedProperty("", "requestStateStr", RealmFieldType.STRING, false, false, false);
        return builder.build();
    }

    /**
     * Returns the instance built when the class was loaded; it is never rebuilt.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Creates a fresh key table from the given schema; the schema must hold this class, or the
     * lookup in the ColumnInfo constructor has nothing to find.
     */
    public static IncomingGossipingRequestEntityColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new IncomingGossipingRequestEntityColumnInfo(schemaInfo);
    }

    /**
     * Returns the same name the schema builder, ColumnInfo and ClassNameHelper use for the table.
     */
    public static String getSimpleClassName() {
        return "IncomingGossipingRequestEntity";
    }

    /**
     * Exposes the internal class name as a compile-time constant.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "IncomingGossipingRequestEntity";
    }

    /**
     * Creates a managed object first, with default values accepted, and then sets only the keys
     * present in the JSON. Absent keys keep the field initializer defaults, and a key with an
     * explicit JSON null writes null. Unknown keys are ignored.
     */
    @SuppressWarnings("cast")
    public static IncomingGossipingRequestEntity createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        final List<String> excludeFields = Collections.emptyList();
        // The true argument lets field initializer defaults reach the new row; the empty list
        // excludes no field from that.
        IncomingGossipingRequestEntity obj = realm.createObjectInternal(IncomingGossipingRequestEntity.class, true, excludeFields);
        final org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface objProxy = (org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface) obj;
        // has() is tested before isNull() so that a missing key and a key whose value is null are
        // kept apart: for example, {"typeStr":null} clears typeStr, while {} leaves its default.
        if (json.has("requestId")) {
            if (json.isNull("requestId")) {
                objProxy.realmSet$requestId((String) null);
            } else {
                objProxy.realmSet$requestId((String) json.getString("requestId"));
            }
        }
        if (json.has("typeStr")) {
            if (json.isNull("typeStr")) {
                objProxy.realmSet$typeStr((String) null);
            } else {
                objProxy.realmSet$typeStr((String) json.getString("typeStr"));
            }
        }
        if (json.has("otherUserId")) {
            if (json.isNull("otherUserId")) {
                objProxy.realmSet$otherUserId((String) null);
            } else {
                objProxy.realmSet$otherUserId((String) json.getString("otherUserId"));
            }
        }
        if (json.has("requestedInfoStr")) {
            if (json.isNull("requestedInfoStr")) {
                objProxy.realmSet$requestedInfoStr((String) null);
            } else {
                objProxy.realmSet$requestedInfoStr((String) json.getString("requestedInfoStr"));
            }
        }
        if (json.has("otherDeviceId")) {
            if (json.isNull("otherDeviceId")) {
                objProxy.realmSet$otherDeviceId((String) null);
            } else {
                objProxy.realmSet$otherDeviceId((String) json.getString("otherDeviceId"));
            }
        }
        if (json.has("localCreationTimestamp")) {
            if (json.isNull("localCreationTimestamp")) {
                objProxy.realmSet$localCreationTimestamp((Long) null);
            } else {
                // JSONObject.getLong accepts a JSON number or a numeric string and converts it to
                // long, so a fractional value such as 1.9 ends up as 1; a value it cannot convert
                // throws JSONException.
                objProxy.realmSet$localCreationTimestamp((long) json.getLong("localCreationTimestamp"));
            }
        }
        if (json.has("requestStateStr")) {
            if (json.isNull("requestStateStr")) {
                objProxy.realmSet$requestStateStr((String) null);
            } else {
                objProxy.realmSet$requestStateStr((String) json.getString("requestStateStr"));
            }
        }
        return obj;
    }

    /**
     * Reads exactly one JSON object into a plain unmanaged instance and then copies it into the
     * Realm, so no row is created if parsing fails partway. Keys that are absent keep the field
     * initializer values.
     */
    @SuppressWarnings("cast")
    public static IncomingGossipingRequestEntity createUsingJsonStream(Realm realm, JsonReader reader)
            throws IOException {
        // A plain model instance, not bound to any row, so the setters below write ordinary Java
        // fields.
        IncomingGossipingRequestEntity obj = new IncomingGossipingRequestEntity();
        final org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface objProxy = (org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface) obj;
        // The reader has to be positioned at the start of an object; beginObject throws
        // IOException or IllegalStateException otherwise.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("requestId")) {
                // peek tells a JSON null from a real value, since nextString would throw on a null
                // token.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$requestId((String) reader.nextString());
                } else {
                    // skipValue consumes the null token so that the reader moves on to the next
                    // name before the field is set to null.
                    reader.skipValue();
                    objProxy.realmSet$requestId((String) null);
                }
            } else if (name.equals("typeStr")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$typeStr((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$typeStr((String) null);
                }
            } else if (name.equals("otherUserId")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$otherUserId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$otherUserId((String) null);
                }
            } else if (name.equals("requestedInfoStr")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$requestedInfoStr((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$requestedInfoStr((String) null);
                }
            } else if (name.equals("otherDeviceId")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$otherDeviceId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$otherDeviceId((String) null);
                }
            } else if (name.equals("localCreationTimestamp")) {
                if (reader.peek() != JsonToken.NULL) {
                    // JsonReader.nextLong also parses a string token, but throws
                    // NumberFormatException when the value cannot be represented exactly as a
                    // long, for example 1.5.
                    objProxy.realmSet$localCreationTimestamp((long) reader.nextLong());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$localCreationTimestamp((Long) null);
                }
            } else if (name.equals("requestStateStr")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$requestStateStr((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$requestStateStr((String) null);
                }
            } else {
                // A key not in the schema is skipped together with its whole value, including
                // nested objects or arrays, so unknown keys do not fail parsing.
                reader.skipValue();
            }
        }
        // Consumes the closing brace so that a caller reading an enclosing array can continue with
        // the next element.
        reader.endObject();
        // copyToRealm turns the unmanaged instance into a managed one; the returned object, not
        // obj, is bound to the Realm.
        return realm.copyToRealm(obj);
    }

    /**
     * Creates a proxy bound to an existing row. The context has to be set before the constructor
     * runs and cleared right after, because realm$injectObjectContext reads it during
     * construction.
     */
    static org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy newProxyInstance(BaseRealm realm,
                                                                                                                          Row row) {
        // Ignore default values
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The false argument rejects default values, so field initializer assignments during
        // construction do not overwrite the stored row; the empty list excludes nothing.
        objectContext.set(realm, row,
                realm.getSchema().getColumnInfo(IncomingGossipingRequestEntity.class),
                false, Collections.<String> emptyList());
        org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy obj = new org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy();
        // Clearing right away keeps a later construction on this thread from picking up this row
        // by mistake.
        objectContext.clear();
        return obj;
    }

    /**
     * Returns the input unchanged when it is already managed by a Realm at the same path on the
     * same thread. Otherwise it returns a copy made earlier in the same pass, or makes a new one
     * through copy.
     */
    public static IncomingGossipingRequestEntity copyOrUpdate(Realm realm, IncomingGossipingRequestEntityColumnInfo columnInfo, IncomingGossipingRequestEntity object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen objects skip this check and are always copied, so the caller gets a live object
        // in this Realm.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy objectProxy = (RealmObjectProxy) object;
            if (objectProxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = objectProxy.realmGet$proxyState().getRealm$realm();
                // Comparing thread ids stops a live object from another thread's Realm from being
                // read here; the IllegalArgumentException is thrown before any copying starts.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Matching paths mean the object already lives in this Realm file, so no new row
                // is needed.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to their copies made earlier in the same pass, so an
        // object reached twice is copied only once.
        RealmModel realmObject = cache.get(object);
        if (realmObject != null) {
            return (IncomingGossipingRequestEntity) realmObject;
        }

        return copy(realm, columnInfo, object, update, cache, flags);
    }

    /**
     * Always inserts a new row: OsObjectBuilder collects all seven values and createNewObject
     * writes them together, after which the row is wrapped in a new proxy. The flags set passed in
     * go to the builder.
     */
    public static IncomingGossipingRequestEntity copy(Realm realm, IncomingGossipingRequestEntityColumnInfo columnInfo, IncomingGossipingRequestEntity newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Checked again here because copy can be called directly, without going through
        // copyOrUpdate.
        RealmObjectProxy realmObjectProxy = cache.get(newObject);
        if (realmObjectProxy != null) {
            return (IncomingGossipingRequestEntity) realmObjectProxy;
        }

        // Works for both managed and unmanaged sources, since both implement the accessor
        // interface.
        final org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface realmObjectSource = (org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface) newObject;

        Table table = realm.getTable(IncomingGossipingRequestEntity.class);
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        builder.addString(columnInfo.requestIdColKey, realmObjectSource.realmGet$requestId());
        builder.addString(columnInfo.typeStrColKey, realmObjectSource.realmGet$typeStr());
        builder.addString(columnInfo.otherUserIdColKey, realmObjectSource.realmGet$otherUserId());
        builder.addString(columnInfo.requestedInfoStrColKey, realmObjectSource.realmGet$requestedInfoStr());
        builder.addString(columnInfo.otherDeviceIdColKey, realmObjectSource.realmGet$otherDeviceId());
        // localCreationTimestamp is the only integer column; the other six values are added as
        // strings.
        builder.addInteger(columnInfo.localCreationTimestampColKey, realmObjectSource.realmGet$localCreationTimestamp());
        builder.addString(columnInfo.requestStateStrColKey, realmObjectSource.realmGet$requestStateStr());

        // Create the underlying object and cache it
        org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy realmObjectCopy = newProxyInstance(realm, builder.createNewObject());
        // Caching the new proxy under the source object makes later references to the same source
        // resolve to this copy.
        cache.put(newObject, realmObjectCopy);
        return realmObjectCopy;
    }

    /**
     * Writes one object through the native table API without building a proxy, and returns the key
     * of the new row. An object already managed by this Realm's file gets its existing key back
     * and nothing is written.
     */
    public static long insert(Realm realm, IncomingGossipingRequestEntity object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objectProxy = (RealmObjectProxy) object;
            // Comparing only the path treats any live object from the same Realm file as already
            // stored.
            if (objectProxy.realmGet$proxyState().getRealm$realm() != null && objectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objectProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(IncomingGossipingRequestEntity.class);
        long tableNativePtr = table.getNativePtr();
        IncomingGossipingRequestEntityColumnInfo columnInfo = (IncomingGossipingRequestEntityColumnInfo) realm.getSchema().getColumnInfo(IncomingGossipingRequestEntity.class);
        // A plain new row: the schema declares no primary key, so no lookup for an existing row
        // happens.
        long objKey = OsObject.createRow(table);
        // The key is recorded before the fields are written, so any later lookup of this object in
        // the cache finds the row.
        cache.put(object, objKey);
        String realmGet$requestId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestId();
        // Null values are skipped, so the column keeps whatever a freshly created row starts with;
        // the trailing false marks each write as explicit rather than default.
        if (realmGet$requestId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.requestIdColKey, objKey, realmGet$requestId, false);
        }
        String realmGet$typeStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$typeStr();
        if (realmGet$typeStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.typeStrColKey, objKey, realmGet$typeStr, false);
        }
        String realmGet$otherUserId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$otherUserId();
        if (realmGet$otherUserId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.otherUserIdColKey, objKey, realmGet$otherUserId, false);
        }
        String realmGet$requestedInfoStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestedInfoStr();
        if (realmGet$requestedInfoStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.requestedInfoStrColKey, objKey, realmGet$requestedInfoStr, false);
        }
        String realmGet$otherDeviceId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$otherDeviceId();
        if (realmGet$otherDeviceId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.otherDeviceIdColKey, objKey, realmGet$otherDeviceId, false);
        }
        // Read as a Number so that null can be checked before longValue() unboxes it.
        Number realmGet$localCreationTimestamp = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$localCreationTimestamp();
        if (realmGet$localCreationTimestamp != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.localCreationTimestampColKey, objKey, realmGet$localCreationTimestamp.longValue(), false);
        }
        String realmGet$requestStateStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestStateStr();
        if (realmGet$requestStateStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.requestStateStrColKey, objKey, realmGet$requestStateStr, false);
        }
        return objKey;
    }

    /**
     * Bulk version of insert that shares one table handle and one column-info lookup across the
     * whole iterator. The cache lets repeated or already-managed objects be recorded once and
     * skipped.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(IncomingGossipingRequestEntity.class);
        long tableNativePtr = table.getNativePtr();
        IncomingGossipingRequestEntityColumnInfo columnInfo = (IncomingGossipingRequestEntityColumnInfo) realm.getSchema().getColumnInfo(IncomingGossipingRequestEntity.class);
        IncomingGossipingRequestEntity object = null;
        while (objects.hasNext()) {
            object = (IncomingGossipingRequestEntity) objects.next();
            // An object already in the cache, whether written earlier in this loop or before it,
            // is not inserted again.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy objectProxy = (RealmObjectProxy) object;
                    // A live object from the same Realm file is recorded under its existing key,
                    // and continue skips creating a row for it.
                    if (objectProxy.realmGet$proxyState().getRealm$realm() != null && objectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, objectProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                // Each object that is new to the table gets its own row, with null fields left
                // unset as in the single-object insert.
                long objKey = OsObject.createRow(table);
                cache.put(object, objKey);
                String realmGet$requestId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestId();
                if (realmGet$requestId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.requestIdColKey, objKey, realmGet$requestId, false);
                }
                String realmGet$typeStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$typeStr();
                if (realmGet$typeStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.typeStrColKey, objKey, realmGet$typeStr, false);
                }
                String realmGet$otherUserId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$otherUserId();
                if (realmGet$otherUserId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.otherUserIdColKey, objKey, realmGet$otherUserId, false);
                }
                String realmGet$requestedInfoStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestedInfoStr();
                if (realmGet$requestedInfoStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.requestedInfoStrColKey, objKey, realmGet$requestedInfoStr, false);
                }
                String realmGet$otherDeviceId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$otherDeviceId();
                if (realmGet$otherDeviceId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.otherDeviceIdColKey, objKey, realmGet$otherDeviceId, false);
                }
                Number realmGet$localCreationTimestamp = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$localCreationTimestamp();
                if (realmGet$localCreationTimestamp != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.localCreationTimestampColKey, objKey, realmGet$localCreationTimestamp.longValue(), false);
                }
                String realmGet$requestStateStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestStateStr();
                if (realmGet$requestStateStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.requestStateStrColKey, objKey, realmGet$requestStateStr, false);
                }
            }
        }
    }

    /**
     * Same flow as insert, except that each of the seven columns is written explicitly, null
     * included. Since the schema has no primary key, nothing is matched against existing rows and
     * every unmanaged input gets a new row.
     */
    public static long insertOrUpdate(Realm realm, IncomingGossipingRequestEntity object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy objectProxy = (RealmObjectProxy) object;
            if (objectProxy.realmGet$proxyState().getRealm$realm() != null && objectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return objectProxy.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(IncomingGossipingRequestEntity.class);
        long tableNativePtr = table.getNativePtr();
        IncomingGossipingRequestEntityColumnInfo columnInfo = (IncomingGossipingRequestEntityColumnInfo) realm.getSchema().getColumnInfo(IncomingGossipingRequestEntity.class);
        // No primary-key lookup is possible here, so "update" never finds an existing row and a
        // fresh one is created.
        long objKey = OsObject.createRow(table);
        cache.put(object, objKey);
        String realmGet$requestId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestId();
        if (realmGet$requestId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.requestIdColKey, objKey, realmGet$requestId, false);
        } else {
            // Writing an explicit null, instead of skipping as insert does, makes the column's
            // value depend only on the source object.
            Table.nativeSetNull(tableNativePtr, columnInfo.requestIdColKey, objKey, false);
        }
        String realmGet$typeStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$typeStr();
        if (realmGet$typeStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.typeStrColKey, objKey, realmGet$typeStr, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.typeStrColKey, objKey, false);
        }
        String realmGet$otherUserId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$otherUserId();
        if (realmGet$otherUserId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.otherUserIdColKey, objKey, realmGet$otherUserId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.otherUserIdColKey, objKey, false);
        }
        String realmGet$requestedInfoStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestedInfoStr();
        if (realmGet$requestedInfoStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.requestedInfoStrColKey, objKey, realmGet$requestedInfoStr, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.requestedInfoStrColKey, objKey, false);
        }
        String realmGet$otherDeviceId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$otherDeviceId();
        if (realmGet$otherDeviceId != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.otherDeviceIdColKey, objKey, realmGet$otherDeviceId, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.otherDeviceIdColKey, objKey, false);
        }
        Number realmGet$localCreationTimestamp = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$localCreationTimestamp();
        if (realmGet$localCreationTimestamp != null) {
            Table.nativeSetLong(tableNativePtr, columnInfo.localCreationTimestampColKey, objKey, realmGet$localCreationTimestamp.longValue(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.localCreationTimestampColKey, objKey, false);
        }
        String realmGet$requestStateStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestStateStr();
        if (realmGet$requestStateStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.requestStateStrColKey, objKey, realmGet$requestStateStr, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.requestStateStrColKey, objKey, false);
        }
        return objKey;
    }

    /**
     * Bulk version of insertOrUpdate. It skips cached objects and objects already managed in this
     * Realm file, and writes all seven columns, including nulls, for every other object.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(IncomingGossipingRequestEntity.class);
        long tableNativePtr = table.getNativePtr();
        IncomingGossipingRequestEntityColumnInfo columnInfo = (IncomingGossipingRequestEntityColumnInfo) realm.getSchema().getColumnInfo(IncomingGossipingRequestEntity.class);
        IncomingGossipingRequestEntity object = null;
        while (objects.hasNext()) {
            object = (IncomingGossipingRequestEntity) objects.next();
            // The cache check happens before any row is created, so duplicates in the iterator are
            // written once.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    RealmObjectProxy objectProxy = (RealmObjectProxy) object;
                    if (objectProxy.realmGet$proxyState().getRealm$realm() != null && objectProxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, objectProxy.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                // A new row for each uncached object, followed by seven explicit writes, each
                // either a value or a null.
                long objKey = OsObject.createRow(table);
                cache.put(object, objKey);
                String realmGet$requestId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestId();
                if (realmGet$requestId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.requestIdColKey, objKey, realmGet$requestId, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.requestIdColKey, objKey, false);
                }
                String realmGet$typeStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$typeStr();
                if (realmGet$typeStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.typeStrColKey, objKey, realmGet$typeStr, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.typeStrColKey, objKey, false);
                }
                String realmGet$otherUserId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$otherUserId();
                if (realmGet$otherUserId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.otherUserIdColKey, objKey, realmGet$otherUserId, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.otherUserIdColKey, objKey, false);
                }
                String realmGet$requestedInfoStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestedInfoStr();
                if (realmGet$requestedInfoStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.requestedInfoStrColKey, objKey, realmGet$requestedInfoStr, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.requestedInfoStrColKey, objKey, false);
                }
                String realmGet$otherDeviceId = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$otherDeviceId();
                if (realmGet$otherDeviceId != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.otherDeviceIdColKey, objKey, realmGet$otherDeviceId, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.otherDeviceIdColKey, objKey, false);
                }
                Number realmGet$localCreationTimestamp = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$localCreationTimestamp();
                if (realmGet$localCreationTimestamp != null) {
                    Table.nativeSetLong(tableNativePtr, columnInfo.localCreationTimestampColKey, objKey, realmGet$localCreationTimestamp.longValue(), false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.localCreationTimestampColKey, objKey, false);
                }
                String realmGet$requestStateStr = ((org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface)object).realmGet$requestStateStr();
                if (realmGet$requestStateStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.requestStateStrColKey, objKey, realmGet$requestStateStr, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.requestStateStrColKey, objKey, false);
                }
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed object that stays readable after the Realm is closed.
     * The depth and cache arguments bound recursion and let objects reached more than once share a
     * single copy.
     */
    public static IncomingGossipingRequestEntity createDetachedCopy(IncomingGossipingRequestEntity realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // Beyond maxDepth, or for a null input, the result is null instead of a copy; for example
        // currentDepth 3 with maxDepth 2 returns null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache maps each managed object to its unmanaged copy and the smallest depth at which
        // it has been reached.
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        IncomingGossipingRequestEntity unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new IncomingGossipingRequestEntity();
            // A first visit records the depth so that a later visit can tell whether it comes from
            // a shallower level.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (IncomingGossipingRequestEntity) cachedObject.object;
            }
            unmanagedObject = (IncomingGossipingRequestEntity) cachedObject.object;
            // Reached again at a smaller depth, for example first at depth 3 and now at depth 1,
            // the same copy is filled again and minDepth drops to 1.
            cachedObject.minDepth = currentDepth;
        }
        org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface unmanagedCopy = (org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface) unmanagedObject;
        org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface realmSource = (org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxyInterface) realmObject;
        Realm realm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();

        // Each getter reads the managed row, and each setter on the unmanaged copy writes a plain
        // field, so the copy keeps no link to the Realm.
        unmanagedCopy.realmSet$requestId(realmSource.realmGet$requestId());
        unmanagedCopy.realmSet$typeStr(realmSource.realmGet$typeStr());
        unmanagedCopy.realmSet$otherUserId(realmSource.realmGet$otherUserId());
        unmanagedCopy.realmSet$requestedInfoStr(realmSource.realmGet$requestedInfoStr());
        unmanagedCopy.realmSet$otherDeviceId(realmSource.realmGet$otherDeviceId());
        unmanagedCopy.realmSet$localCreationTimestamp(realmSource.realmGet$localCreationTimestamp());
        unmanagedCopy.realmSet$requestStateStr(realmSource.realmGet$requestStateStr());

        return unmanagedObject;
    }

    /**
     * Renders all seven fields for debugging, e.g. IncomingGossipingRequestEntity =
     * proxy[{requestId:r1},{typeStr:null},...,{requestStateStr:null}], with the text "null" for
     * null columns.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // Checked first because reading fields from a deleted row or closed Realm would throw
        // instead of printing.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("IncomingGossipingRequestEntity = proxy[");
        stringBuilder.append("{requestId:");
        stringBuilder.append(realmGet$requestId() != null ? realmGet$requestId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{typeStr:");
        stringBuilder.append(realmGet$typeStr() != null ? realmGet$typeStr() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{otherUserId:");
        stringBuilder.append(realmGet$otherUserId() != null ? realmGet$otherUserId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{requestedInfoStr:");
        stringBuilder.append(realmGet$requestedInfoStr() != null ? realmGet$requestedInfoStr() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{otherDeviceId:");
        stringBuilder.append(realmGet$otherDeviceId() != null ? realmGet$otherDeviceId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{localCreationTimestamp:");
        // A non-null Long goes through StringBuilder.append(Object), so 1000 prints as 1000 and
        // null prints as "null".
        stringBuilder.append(realmGet$localCreationTimestamp() != null ? realmGet$localCreationTimestamp() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{requestStateStr:");
        stringBuilder.append(realmGet$requestStateStr() != null ? realmGet$requestStateStr() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Gives Realm internals access to the Realm and row this proxy is bound to.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the row's identity, not its field values: Realm path, table name and object key,
     * combined with the usual 17/31 scheme. Two proxies for the same row therefore hash alike even
     * if their contents change.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into 32 bits; for example key 5 gives 5, while key 4294967297 (2^32
        // + 1) gives (2^32 + 1) ^ 1 = 2^32, which becomes 0 when cast to int.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only if they come from the same Realm path, have the same frozen
     * state, see the same Realm version, and point at the same table and object key; field values
     * are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared instead of using instanceof, so an unmanaged
        // IncomingGossipingRequestEntity never equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;
        org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy aIncomingGossipingRequestEntity = (org_gallarel_android_sdk_internal_crypto_store_db_model_IncomingGossipingRequestEntityRealmProxy)o;

        BaseRealm realm = proxyState.getRealm$realm();
        BaseRealm otherRealm = aIncomingGossipingRequestEntity.proxyState.getRealm$realm();
        String path = realm.getPath();
        String otherPath = otherRealm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        // A frozen proxy and a live one for the same row are kept apart.
        if (realm.isFrozen() != otherRealm.isFrozen()) return false;
        // Proxies reading different versions of the Realm are unequal even when they point at the
        // same row.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aIncomingGossipingRequestEntity.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The object key is compared last, after path, version and table have been shown to match,
        // so it picks out the same row in the same table.
        if (proxyState.getRow$realm().getObjectKey() != aIncomingGossipingRequestEntity.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }

}
