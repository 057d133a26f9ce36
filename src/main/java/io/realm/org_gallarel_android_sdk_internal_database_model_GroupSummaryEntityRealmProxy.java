/*
 * Maps GroupSummaryEntity objects onto rows of a Realm table and back. A proxy instance reads and
 * writes its seven columns through a ProxyState holding the Realm and row, using column keys that
 * GroupSummaryEntityColumnInfo resolves once from the schema by property name. The static helpers
 * bring data in from a JSONObject, a JsonReader or an unmanaged instance: copyOrUpdate chooses
 * between update, for a row found by groupId, and copy, which builds a new row. insert and
 * insertOrUpdate write straight through native Table calls, and createDetachedCopy copies a
 * managed row back out into a plain object. proxyState must already be set when the constructor
 * body runs, so every creation site here fills the thread-local BaseRealm.objectContext before
 * calling new and clears it afterwards.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.gallarel.android.sdk.internal.database.model.GroupSummaryEntity;

/**
 * Managed form of GroupSummaryEntity: every accessor is overridden to read or write the bound row
 * instead of plain fields, and the class also exposes the schema and import/export helpers that
 * Realm calls for this model type.
 */
public class org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy
        extends GroupSummaryEntity
        implements
            RealmObjectProxy,
            org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface {

    /**
     * Holds one column key per persisted property of GroupSummaryEntity, looked up by name in the
     * live schema so that the accessors never search by name at runtime.
     */
    static final class GroupSummaryEntityColumnInfo extends ColumnInfo {
        /**
         * Each key is an opaque long taken from the schema; the accessors and the native Table
         * calls in this file pass these keys and never column names.
         */
        long groupIdColKey;
        long displayNameColKey;
        long shortDescriptionColKey;
        long avatarUrlColKey;
        long roomIdsColKey;
        long userIdsColKey;
        long membershipStrColKey;

        GroupSummaryEntityColumnInfo(OsSchemaInfo schemaInfo) {
            // The capacity of 7 matches the seven addColumnDetails calls below and the property
            // count given to the schema builder; adding a property means changing all three.
            super(7);
            // The lookup name must equal the internal class name used in
            // createExpectedObjectSchemaInfo and ClassNameHelper, or no object schema is found for
            // this type.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("GroupSummaryEntity");
            // The Java field name and the internal column name are identical for every property
            // here, so both arguments repeat the same string.
            this.groupIdColKey = this.addColumnDetails("groupId", "groupId", objectSchemaInfo);
            this.displayNameColKey = this.addColumnDetails("displayName", "displayName", objectSchemaInfo);
            this.shortDescriptionColKey = this.addColumnDetails("shortDescription", "shortDescription", objectSchemaInfo);
            this.avatarUrlColKey = this.addColumnDetails("avatarUrl", "avatarUrl", objectSchemaInfo);
            this.roomIdsColKey = this.addColumnDetails("roomIds", "roomIds", objectSchemaInfo);
            this.userIdsColKey = this.addColumnDetails("userIds", "userIds", objectSchemaInfo);
            this.membershipStrColKey = this.addColumnDetails("membershipStr", "membershipStr", objectSchemaInfo);
        }

        /**
         * The super call copies the base-class data, and copy(src, this) then carries over the
         * seven keys, so the new instance refers to the same columns as src.
         */
        GroupSummaryEntityColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            // Produces a mutable or immutable snapshot by going through the copy constructor
            // above.
            return new GroupSummaryEntityColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            // Both arguments must really be GroupSummaryEntityColumnInfo; any other ColumnInfo
            // subclass makes these casts throw ClassCastException.
            final GroupSummaryEntityColumnInfo src = (GroupSummaryEntityColumnInfo) rawSrc;
            final GroupSummaryEntityColumnInfo dst = (GroupSummaryEntityColumnInfo) rawDst;
            dst.groupIdColKey = src.groupIdColKey;
            dst.displayNameColKey = src.displayNameColKey;
            dst.shortDescriptionColKey = src.shortDescriptionColKey;
            dst.avatarUrlColKey = src.avatarUrlColKey;
            dst.roomIdsColKey = src.roomIdsColKey;
            dst.userIdsColKey = src.userIdsColKey;
            dst.membershipStrColKey = src.membershipStrColKey;
        }
    }

    private static final String NO_ALIAS = "";
    /**
     * Built once when the class is initialized and shared by every caller of
     * getExpectedObjectSchemaInfo, so the schema description is never rebuilt.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * columnInfo and proxyState stay null until realm$injectObjectContext runs; every accessor
     * dereferences them without a check.
     */
    private GroupSummaryEntityColumnInfo columnInfo;
    private ProxyState<GroupSummaryEntity> proxyState;
    /**
     * These hold the lazily created RealmList views over the row's string lists, so repeated
     * getter calls return the same wrapper instead of building a new one each time.
     */
    private RealmList<String> roomIdsRealmList;
    private RealmList<String> userIdsRealmList;

    org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy() {
        // Ends the under-construction phase; from now on the setters skip their default-value
        // branch and take the normal write path, and a primary-key set throws.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // Only the first call does anything, so a proxy stays bound to the row it was created for.
        if (this.proxyState != null) {
            return;
        }

        // The caller must have filled the thread-local context with realm, row, column info,
        // default-value flag and excluded fields before constructing the proxy; every creation
        // site in this file does so just before new.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (GroupSummaryEntityColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<GroupSummaryEntity>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // The sites in this file that set the context themselves pass false, so field initializers
        // of the superclass do not overwrite the values of an existing row.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$groupId() {
        // Validity is checked before the row is touched, so reading from a closed or unusable
        // Realm fails here and not inside the row access.
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.groupIdColKey);
    }

    @Override
    public void realmSet$groupId(String value) {
        // While under construction the row already carries its key from creation, so any
        // initializer value for groupId is dropped.
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // Primary Key
        throw new RealmException("Primary key field 'groupId' cannot be changed after object was created.");
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$displayName() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.displayNameColKey);
    }

    @Override
    public void realmSet$displayName(String value) {
        // During construction the value comes from a field initializer: if the context says not to
        // accept defaults it is ignored; otherwise it is written with the default flag set.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.Row row = proxyState.getRow$realm();
            // displayName is declared required in the schema, so null is refused on both paths;
            // for example, JSON with "displayName": null fails here.
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'displayName' to null.");
            }
            // Writes through the table with the row's object key and a final true marking the
            // value as a default, in place of the Row setter used after construction.
            row.getTable().setString(columnInfo.displayNameColKey, row.getObjectKey(), value, true);
            return;
        }

        // Normal path after construction: validity check, null check, then a direct write to the
        // bound row.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'displayName' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.displayNameColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$shortDescription() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.shortDescriptionColKey);
    }

    @Override
    public void realmSet$shortDescription(String value) {
        // Same default-value rules as displayName: skipped when defaults are not accepted, and
        // null refused because the column is required.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'shortDescription' to null.");
            }
            row.getTable().setString(columnInfo.shortDescriptionColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'shortDescription' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.shortDescriptionColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$avatarUrl() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.avatarUrlColKey);
    }

    @Override
    public void realmSet$avatarUrl(String value) {
        // Same rules again for avatarUrl, which is also a required string column.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.Row row = proxyState.getRow$realm();
            if (value == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'avatarUrl' to null.");
            }
            row.getTable().setString(columnInfo.avatarUrlColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field 'avatarUrl' to null.");
        }
        proxyState.getRow$realm().setString(columnInfo.avatarUrlColKey, value);
    }

    @Override
    @SuppressWarnings("cast")
    public RealmList<String> realmGet$roomIds() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (roomIdsRealmList != null) {
            return roomIdsRealmList;
        } else {
            // Fetches the native STRING_LIST for this column; it is wrapped once and then kept in
            // roomIdsRealmList for later calls.
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.roomIdsColKey, RealmFieldType.STRING_LIST);
            roomIdsRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return roomIdsRealmList;
        }
    }

    @Override
    public void realmSet$roomIds(RealmList<String> value) {
        // During construction the default list is ignored when defaults are off, and also when
        // "roomIds" is in the excluded fields, which createOrUpdateUsingJsonObject adds when the
        // JSON supplies the list itself.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("roomIds")) {
                return;
            }
        }
        proxyState.getRealm$realm().checkIfValid();
        // The setter replaces the content: the stored list is emptied first, so a null argument
        // leaves an empty list rather than a null one.
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.roomIdsColKey, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        // Copies elements in order; null entries are stored as null elements rather than skipped,
        // so a list [a, null, b] keeps its three positions.
        Iterator<java.lang.String> it = value.iterator();
        while (it.hasNext()) {
            java.lang.String linkedObject = it.next();
            if (linkedObject == null) {
                osList.addNull();
            } else {
                osList.addString(linkedObject);
            }
        }
    }

    @Override
    @SuppressWarnings("cast")
    public RealmList<String> realmGet$userIds() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (userIdsRealmList != null) {
            return userIdsRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.userIdsColKey, RealmFieldType.STRING_LIST);
            userIdsRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return userIdsRealmList;
        }
    }

    @Override
    public void realmSet$userIds(RealmList<String> value) {
        // Same rules as realmSet$roomIds, with "userIds" as the excluded-field name.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("userIds")) {
                return;
            }
        }
        proxyState.getRealm$realm().checkIfValid();
        // Same replace semantics: clear, then append each element, with null input leaving the
        // list empty.
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.userIdsColKey, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        Iterator<java.lang.String> it = value.iterator();
        while (it.hasNext()) {
            java.lang.String linkedObject = it.next();
            if (linkedObject == null) {
                osList.addNull();
            } else {
                osList.addString(linkedObject);
            }
        }
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$membershipStr() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.membershipStrColKey);
    }

    @Override
    public void realmSet$membershipStr(String value) {
        // membershipStr is the only scalar declared not required, so null is stored as a null cell
        // instead of being rejected, both during and after construction.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.membershipStrColKey, row.getObjectKey(), true);
                return;
            }
            row.getTable().setString(columnInfo.membershipStrColKey, row.getObjectKey(), value, true);
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            // Clears the cell and returns, so the setString below only runs for non-null values.
            proxyState.getRow$realm().setNull(columnInfo.membershipStrColKey);
            return;
        }
        proxyState.getRow$realm().setString(columnInfo.membershipStrColKey, value);
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Describes the expected table: seven persisted properties, no computed ones, and the
        // class flag given as false.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "GroupSummaryEntity", false, 7, 0);
        // groupId is the only property flagged as primary key, which is what realmSet$groupId and
        // the duplicate-key checks in insert rely on.
        builder.addPersistedProperty(NO_ALIAS, "groupId", RealmFieldType.STRING, true, false, true);
        builder.addPersistedProperty(NO_ALIAS, "displayName", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "shortDescription", RealmFieldType.STRING, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "avatarUrl", RealmFieldType.STRING, false, false, true);
        // The two list properties are stored as string value lists, not as links to other objects.
        builder.addPersistedValueListProperty(NO_ALIAS, "roomIds", RealmFieldType.STRING_LIST, false);
        builder.addPersistedValueListProperty(NO_ALIAS, "userIds", RealmFieldType.STRING_LIST, false);
        // The final flag is false here but true for the other strings, which matches the nullable
        // setter for membershipStr.
        builder.addPersistedProperty(NO_ALIAS, "membershipStr", RealmFieldType.STRING, false, false, false);
        return builder.build();
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Column keys are resolved against the schema passed in, so the result is only valid for the
     * Realm file that schema belongs to.
     */
    public static GroupSummaryEntityColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new GroupSummaryEntityColumnInfo(schemaInfo);
    }

    public static String getSimpleClassName() {
        return "GroupSummaryEntity";
    }

    public static final class ClassNameHelper {
        /**
         * Must match the name used for the schema lookup and the builder above.
         */
        public static final String INTERNAL_CLASS_NAME = "GroupSummaryEntity";
    }

    /**
     * Either updates the row whose groupId matches the JSON (when update is true and a row exists)
     * or creates a new row with that key, then copies every scalar key present in the JSON. Keys
     * missing from the JSON leave the current value alone, and a JSON null on a required column
     * makes the setter throw.
     */
    public static GroupSummaryEntity createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Capacity 2 because at most the two list properties are ever excluded.
        final List<String> excludeFields = new ArrayList<String>(2);
        org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy obj = null;
        if (update) {
            Table table = realm.getTable(GroupSummaryEntity.class);
            long pkColumnKey = ((GroupSummaryEntityColumnInfo) realm.getSchema().getColumnInfo(GroupSummaryEntity.class)).groupIdColKey;
            long rowIndex = Table.NO_MATCH;
            // A JSON null key skips the lookup, leaving rowIndex at NO_MATCH so that the creation
            // path below runs.
            if (!json.isNull("groupId")) {
                rowIndex = table.findFirstString(pkColumnKey, json.getString("groupId"));
            }
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The existing row is bound with defaults off and nothing excluded, so
                    // construction does not overwrite any stored value.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(GroupSummaryEntity.class), false, Collections.<String> emptyList());
                    obj = new io.realm.org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy();
                } finally {
                    // Clearing in finally stops a failed construction from leaving this row in the
                    // thread's context for the next proxy built on the thread.
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            // Lists present in the JSON are excluded from defaults, so the superclass's initial
            // lists are not written before the JSON lists are applied below.
            if (json.has("roomIds")) {
                excludeFields.add("roomIds");
            }
            if (json.has("userIds")) {
                excludeFields.add("userIds");
            }
            // The key must be present even when its value is null; a missing key throws before any
            // row is created.
            if (json.has("groupId")) {
                if (json.isNull("groupId")) {
                    // A null key is passed on unchanged to createObjectInternal.
                    obj = (io.realm.org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy) realm.createObjectInternal(GroupSummaryEntity.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy) realm.createObjectInternal(GroupSummaryEntity.class, json.getString("groupId"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'groupId'.");
            }
        }

        // From here on obj is managed, so each setter writes straight to the row.
        final org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface objProxy = (org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) obj;
        if (json.has("displayName")) {
            if (json.isNull("displayName")) {
                objProxy.realmSet$displayName(null);
            } else {
                objProxy.realmSet$displayName((String) json.getString("displayName"));
            }
        }
        if (json.has("shortDescription")) {
            if (json.isNull("shortDescription")) {
                objProxy.realmSet$shortDescription(null);
            } else {
                objProxy.realmSet$shortDescription((String) json.getString("shortDescription"));
            }
        }
        if (json.has("avatarUrl")) {
            if (json.isNull("avatarUrl")) {
                objProxy.realmSet$avatarUrl(null);
            } else {
                objProxy.realmSet$avatarUrl((String) json.getString("avatarUrl"));
            }
        }
        // List filling is handed to ProxyUtils with the live list, the JSON and the update flag.
        ProxyUtils.setRealmListWithJsonObject(realm, objProxy.realmGet$roomIds(), json, "roomIds", update);
        ProxyUtils.setRealmListWithJsonObject(realm, objProxy.realmGet$userIds(), json, "userIds", update);
        if (json.has("membershipStr")) {
            if (json.isNull("membershipStr")) {
                objProxy.realmSet$membershipStr(null);
            } else {
                objProxy.realmSet$membershipStr((String) json.getString("membershipStr"));
            }
        }
        return obj;
    }

    @SuppressWarnings("cast")
    public static GroupSummaryEntity createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // The JSON is read into an unmanaged instance first and only made managed at the end, so a
        // malformed stream leaves the Realm untouched.
        final GroupSummaryEntity obj = new GroupSummaryEntity();
        final org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface objProxy = (org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) obj;
        reader.beginObject();
        boolean jsonHasPrimaryKey = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("groupId")) {
                // For a JSON null the token is consumed with skipValue before the setter runs, so
                // the reader stays aligned with the next name.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$groupId((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$groupId(null);
                }
                // The flag is set for null as well; only a missing groupId name is treated as an
                // error.
                jsonHasPrimaryKey = true;
            } else if (name.equals("displayName")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$displayName((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$displayName(null);
                }
            } else if (name.equals("shortDescription")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$shortDescription((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$shortDescription(null);
                }
            } else if (name.equals("avatarUrl")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$avatarUrl((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$avatarUrl(null);
                }
            } else if (name.equals("roomIds")) {
                objProxy.realmSet$roomIds((RealmList<java.lang.String>) ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("userIds")) {
                objProxy.realmSet$userIds((RealmList<java.lang.String>) ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("membershipStr")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$membershipStr((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$membershipStr(null);
                }
            } else {
                // Names that match no property are skipped with their whole value, nested
                // structures included.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked after endObject, so the whole object is consumed before the error is thrown.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'groupId'.");
        }
        // copyToRealmOrUpdate makes the instance managed, so an existing row with the same groupId
        // is updated instead of being duplicated.
        return realm.copyToRealmOrUpdate(obj);
    }

    static org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // Binds the row with defaults off and no excluded fields; the constructor reads this
        // context through realm$injectObjectContext.
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(GroupSummaryEntity.class), false, Collections.<String>emptyList());
        io.realm.org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy obj = new io.realm.org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy();
        // Cleared right after construction, so a later proxy built on this thread does not pick up
        // this row.
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed object for the given one. An object that is already managed, not frozen
     * and belongs to a Realm with the same path is returned as is, while one managed on another
     * thread throws. Anything else is copied, either onto the row with the same groupId (update
     * true and row found) or into a new row.
     */
    public static GroupSummaryEntity copyOrUpdate(Realm realm, GroupSummaryEntityColumnInfo columnInfo, GroupSummaryEntity object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = cachedRealmObject.realmGet$proxyState().getRealm$realm();
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Same thread and same file means the object already lives here, so nothing is
                // written.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to proxies already produced in this operation, so meeting
        // the same source twice returns one proxy and writes once.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (GroupSummaryEntity) cachedRealmObject;
        } else {
            org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy realmObject = null;
            boolean canUpdate = update;
            if (canUpdate) {
                Table table = realm.getTable(GroupSummaryEntity.class);
                long pkColumnKey = columnInfo.groupIdColKey;
                String value = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$groupId();
                // The key of the source object is used to look for an existing row; when none is
                // found canUpdate drops to false and the object is copied as a new row.
                long rowIndex = table.findFirstString(pkColumnKey, value);
                if (rowIndex == Table.NO_MATCH) {
                    canUpdate = false;
                } else {
                    try {
                        objectContext.set(realm, table.getUncheckedRow(rowIndex), columnInfo, false, Collections.<String> emptyList());
                        realmObject = new io.realm.org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy();
                        // The proxy is cached before update runs, so a later reference to the same
                        // source in this operation maps to this proxy.
                        cache.put(object, (RealmObjectProxy) realmObject);
                    } finally {
                        objectContext.clear();
                    }
                }
            }
            if (canUpdate) {
                // update returns the existing proxy after rewriting all of its columns from the
                // source.
                return update(realm, columnInfo, realmObject, object, cache, flags);
            } else {
                return copy(realm, columnInfo, object, update, cache, flags);
            }
        }
    }

    public static GroupSummaryEntity copy(Realm realm, GroupSummaryEntityColumnInfo columnInfo, GroupSummaryEntity newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Builds a new row from an unmanaged source and caches the resulting proxy under the
        // source, so each source yields one row per call graph.
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (GroupSummaryEntity) cachedRealmObject;
        } else {
            org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface unmanagedSource = (org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) newObject;
            Table table = realm.getTable(GroupSummaryEntity.class);
            // The import flags are passed to the builder unchanged, which decides how the values
            // are applied.
            OsObjectBuilder builder = new OsObjectBuilder(table, flags);
            // Add all non-"object reference" fields
            builder.addString(columnInfo.groupIdColKey, unmanagedSource.realmGet$groupId());
            builder.addString(columnInfo.displayNameColKey, unmanagedSource.realmGet$displayName());
            builder.addString(columnInfo.shortDescriptionColKey, unmanagedSource.realmGet$shortDescription());
            builder.addString(columnInfo.avatarUrlColKey, unmanagedSource.realmGet$avatarUrl());
            builder.addStringList(columnInfo.roomIdsColKey, unmanagedSource.realmGet$roomIds());
            builder.addStringList(columnInfo.userIdsColKey, unmanagedSource.realmGet$userIds());
            builder.addString(columnInfo.membershipStrColKey, unmanagedSource.realmGet$membershipStr());

            // The row is created from all the collected values in one step, and only then is a
            // proxy bound to it.
            Row row = builder.createNewObject();
            org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy managedCopy = newProxyInstance(realm, row);
            cache.put(newObject, managedCopy);

            return managedCopy;
        }
    }

    /**
     * Writes one object as a new row and returns its object key, without building a proxy. A
     * managed, non-frozen object with the same Realm path returns its existing key untouched. An
     * existing row with the same groupId is rejected through throwDuplicatePrimaryKeyException
     * instead of being updated.
     */
    public static long insert(Realm realm, GroupSummaryEntity object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null && cachedRealmObject.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return cachedRealmObject.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        // Works on the native table pointer directly, which is why the column info is fetched here
        // instead of using a proxy's copy.
        Table table = realm.getTable(GroupSummaryEntity.class);
        long tableNativePtr = table.getNativePtr();
        GroupSummaryEntityColumnInfo columnInfo = (GroupSummaryEntityColumnInfo) realm.getSchema().getColumnInfo(GroupSummaryEntity.class);
        long pkColumnKey = columnInfo.groupIdColKey;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$groupId();
        // A null key skips the lookup and goes straight to row creation with a null key.
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
        }
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Records the new key under the source object so callers can resolve references to it.
        cache.put(object, rowIndex);
        String realmGet$displayName = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$displayName();
        // Null scalars are skipped, leaving the new row's initial cell value; the final false
        // writes the value as a real one, not a default.
        if (realmGet$displayName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.displayNameColKey, rowIndex, realmGet$displayName, false);
        }
        String realmGet$shortDescription = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$shortDescription();
        if (realmGet$shortDescription != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.shortDescriptionColKey, rowIndex, realmGet$shortDescription, false);
        }
        String realmGet$avatarUrl = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$avatarUrl();
        if (realmGet$avatarUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.avatarUrlColKey, rowIndex, realmGet$avatarUrl, false);
        }

        RealmList<String> roomIdsList = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$roomIds();
        // A null list writes nothing; otherwise each element is appended in order, with nulls kept
        // as null elements.
        if (roomIdsList != null) {
            OsList roomIdsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.roomIdsColKey);
            for (String roomIdsItem : roomIdsList) {
                if (roomIdsItem == null) {
                    roomIdsOsList.addNull();
                } else {
                    roomIdsOsList.addString(roomIdsItem);
                }
            }
        }

        RealmList<String> userIdsList = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$userIds();
        if (userIdsList != null) {
            OsList userIdsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.userIdsColKey);
            for (String userIdsItem : userIdsList) {
                if (userIdsItem == null) {
                    userIdsOsList.addNull();
                } else {
                    userIdsOsList.addString(userIdsItem);
                }
            }
        }

        String realmGet$membershipStr = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$membershipStr();
        if (realmGet$membershipStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.membershipStrColKey, rowIndex, realmGet$membershipStr, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insert: resolves table and column info once, then writes each object not
     * already in the cache. Duplicates inside the iterator are therefore written only once, while
     * any key already in the table still raises the duplicate-key exception.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(GroupSummaryEntity.class);
        long tableNativePtr = table.getNativePtr();
        GroupSummaryEntityColumnInfo columnInfo = (GroupSummaryEntityColumnInfo) realm.getSchema().getColumnInfo(GroupSummaryEntity.class);
        long pkColumnKey = columnInfo.groupIdColKey;
        GroupSummaryEntity object = null;
        while (objects.hasNext()) {
            object = (GroupSummaryEntity) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
                    // A managed object from the same Realm path is only recorded with its current
                    // key and nothing is written.
                    if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null && cachedRealmObject.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, cachedRealmObject.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                long rowIndex = Table.NO_MATCH;
                Object primaryKeyValue = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$groupId();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                } else {
                    // Unlike insertOrUpdate, a matching row is an error rather than a target for
                    // overwriting.
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                String realmGet$displayName = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$displayName();
                if (realmGet$displayName != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.displayNameColKey, rowIndex, realmGet$displayName, false);
                }
                String realmGet$shortDescription = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$shortDescription();
                if (realmGet$shortDescription != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.shortDescriptionColKey, rowIndex, realmGet$shortDescription, false);
                }
                String realmGet$avatarUrl = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$avatarUrl();
                if (realmGet$avatarUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.avatarUrlColKey, rowIndex, realmGet$avatarUrl, false);
                }

                RealmList<String> roomIdsList = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$roomIds();
                if (roomIdsList != null) {
                    OsList roomIdsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.roomIdsColKey);
                    for (String roomIdsItem : roomIdsList) {
                        if (roomIdsItem == null) {
                            roomIdsOsList.addNull();
                        } else {
                            roomIdsOsList.addString(roomIdsItem);
                        }
                    }
                }

                RealmList<String> userIdsList = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$userIds();
                if (userIdsList != null) {
                    OsList userIdsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.userIdsColKey);
                    for (String userIdsItem : userIdsList) {
                        if (userIdsItem == null) {
                            userIdsOsList.addNull();
                        } else {
                            userIdsOsList.addString(userIdsItem);
                        }
                    }
                }

                String realmGet$membershipStr = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$membershipStr();
                if (realmGet$membershipStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.membershipStrColKey, rowIndex, realmGet$membershipStr, false);
                }
            }
        }
    }

    /**
     * Like insert, but an existing row with the same groupId is reused and overwritten instead of
     * rejected. Every column is written: nulls become explicit null cells and both lists are
     * cleared before refilling. For example, a row holding roomIds [a, b] written from an object
     * whose roomIds is null ends with an empty list.
     */
    public static long insertOrUpdate(Realm realm, GroupSummaryEntity object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
            if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null && cachedRealmObject.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return cachedRealmObject.realmGet$proxyState().getRow$realm().getObjectKey();
            }
        }
        Table table = realm.getTable(GroupSummaryEntity.class);
        long tableNativePtr = table.getNativePtr();
        GroupSummaryEntityColumnInfo columnInfo = (GroupSummaryEntityColumnInfo) realm.getSchema().getColumnInfo(GroupSummaryEntity.class);
        long pkColumnKey = columnInfo.groupIdColKey;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$groupId();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
        }
        // Only creates a row when the lookup failed; a found row is updated in place by the writes
        // below.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        String realmGet$displayName = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$displayName();
        if (realmGet$displayName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.displayNameColKey, rowIndex, realmGet$displayName, false);
        } else {
            // Null is written explicitly here, unlike insert, so a stale value in a reused row
            // does not survive.
            Table.nativeSetNull(tableNativePtr, columnInfo.displayNameColKey, rowIndex, false);
        }
        String realmGet$shortDescription = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$shortDescription();
        if (realmGet$shortDescription != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.shortDescriptionColKey, rowIndex, realmGet$shortDescription, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.shortDescriptionColKey, rowIndex, false);
        }
        String realmGet$avatarUrl = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$avatarUrl();
        if (realmGet$avatarUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.avatarUrlColKey, rowIndex, realmGet$avatarUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.avatarUrlColKey, rowIndex, false);
        }

        OsList roomIdsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.roomIdsColKey);
        // Clearing first gives replace semantics on reused rows; without it the new elements would
        // be appended to the old ones.
        roomIdsOsList.removeAll();
        RealmList<String> roomIdsList = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$roomIds();
        if (roomIdsList != null) {
            for (String roomIdsItem : roomIdsList) {
                if (roomIdsItem == null) {
                    roomIdsOsList.addNull();
                } else {
                    roomIdsOsList.addString(roomIdsItem);
                }
            }
        }

        OsList userIdsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.userIdsColKey);
        userIdsOsList.removeAll();
        RealmList<String> userIdsList = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$userIds();
        if (userIdsList != null) {
            for (String userIdsItem : userIdsList) {
                if (userIdsItem == null) {
                    userIdsOsList.addNull();
                } else {
                    userIdsOsList.addString(userIdsItem);
                }
            }
        }

        String realmGet$membershipStr = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$membershipStr();
        if (realmGet$membershipStr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.membershipStrColKey, rowIndex, realmGet$membershipStr, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.membershipStrColKey, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate: the same overwrite rules apply to each object not yet in the
     * cache, with table and column info resolved once for the whole iterator.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(GroupSummaryEntity.class);
        long tableNativePtr = table.getNativePtr();
        GroupSummaryEntityColumnInfo columnInfo = (GroupSummaryEntityColumnInfo) realm.getSchema().getColumnInfo(GroupSummaryEntity.class);
        long pkColumnKey = columnInfo.groupIdColKey;
        GroupSummaryEntity object = null;
        while (objects.hasNext()) {
            object = (GroupSummaryEntity) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
                    final RealmObjectProxy cachedRealmObject = (RealmObjectProxy) object;
                    // Same-path managed objects are recorded with their existing key and skipped.
                    if (cachedRealmObject.realmGet$proxyState().getRealm$realm() != null && cachedRealmObject.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, cachedRealmObject.realmGet$proxyState().getRow$realm().getObjectKey());
                        continue;
                    }
                }
                long rowIndex = Table.NO_MATCH;
                Object primaryKeyValue = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$groupId();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, (String)primaryKeyValue);
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
                }
                cache.put(object, rowIndex);
                String realmGet$displayName = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$displayName();
                if (realmGet$displayName != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.displayNameColKey, rowIndex, realmGet$displayName, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.displayNameColKey, rowIndex, false);
                }
                String realmGet$shortDescription = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$shortDescription();
                if (realmGet$shortDescription != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.shortDescriptionColKey, rowIndex, realmGet$shortDescription, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.shortDescriptionColKey, rowIndex, false);
                }
                String realmGet$avatarUrl = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$avatarUrl();
                if (realmGet$avatarUrl != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.avatarUrlColKey, rowIndex, realmGet$avatarUrl, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.avatarUrlColKey, rowIndex, false);
                }

                OsList roomIdsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.roomIdsColKey);
                // The list is cleared on every written row, created or reused, before the source
                // elements are appended.
                roomIdsOsList.removeAll();
                RealmList<String> roomIdsList = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$roomIds();
                if (roomIdsList != null) {
                    for (String roomIdsItem : roomIdsList) {
                        if (roomIdsItem == null) {
                            roomIdsOsList.addNull();
                        } else {
                            roomIdsOsList.addString(roomIdsItem);
                        }
                    }
                }

                OsList userIdsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.userIdsColKey);
                userIdsOsList.removeAll();
                RealmList<String> userIdsList = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$userIds();
                if (userIdsList != null) {
                    for (String userIdsItem : userIdsList) {
                        if (userIdsItem == null) {
                            userIdsOsList.addNull();
                        } else {
                            userIdsOsList.addString(userIdsItem);
                        }
                    }
                }

                String realmGet$membershipStr = ((org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) object).realmGet$membershipStr();
                if (realmGet$membershipStr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.membershipStrColKey, rowIndex, realmGet$membershipStr, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.membershipStrColKey, rowIndex, false);
                }
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed row, returning null past maxDepth or for a null input.
     * The cache records the shallowest depth at which each source was copied: a source met again
     * at the same or a greater depth returns the earlier copy, while one met at a smaller depth is
     * refilled. For example, a source first copied at depth 2 and met again at depth 1 has its
     * copy refilled and minDepth set to 1.
     */
    public static GroupSummaryEntity createDetachedCopy(GroupSummaryEntity realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = (CacheData) cache.get(realmObject);
        GroupSummaryEntity unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new GroupSummaryEntity();
            // Cached before the fields are filled, so a reference back to this source during the
            // copy resolves to this same instance.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (GroupSummaryEntity)cachedObject.object;
            }
            // The existing instance is refilled in place instead of replaced, so references that
            // already point to it stay valid.
            unmanagedObject = (GroupSummaryEntity) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface unmanagedCopy = (org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) unmanagedObject;
        org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface realmSource = (org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) realmObject;
        Realm realm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        unmanagedCopy.realmSet$groupId(realmSource.realmGet$groupId());
        unmanagedCopy.realmSet$displayName(realmSource.realmGet$displayName());
        unmanagedCopy.realmSet$shortDescription(realmSource.realmGet$shortDescription());
        unmanagedCopy.realmSet$avatarUrl(realmSource.realmGet$avatarUrl());

        // Deep copy of roomIds
        unmanagedCopy.realmSet$roomIds(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$roomIds().addAll(realmSource.realmGet$roomIds());

        // Deep copy of userIds
        unmanagedCopy.realmSet$userIds(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$userIds().addAll(realmSource.realmGet$userIds());
        unmanagedCopy.realmSet$membershipStr(realmSource.realmGet$membershipStr());

        return unmanagedObject;
    }

    /**
     * Overwrites every column of the existing managed row from newObject and returns the same
     * managed realmObject. The builder collects all seven values, primary key and both whole lists
     * included, and updateExistingTopLevelObject applies them to the row matched by key, so the
     * lists are replaced rather than merged.
     */
    static GroupSummaryEntity update(Realm realm, GroupSummaryEntityColumnInfo columnInfo, GroupSummaryEntity realmObject, GroupSummaryEntity newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface realmObjectTarget = (org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) realmObject;
        org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface realmObjectSource = (org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxyInterface) newObject;
        Table table = realm.getTable(GroupSummaryEntity.class);
        // Import flags go to the builder as in copy, so both paths handle values the same way.
        OsObjectBuilder builder = new OsObjectBuilder(table, flags);
        builder.addString(columnInfo.groupIdColKey, realmObjectSource.realmGet$groupId());
        builder.addString(columnInfo.displayNameColKey, realmObjectSource.realmGet$displayName());
        builder.addString(columnInfo.shortDescriptionColKey, realmObjectSource.realmGet$shortDescription());
        builder.addString(columnInfo.avatarUrlColKey, realmObjectSource.realmGet$avatarUrl());
        builder.addStringList(columnInfo.roomIdsColKey, realmObjectSource.realmGet$roomIds());
        builder.addStringList(columnInfo.userIdsColKey, realmObjectSource.realmGet$userIds());
        builder.addString(columnInfo.membershipStrColKey, realmObjectSource.realmGet$membershipStr());
        builder.updateExistingTopLevelObject();
        return realmObject;
    }

    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // A deleted or closed object prints a fixed marker instead of reading columns that would
        // fail.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        // Lists are shown only by size; a row with two room ids prints
        // {roomIds:RealmList<String>[2]}.
        StringBuilder stringBuilder = new StringBuilder("GroupSummaryEntity = proxy[");
        stringBuilder.append("{groupId:");
        stringBuilder.append(realmGet$groupId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{displayName:");
        stringBuilder.append(realmGet$displayName());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shortDescription:");
        stringBuilder.append(realmGet$shortDescription());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{avatarUrl:");
        stringBuilder.append(realmGet$avatarUrl());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{roomIds:");
        stringBuilder.append("RealmList<String>[").append(realmGet$roomIds().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{userIds:");
        stringBuilder.append("RealmList<String>[").append(realmGet$userIds().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{membershipStr:");
        stringBuilder.append(realmGet$membershipStr() != null ? realmGet$membershipStr() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    @Override
    public int hashCode() {
        // Hash built from Realm path, table name and object key, the same data equals compares, so
        // equal proxies share a hash.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit key into an int by XOR of its high and low halves; key 5 gives 5, and
        // key 2^32 gives 1.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only the exact same proxy class can be equal; an unmanaged GroupSummaryEntity never
        // equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;
        org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy aGroupSummaryEntity = (org_gallarel_android_sdk_internal_database_model_GroupSummaryEntityRealmProxy)o;

        BaseRealm otherRealm = aGroupSummaryEntity.proxyState.getRealm$realm();
        BaseRealm thisRealm = proxyState.getRealm$realm();
        String path = thisRealm.getPath();
        String otherPath = otherRealm.getPath();
        // Proxies from different files, or with different frozen state, are never equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;
        if (thisRealm.isFrozen() != otherRealm.isFrozen()) return false;
        // Two proxies on the same row but read at different Realm versions count as different
        // objects.
        if (!thisRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aGroupSummaryEntity.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // After path, version and table match, identity comes down to the row's object key.
        if (proxyState.getRow$realm().getObjectKey() != aGroupSummaryEntity.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
