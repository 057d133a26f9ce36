/*
 * Maps a ChunkEntity onto a row of a Realm table. Each getter reads a column through a key cached
 * in ChunkEntityColumnInfo. Each setter writes through the table while the proxy is still being
 * built, and through the row after that. Static helpers build the expected schema, create objects
 * from JSON objects or JSON streams, copy unmanaged graphs into a realm, bulk-insert them, and
 * make depth-limited detached copies. A proxy takes its realm, row, column info and default-value
 * settings from the thread-local BaseRealm.objectContext, which newProxyInstance fills before
 * construction and clears after. The two link lists and the room backlink are cached on the proxy
 * when first read.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.gallarel.android.sdk.internal.database.model.ChunkEntity;
import org.gallarel.android.sdk.internal.database.model.EventEntity;
import org.gallarel.android.sdk.internal.database.model.RoomEntity;
import org.gallarel.android.sdk.internal.database.model.TimelineEventEntity;

/**
 * Stands in for ChunkEntity on managed objects: every overridden realmGet$/realmSet$ accessor goes
 * to the underlying row instead of a Java field. The constructor takes no realm or row, so
 * instances are meant to come from newProxyInstance, which puts them in the thread-local context
 * first.
 */
public class org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxy extends org.gallarel.android.sdk.internal.database.model.ChunkEntity
    implements RealmObjectProxy, org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface {

    /**
     * Holds one column key per persisted field of the ChunkEntity table. The keys are looked up by
     * name once from the schema, so each accessor and each copy/insert helper can address its
     * column directly by key.
     */
    static final class ChunkEntityColumnInfo extends ColumnInfo {
        /**
         * Column keys for the seven persisted fields. They are set by the schema constructor or
         * copied from another instance by copy(src, dst), and read by every accessor and by the
         * static copy and insert helpers.
         */
        long prevTokenColKey;
        long nextTokenColKey;
        long stateEventsColKey;
        long timelineEventsColKey;
        long numberOfTimelineEventsColKey;
        long isLastForwardColKey;
        long isLastBackwardColKey;

        ChunkEntityColumnInfo(OsSchemaInfo schemaInfo) {
            // The capacity of seven matches the seven persisted properties registered below. The
            // backlink added at the end has no column key here.
            super(7);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("ChunkEntity");
            this.prevTokenColKey = addColumnDetails("prevToken", "prevToken", objectSchemaInfo);
            this.nextTokenColKey = addColumnDetails("nextToken", "nextToken", objectSchemaInfo);
            this.stateEventsColKey = addColumnDetails("stateEvents", "stateEvents", objectSchemaInfo);
            this.timelineEventsColKey = addColumnDetails("timelineEvents", "timelineEvents", objectSchemaInfo);
            this.numberOfTimelineEventsColKey = addColumnDetails("numberOfTimelineEvents", "numberOfTimelineEvents", objectSchemaInfo);
            this.isLastForwardColKey = addColumnDetails("isLastForward", "isLastForward", objectSchemaInfo);
            this.isLastBackwardColKey = addColumnDetails("isLastBackward", "isLastBackward", objectSchemaInfo);
            // Registers the computed room property. It lists the RoomEntity objects whose chunks
            // list links to this object, and realmGet$room queries it by that same class and field
            // name.
            addBacklinkDetails(schemaInfo, "room", "RoomEntity", "chunks");
        }

        /**
         * Copy constructor used by copy(boolean). super copies the base mapping and the mutability
         * flag, then copy(src, this) moves the seven keys over.
         */
        ChunkEntityColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new ChunkEntityColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final ChunkEntityColumnInfo src = (ChunkEntityColumnInfo) rawSrc;
            final ChunkEntityColumnInfo dst = (ChunkEntityColumnInfo) rawDst;
            dst.prevTokenColKey = src.prevTokenColKey;
            dst.nextTokenColKey = src.nextTokenColKey;
            dst.stateEventsColKey = src.stateEventsColKey;
            dst.timelineEventsColKey = src.timelineEventsColKey;
            dst.numberOfTimelineEventsColKey = src.numberOfTimelineEventsColKey;
            dst.isLastForwardColKey = src.isLastForwardColKey;
            dst.isLastBackwardColKey = src.isLastBackwardColKey;
        }
    }

    private static final String NO_ALIAS = "";
    /**
     * Set once by realm$injectObjectContext and used by every accessor to find column keys.
     */
    private ChunkEntityColumnInfo columnInfo;
    /**
     * Holds the realm, the row and the construction flags for this proxy. It is null until
     * realm$injectObjectContext runs, and that method treats non-null as already initialised.
     */
    private ProxyState<ChunkEntity> proxyState;
    /**
     * Lazily created caches: each stays null until its getter first runs, and is then returned on
     * every later call for the life of the proxy.
     */
    private RealmList<EventEntity> stateEventsRealmList;
    private RealmList<TimelineEventEntity> timelineEventsRealmList;
    private RealmResults<RoomEntity> roomBacklinks;

    /**
     * Built once when the class is initialised and shared by every call to
     * getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxy() {
        // The body calls proxyState directly, so proxyState must already be non-null when it runs.
        // Marking construction finished switches every setter from the unchecked table path to the
        // validated row path.
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        if (this.proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast assumes the context currently holds ChunkEntity column info.
        this.columnInfo = (ChunkEntityColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<ChunkEntity>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @Override
    public String realmGet$prevToken() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.prevTokenColKey);
    }

    @Override
    public void realmSet$prevToken(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }

            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                // The final true marks the write as a default value rather than a normal change.
                row$realm.getTable().setNull(columnInfo.prevTokenColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.prevTokenColKey, row$realm.getObjectKey(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.prevTokenColKey);
            } else {
                proxyState.getRow$realm().setString(columnInfo.prevTokenColKey, value);
            }
        }
    }

    @Override
    public String realmGet$nextToken() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.nextTokenColKey);
    }

    @Override
    public void realmSet$nextToken(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }

            final Row row$realm = proxyState.getRow$realm();
            if (value == null) {
                row$realm.getTable().setNull(columnInfo.nextTokenColKey, row$realm.getObjectKey(), true);
            } else {
                row$realm.getTable().setString(columnInfo.nextTokenColKey, row$realm.getObjectKey(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.nextTokenColKey);
            } else {
                proxyState.getRow$realm().setString(columnInfo.nextTokenColKey, value);
            }
        }
    }

    @Override
    public RealmList<EventEntity> realmGet$stateEvents() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (stateEventsRealmList != null) {
            return stateEventsRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.stateEventsColKey);
            stateEventsRealmList = new RealmList<EventEntity>(EventEntity.class, osList, proxyState.getRealm$realm());
            return stateEventsRealmList;
        }
    }

    @Override
    public void realmSet$stateEvents(RealmList<EventEntity> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("stateEvents")) {
                return;
            }
            if (value != null && !value.isManaged()) {
                // The cast assumes the proxy belongs to a Realm and not another BaseRealm subtype;
                // copyToRealm is taken from it.
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<EventEntity> original = value;
                value = new RealmList<EventEntity>();
                for (EventEntity item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        // Fetches the stored list fresh from the row instead of using stateEventsRealmList, so
        // this works before the getter cache exists.
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.stateEventsColKey);
        // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are
        // the same.
        if (value != null && value.size() == osList.size()) {
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                EventEntity linkedObject = value.get(i);
                // Each item is checked before it is cast to RealmObjectProxy and its object key is
                // read, so an unsuitable item fails with the checker's exception rather than a
                // ClassCastException or a bad key.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // Reached when sizes differ or value is null. Example: 2 stored links and a 5-item
            // value means clear, then append the 5 keys in order.
            osList.removeAll();
            // A null value therefore empties the stored list instead of failing.
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                EventEntity linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    @Override
    public RealmList<TimelineEventEntity> realmGet$timelineEvents() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (timelineEventsRealmList != null) {
            return timelineEventsRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.timelineEventsColKey);
            timelineEventsRealmList = new RealmList<TimelineEventEntity>(TimelineEventEntity.class, osList,
                    proxyState.getRealm$realm());
            return timelineEventsRealmList;
        }
    }

    @Override
    public void realmSet$timelineEvents(RealmList<TimelineEventEntity> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("timelineEvents")) {
                return;
            }
            if (value != null && !value.isManaged()) {
                // Unmanaged TimelineEventEntity items are copied into the realm here so the link
                // list below only receives object keys of managed rows.
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<TimelineEventEntity> original = value;
                value = new RealmList<TimelineEventEntity>();
                for (TimelineEventEntity item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.timelineEventsColKey);
        // For lists of equal lengths, we need to set each element directly as clearing the receiver list can be wrong if the input and target list are
        // the same.
        if (value != null && value.size() == osList.size()) {
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                TimelineEventEntity linkedObject = value.get(i);
                // Validates each item before its row key is read and stored at slot i.
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                TimelineEventEntity linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    @Override
    public long realmGet$numberOfTimelineEvents() {
        proxyState.getRealm$realm().checkIfValid();
        return (long) proxyState.getRow$realm().getLong(columnInfo.numberOfTimelineEventsColKey);
    }

    @Override
    public void realmSet$numberOfTimelineEvents(long value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setLong(columnInfo.numberOfTimelineEventsColKey, row$realm.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.numberOfTimelineEventsColKey, value);
        }
    }

    @Override
    public boolean realmGet$isLastForward() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isLastForwardColKey);
    }

    @Override
    public void realmSet$isLastForward(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setBoolean(columnInfo.isLastForwardColKey, row$realm.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setBoolean(columnInfo.isLastForwardColKey, value);
        }
    }

    @Override
    public boolean realmGet$isLastBackward() {
        proxyState.getRealm$realm().checkIfValid();
        return (boolean) proxyState.getRow$realm().getBoolean(columnInfo.isLastBackwardColKey);
    }

    @Override
    public void realmSet$isLastBackward(boolean value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row$realm = proxyState.getRow$realm();
            row$realm.getTable().setBoolean(columnInfo.isLastBackwardColKey, row$realm.getObjectKey(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setBoolean(columnInfo.isLastBackwardColKey, value);
        }
    }

    @Override
    public RealmResults<RoomEntity> realmGet$room() {
        final BaseRealm realm = proxyState.getRealm$realm();
        realm.checkIfValid();
        proxyState.getRow$realm().checkIfAttached();
        if (roomBacklinks == null) {
            roomBacklinks = RealmResults.createBacklinkResults(realm, proxyState.getRow$realm(),
                    RoomEntity.class, "chunks");
        }
        return roomBacklinks;
    }

    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The counts 7 and 1 must equal the persisted and computed properties added below, and
        // "ChunkEntity" must match the class name used by the column info lookup.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder(NO_ALIAS, "ChunkEntity", false, 7, 1);
        // The three trailing flags are primary key, indexed and required. The tokens are indexed
        // and nullable, the count is required, and both booleans are indexed and required, which
        // matches the null handling in the JSON readers.
        builder.addPersistedProperty(NO_ALIAS, "prevToken", RealmFieldType.STRING, false, true, false);
        builder.addPersistedProperty(NO_ALIAS, "nextToken", RealmFieldType.STRING, false, true, false);
        builder.addPersistedLinkProperty(NO_ALIAS, "stateEvents", RealmFieldType.LIST, "EventEntity");
        builder.addPersistedLinkProperty(NO_ALIAS, "timelineEvents", RealmFieldType.LIST, "TimelineEventEntity");
        builder.addPersistedProperty(NO_ALIAS, "numberOfTimelineEvents", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty(NO_ALIAS, "isLastForward", RealmFieldType.BOOLEAN, false, true, true);
        builder.addPersistedProperty(NO_ALIAS, "isLastBackward", RealmFieldType.BOOLEAN, false, true, true);
        // The computed backlink declared here is the one ChunkEntityColumnInfo registers and
        // realmGet$room queries.
        builder.addComputedLinkProperty("room", "RoomEntity", "chunks");
        return builder.build();
    }

    /**
     * Returns the shared instance built at class initialisation rather than a new one.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Each call looks up the column keys afresh from the given schema.
     */
    public static ChunkEntityColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ChunkEntityColumnInfo(schemaInfo);
    }

    /**
     * The same name is used for the schema lookup, the builder and ClassNameHelper.
     */
    public static String getSimpleClassName() {
        return "ChunkEntity";
    }

    /**
     * Exposes the internal table class name as a compile-time constant.
     */
    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "ChunkEntity";
    }

    /**
     * Creates a new managed object before reading any field, then applies only the keys present in
     * the JSON; absent keys keep whatever the object had after creation. List keys present in the
     * JSON are added to the excluded fields, so the list setters skip default values for them
     * during creation and the JSON content fills them. A null for a non-nullable key throws
     * IllegalArgumentException after the object already exists, so only the caller's transaction
     * decides whether it stays. Nested items are created recursively with the same update flag.
     */
    public static ChunkEntity createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
            boolean update) throws JSONException {
        // Sized for the two list fields, the only ones that can be excluded.
        final List<String> excludeFields = new ArrayList<String>(2);
        if (json.has("stateEvents")) {
            excludeFields.add("stateEvents");
        }
        if (json.has("timelineEvents")) {
            excludeFields.add("timelineEvents");
        }
        // true here is the accept-default-values flag, so the defaults of the non-excluded fields
        // are written during creation.
        ChunkEntity obj = realm.createObjectInternal(ChunkEntity.class, true, excludeFields);
        final org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface objProxy =
                (org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) obj;
        if (json.has("prevToken")) {
            if (json.isNull("prevToken")) {
                objProxy.realmSet$prevToken(null);
            } else {
                // getString throws JSONException if the key cannot be read as a string.
                objProxy.realmSet$prevToken((String) json.getString("prevToken"));
            }
        }
        if (json.has("nextToken")) {
            if (json.isNull("nextToken")) {
                objProxy.realmSet$nextToken(null);
            } else {
                objProxy.realmSet$nextToken((String) json.getString("nextToken"));
            }
        }
        if (json.has("stateEvents")) {
            if (json.isNull("stateEvents")) {
                // An explicit JSON null empties the stored list, because the setter clears it and
                // returns.
                objProxy.realmSet$stateEvents(null);
            } else {
                // Clears first so the list ends up holding exactly the array's items in array
                // order. Example: an array of 3 objects gives 3 links, each created or updated by
                // the EventEntity JSON reader.
                objProxy.realmGet$stateEvents().clear();
                JSONArray array = json.getJSONArray("stateEvents");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    EventEntity stateEventsItem = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                            .createOrUpdateUsingJsonObject(realm, item, update);
                    objProxy.realmGet$stateEvents().add(stateEventsItem);
                }
            }
        }
        if (json.has("timelineEvents")) {
            if (json.isNull("timelineEvents")) {
                objProxy.realmSet$timelineEvents(null);
            } else {
                // Same clear-and-append as stateEvents. Each array element must be a JSON object,
                // or getJSONObject throws.
                objProxy.realmGet$timelineEvents().clear();
                JSONArray array = json.getJSONArray("timelineEvents");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    TimelineEventEntity timelineEventsItem = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                            .createOrUpdateUsingJsonObject(realm, item, update);
                    objProxy.realmGet$timelineEvents().add(timelineEventsItem);
                }
            }
        }
        if (json.has("numberOfTimelineEvents")) {
            if (json.isNull("numberOfTimelineEvents")) {
                // The column is required, so a JSON null cannot be stored and is rejected instead
                // of being turned into 0.
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field 'numberOfTimelineEvents' to null.");
            } else {
                // getLong throws JSONException when the value cannot be read as a number.
                objProxy.realmSet$numberOfTimelineEvents((long) json.getLong("numberOfTimelineEvents"));
            }
        }
        if (json.has("isLastForward")) {
            if (json.isNull("isLastForward")) {
                // A null for a required boolean is rejected rather than treated as false.
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field 'isLastForward' to null.");
            } else {
                objProxy.realmSet$isLastForward((boolean) json.getBoolean("isLastForward"));
            }
        }
        if (json.has("isLastBackward")) {
            if (json.isNull("isLastBackward")) {
                throw new IllegalArgumentException(
                        "Trying to set non-nullable field 'isLastBackward' to null.");
            } else {
                objProxy.realmSet$isLastBackward((boolean) json.getBoolean("isLastBackward"));
            }
        }
        return obj;
    }

    /**
     * Builds an unmanaged ChunkEntity while reading keys in stream order, and copies it into the
     * realm only after the closing brace. A parse error therefore leaves nothing of this object in
     * the realm. If a key appears twice, the later value wins; for lists, the later array replaces
     * the earlier one.
     */
    public static ChunkEntity createUsingJsonStream(Realm realm,
            JsonReader reader) throws IOException {
        final ChunkEntity obj = new ChunkEntity();
        final org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface objProxy =
                (org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) obj;
        // Requires the reader to be positioned at the start of an object, otherwise beginObject
        // throws.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("prevToken")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$prevToken((String) reader.nextString());
                } else {
                    // The null token must be consumed before moving on, or the next nextName call
                    // would find a value instead of a name.
                    reader.skipValue();
                    objProxy.realmSet$prevToken(null);
                }
            } else if (name.equals("nextToken")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$nextToken((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$nextToken(null);
                }
            } else if (name.equals("stateEvents")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$stateEvents(null);
                } else {
                    // A fresh empty list is set before reading the array, so items are appended to
                    // it and any list read earlier for a repeated key is dropped.
                    objProxy.realmSet$stateEvents(new RealmList<EventEntity>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each nested call consumes exactly one object from the array, and the
                        // loop ends when the reader reports the array's end.
                        EventEntity item = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                                .createUsingJsonStream(realm, reader);
                        objProxy.realmGet$stateEvents().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("timelineEvents")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$timelineEvents(null);
                } else {
                    objProxy.realmSet$timelineEvents(new RealmList<TimelineEventEntity>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        TimelineEventEntity item = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                                .createUsingJsonStream(realm, reader);
                        objProxy.realmGet$timelineEvents().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("numberOfTimelineEvents")) {
                if (reader.peek() == JsonToken.NULL) {
                    // The null token is consumed before the throw, leaving the reader past this
                    // value. The read still stops with IllegalArgumentException.
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field 'numberOfTimelineEvents' to null.");
                } else {
                    objProxy.realmSet$numberOfTimelineEvents((long) reader.nextLong());
                }
            } else if (name.equals("isLastForward")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field 'isLastForward' to null.");
                } else {
                    // nextBoolean throws if the token is not a JSON boolean.
                    objProxy.realmSet$isLastForward((boolean) reader.nextBoolean());
                }
            } else if (name.equals("isLastBackward")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException(
                            "Trying to set non-nullable field 'isLastBackward' to null.");
                } else {
                    objProxy.realmSet$isLastBackward((boolean) reader.nextBoolean());
                }
            } else {
                // Unknown names are skipped together with their whole value, including nested
                // objects or arrays.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Copies the unmanaged object and its lists into the realm and returns the managed copy.
        return realm.copyToRealm(obj);
    }

    static org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxy newProxyInstance(
            BaseRealm realm, Row row) {
        // Ignore default values to avoid creating unexpected objects from RealmModel/RealmList fields
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The context is filled before construction because the proxy reads it in
        // realm$injectObjectContext. false turns off default values, so setter calls during
        // construction leave the built row untouched, and the empty list excludes nothing.
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(ChunkEntity.class), false, Collections.<String> emptyList());
        org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxy obj = new org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxy();
        // Clearing right after construction keeps a later construction on this thread from binding
        // to the same realm and row.
        objectContext.clear();
        return obj;
    }

    public static ChunkEntity copyOrUpdate(Realm realm, ChunkEntityColumnInfo columnInfo,
            ChunkEntity object, boolean update, Map<RealmModel, RealmObjectProxy> cache,
            Set<ImportFlag> flags) {
        if (object instanceof RealmObjectProxy && !RealmObject
                .isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null) {
            final BaseRealm otherRealm = (
                    (RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
            if (otherRealm.threadId != realm.threadId) {
                throw new IllegalArgumentException(
                        "Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
            }
            if (otherRealm.getPath().equals(realm.getPath())) {
                return object;
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache holds copies made earlier in the same operation, so an object reachable twice
        // in the graph becomes one row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (ChunkEntity) cachedRealmObject;
        } else {
            return copy(realm, columnInfo, object, update, cache, flags);
        }
    }

    public static ChunkEntity copy(Realm realm, ChunkEntityColumnInfo columnInfo,
            ChunkEntity newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache,
            Set<ImportFlag> flags) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (ChunkEntity) cachedRealmObject;
        } else {
            final org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface realmObjectSource =
                    (org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) newObject;
            Table table = realm.getTable(ChunkEntity.class);
            // flags is passed to the builder, which applies the import flags to this row's scalar
            // writes.
            OsObjectBuilder builder = new OsObjectBuilder(table, flags);

            // Add all non-"object reference" fields
            builder.addString(columnInfo.prevTokenColKey, realmObjectSource.realmGet$prevToken());
            builder.addString(columnInfo.nextTokenColKey, realmObjectSource.realmGet$nextToken());
            builder.addInteger(columnInfo.numberOfTimelineEventsColKey, realmObjectSource.realmGet$numberOfTimelineEvents());
            builder.addBoolean(columnInfo.isLastForwardColKey, realmObjectSource.realmGet$isLastForward());
            builder.addBoolean(columnInfo.isLastBackwardColKey, realmObjectSource.realmGet$isLastBackward());

            // Create the underlying object and cache it before setting any object/objectlist references
            // This is needed for cyclic references in the model graph and for multiple references to same object
            org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxy realmObjectCopy =
                    newProxyInstance(realm, builder.createNewObject());
            // Putting the copy in the cache before the lists are filled lets a cycle back to this
            // object reuse the copy instead of recursing forever.
            cache.put(newObject, realmObjectCopy);
            RealmList<EventEntity> stateEventsList = realmObjectSource
                    .realmGet$stateEvents();
            if (stateEventsList != null) {
                RealmList<EventEntity> stateEventsRealmList = realmObjectCopy
                        .realmGet$stateEvents();
                // The new row's list is cleared before appending, so it holds only the source
                // items in source order.
                stateEventsRealmList.clear();
                for (int i = 0; i < stateEventsList.size(); i++) {
                    EventEntity stateEventsItem = stateEventsList.get(i);
                    // Example: a source list [e, e] copies e once; the second slot finds it in the
                    // cache and links the same row, giving 2 links to 1 EventEntity.
                    EventEntity cacheitem = (EventEntity) cache.get(stateEventsItem);
                    if (cacheitem != null) {
                        stateEventsRealmList.add((EventEntity) cacheitem);
                    } else {
                        stateEventsRealmList
                                .add(org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                                        .copyOrUpdate(realm, (org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy.EventEntityColumnInfo) realm
                                                        .getSchema()
                                                        .getColumnInfo(
                                                                EventEntity.class),
                                                stateEventsItem, update, cache, flags));
                    }
                }
            }
            RealmList<TimelineEventEntity> timelineEventsList = realmObjectSource
                    .realmGet$timelineEvents();
            // Same copy-or-reuse loop as stateEvents, using the TimelineEventEntity column info
            // fetched from the schema for each uncached item.
            if (timelineEventsList != null) {
                RealmList<TimelineEventEntity> timelineEventsRealmList = realmObjectCopy
                        .realmGet$timelineEvents();
                timelineEventsRealmList.clear();
                for (int i = 0; i < timelineEventsList.size(); i++) {
                    TimelineEventEntity timelineEventsItem = timelineEventsList.get(i);
                    TimelineEventEntity cacheitem = (TimelineEventEntity) cache.get(timelineEventsItem);
                    if (cacheitem != null) {
                        timelineEventsRealmList.add((TimelineEventEntity) cacheitem);
                    } else {
                        timelineEventsRealmList
                                .add(org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                                        .copyOrUpdate(realm, (org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy.TimelineEventEntityColumnInfo) realm
                                                        .getSchema()
                                                        .getColumnInfo(
                                                                TimelineEventEntity.class),
                                                timelineEventsItem, update, cache, flags));
                    }
                }
            }
            return realmObjectCopy;
        }
    }

    public static long insert(Realm realm, ChunkEntity object,
            Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject
                .isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object)
                .realmGet$proxyState().getRealm$realm().getPath()
                .equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(ChunkEntity.class);
        long tableNativePtr = table.getNativePtr();
        ChunkEntityColumnInfo columnInfo =
                (ChunkEntityColumnInfo) realm.getSchema().getColumnInfo(ChunkEntity.class);
        // A new row is created on every call that gets this far, since this table has no key to
        // match existing rows on.
        long objKey = OsObject.createRow(table);
        // Must come before the list loops: an item that links back to this object then finds its
        // key here instead of inserting it a second time.
        cache.put(object, objKey);
        String realmGet$prevToken = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$prevToken();
        if (realmGet$prevToken != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.prevTokenColKey, objKey, realmGet$prevToken, false);
        }
        String realmGet$nextToken = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$nextToken();
        if (realmGet$nextToken != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nextTokenColKey, objKey, realmGet$nextToken, false);
        }
        RealmList<EventEntity> stateEventsList = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$stateEvents();
        if (stateEventsList != null) {
            // The OsList is built over the new row directly, without a cached proxy list.
            OsList stateEventsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.stateEventsColKey);
            for (EventEntity stateEventsItem : stateEventsList) {
                // A cached key means the item was already inserted or resolved in this batch;
                // otherwise the EventEntity insert adds it and records its key.
                Long cacheItemIndexstateEvents = cache.get(stateEventsItem);
                if (cacheItemIndexstateEvents == null) {
                    cacheItemIndexstateEvents = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                            .insert(realm, stateEventsItem, cache);
                }
                stateEventsOsList.addRow(cacheItemIndexstateEvents);
            }
        }
        RealmList<TimelineEventEntity> timelineEventsList = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$timelineEvents();
        if (timelineEventsList != null) {
            OsList timelineEventsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.timelineEventsColKey);
            for (TimelineEventEntity timelineEventsItem : timelineEventsList) {
                Long cacheItemIndextimelineEvents = cache.get(timelineEventsItem);
                if (cacheItemIndextimelineEvents == null) {
                    cacheItemIndextimelineEvents = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                            .insert(realm, timelineEventsItem, cache);
                }
                timelineEventsOsList.addRow(cacheItemIndextimelineEvents);
            }
        }
        // The primitive fields are written last, after the lists. The false argument means these
        // are not default-value writes.
        Table.nativeSetLong(tableNativePtr, columnInfo.numberOfTimelineEventsColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$numberOfTimelineEvents(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isLastForwardColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$isLastForward(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isLastBackwardColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$isLastBackward(), false);
        return objKey;
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects,
            Map<RealmModel, Long> cache) {
        Table table = realm.getTable(ChunkEntity.class);
        long tableNativePtr = table.getNativePtr();
        ChunkEntityColumnInfo columnInfo =
                (ChunkEntityColumnInfo) realm.getSchema().getColumnInfo(ChunkEntity.class);
        ChunkEntity object = null;
        while (objects.hasNext()) {
            object = (ChunkEntity) objects.next();
            // An object the batch or an earlier recursive call has already handled is neither
            // written nor counted again.
            if (cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject
                    .isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null
                    && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath()
                    .equals(realm.getPath())) {
                // Recording the existing key lets later list items that refer to this object link
                // to its row.
                cache.put(object,
                        ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm()
                                .getObjectKey());
                continue;
            }
            long objKey = OsObject.createRow(table);
            cache.put(object, objKey);
            String realmGet$prevToken = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$prevToken();
            if (realmGet$prevToken != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.prevTokenColKey, objKey, realmGet$prevToken, false);
            }
            String realmGet$nextToken = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$nextToken();
            if (realmGet$nextToken != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.nextTokenColKey, objKey, realmGet$nextToken, false);
            }
            RealmList<EventEntity> stateEventsList = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$stateEvents();
            if (stateEventsList != null) {
                OsList stateEventsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.stateEventsColKey);
                for (EventEntity stateEventsItem : stateEventsList) {
                    Long cacheItemIndexstateEvents = cache.get(stateEventsItem);
                    if (cacheItemIndexstateEvents == null) {
                        cacheItemIndexstateEvents = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                                .insert(realm, stateEventsItem, cache);
                    }
                    stateEventsOsList.addRow(cacheItemIndexstateEvents);
                }
            }
            RealmList<TimelineEventEntity> timelineEventsList = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$timelineEvents();
            if (timelineEventsList != null) {
                OsList timelineEventsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.timelineEventsColKey);
                for (TimelineEventEntity timelineEventsItem : timelineEventsList) {
                    Long cacheItemIndextimelineEvents = cache.get(timelineEventsItem);
                    if (cacheItemIndextimelineEvents == null) {
                        cacheItemIndextimelineEvents = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                                .insert(realm, timelineEventsItem, cache);
                    }
                    timelineEventsOsList.addRow(cacheItemIndextimelineEvents);
                }
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.numberOfTimelineEventsColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$numberOfTimelineEvents(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isLastForwardColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$isLastForward(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isLastBackwardColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$isLastBackward(), false);
        }
    }

    public static long insertOrUpdate(Realm realm, ChunkEntity object,
            Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject
                .isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object)
                .realmGet$proxyState().getRealm$realm().getPath()
                .equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(ChunkEntity.class);
        long tableNativePtr = table.getNativePtr();
        ChunkEntityColumnInfo columnInfo =
                (ChunkEntityColumnInfo) realm.getSchema().getColumnInfo(ChunkEntity.class);
        long objKey = OsObject.createRow(table);
        cache.put(object, objKey);
        String realmGet$prevToken = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$prevToken();
        if (realmGet$prevToken != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.prevTokenColKey, objKey, realmGet$prevToken, false);
        } else {
            // Writing null explicitly stores a null token in the row instead of leaving the column
            // untouched.
            Table.nativeSetNull(tableNativePtr, columnInfo.prevTokenColKey, objKey, false);
        }
        String realmGet$nextToken = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$nextToken();
        if (realmGet$nextToken != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.nextTokenColKey, objKey, realmGet$nextToken, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.nextTokenColKey, objKey, false);
        }

        // The target list is read from the row before the sizes are compared.
        OsList stateEventsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.stateEventsColKey);
        RealmList<EventEntity> stateEventsList = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$stateEvents();
        if (stateEventsList != null && stateEventsList.size() == stateEventsOsList.size()) {
            // For lists of equal lengths, we need to set each element directly as clearing the receiver list can
            // be wrong if the input and target list are the same.
            int objects = stateEventsList.size();
            for (int i = 0; i < objects; i++) {
                EventEntity stateEventsItem = stateEventsList.get(i);
                // The cache makes a list that names the same item twice resolve both slots to one
                // row key.
                Long cacheItemIndexstateEvents = cache.get(stateEventsItem);
                if (cacheItemIndexstateEvents == null) {
                    cacheItemIndexstateEvents = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                            .insertOrUpdate(realm, stateEventsItem, cache);
                }
                stateEventsOsList.setRow(i, cacheItemIndexstateEvents);
            }
        } else {
            // A null source list leaves the stored list empty after removeAll.
            stateEventsOsList.removeAll();
            if (stateEventsList != null) {
                for (EventEntity stateEventsItem : stateEventsList) {
                    Long cacheItemIndexstateEvents = cache.get(stateEventsItem);
                    if (cacheItemIndexstateEvents == null) {
                        cacheItemIndexstateEvents = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                                .insertOrUpdate(realm, stateEventsItem, cache);
                    }
                    stateEventsOsList.addRow(cacheItemIndexstateEvents);
                }
            }
        }

        // Same replacement logic as stateEvents, applied to timelineEvents with
        // TimelineEventEntity.insertOrUpdate for uncached items.
        OsList timelineEventsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.timelineEventsColKey);
        RealmList<TimelineEventEntity> timelineEventsList = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$timelineEvents();
        if (timelineEventsList != null && timelineEventsList.size() == timelineEventsOsList.size()) {
            // For lists of equal lengths, we need to set each element directly as clearing the receiver list can
            // be wrong if the input and target list are the same.
            int objects = timelineEventsList.size();
            for (int i = 0; i < objects; i++) {
                TimelineEventEntity timelineEventsItem = timelineEventsList.get(i);
                Long cacheItemIndextimelineEvents = cache.get(timelineEventsItem);
                if (cacheItemIndextimelineEvents == null) {
                    cacheItemIndextimelineEvents = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                            .insertOrUpdate(realm, timelineEventsItem, cache);
                }
                timelineEventsOsList.setRow(i, cacheItemIndextimelineEvents);
            }
        } else {
            timelineEventsOsList.removeAll();
            if (timelineEventsList != null) {
                for (TimelineEventEntity timelineEventsItem : timelineEventsList) {
                    Long cacheItemIndextimelineEvents = cache.get(timelineEventsItem);
                    if (cacheItemIndextimelineEvents == null) {
                        cacheItemIndextimelineEvents = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                                .insertOrUpdate(realm, timelineEventsItem, cache);
                    }
                    timelineEventsOsList.addRow(cacheItemIndextimelineEvents);
                }
            }
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.numberOfTimelineEventsColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$numberOfTimelineEvents(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isLastForwardColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$isLastForward(), false);
        Table.nativeSetBoolean(tableNativePtr, columnInfo.isLastBackwardColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$isLastBackward(), false);
        return objKey;
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects,
            Map<RealmModel, Long> cache) {
        Table table = realm.getTable(ChunkEntity.class);
        long tableNativePtr = table.getNativePtr();
        ChunkEntityColumnInfo columnInfo =
                (ChunkEntityColumnInfo) realm.getSchema().getColumnInfo(ChunkEntity.class);
        ChunkEntity object = null;
        while (objects.hasNext()) {
            object = (ChunkEntity) objects.next();
            if (cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject
                    .isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null
                    && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath()
                    .equals(realm.getPath())) {
                cache.put(object,
                        ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm()
                                .getObjectKey());
                continue;
            }
            long objKey = OsObject.createRow(table);
            cache.put(object, objKey);
            String realmGet$prevToken = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$prevToken();
            if (realmGet$prevToken != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.prevTokenColKey, objKey, realmGet$prevToken, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.prevTokenColKey, objKey, false);
            }
            String realmGet$nextToken = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$nextToken();
            if (realmGet$nextToken != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.nextTokenColKey, objKey, realmGet$nextToken, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.nextTokenColKey, objKey, false);
            }

            OsList stateEventsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.stateEventsColKey);
            RealmList<EventEntity> stateEventsList = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$stateEvents();
            // With the row just created, both sizes are 0 only for an empty source list, so a
            // non-empty list always goes through the clear-and-append branch.
            if (stateEventsList != null && stateEventsList.size() == stateEventsOsList.size()) {
                // For lists of equal lengths, we need to set each element directly as clearing the receiver list can
                // be wrong if the input and target list are the same.
                int objectsCount = stateEventsList.size();
                for (int i = 0; i < objectsCount; i++) {
                    EventEntity stateEventsItem = stateEventsList.get(i);
                    Long cacheItemIndexstateEvents = cache.get(stateEventsItem);
                    if (cacheItemIndexstateEvents == null) {
                        cacheItemIndexstateEvents = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                                .insertOrUpdate(realm, stateEventsItem, cache);
                    }
                    stateEventsOsList.setRow(i, cacheItemIndexstateEvents);
                }
            } else {
                stateEventsOsList.removeAll();
                if (stateEventsList != null) {
                    for (EventEntity stateEventsItem : stateEventsList) {
                        Long cacheItemIndexstateEvents = cache.get(stateEventsItem);
                        if (cacheItemIndexstateEvents == null) {
                            cacheItemIndexstateEvents = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                                    .insertOrUpdate(realm, stateEventsItem, cache);
                        }
                        stateEventsOsList.addRow(cacheItemIndexstateEvents);
                    }
                }
            }

            OsList timelineEventsOsList = new OsList(table.getUncheckedRow(objKey), columnInfo.timelineEventsColKey);
            RealmList<TimelineEventEntity> timelineEventsList = ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$timelineEvents();
            // Same as the stateEvents block above, for the timelineEvents column.
            if (timelineEventsList != null && timelineEventsList.size() == timelineEventsOsList.size()) {
                // For lists of equal lengths, we need to set each element directly as clearing the receiver list can
                // be wrong if the input and target list are the same.
                int objectsCount = timelineEventsList.size();
                for (int i = 0; i < objectsCount; i++) {
                    TimelineEventEntity timelineEventsItem = timelineEventsList.get(i);
                    Long cacheItemIndextimelineEvents = cache.get(timelineEventsItem);
                    if (cacheItemIndextimelineEvents == null) {
                        cacheItemIndextimelineEvents = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                                .insertOrUpdate(realm, timelineEventsItem, cache);
                    }
                    timelineEventsOsList.setRow(i, cacheItemIndextimelineEvents);
                }
            } else {
                timelineEventsOsList.removeAll();
                if (timelineEventsList != null) {
                    for (TimelineEventEntity timelineEventsItem : timelineEventsList) {
                        Long cacheItemIndextimelineEvents = cache.get(timelineEventsItem);
                        if (cacheItemIndextimelineEvents == null) {
                            cacheItemIndextimelineEvents = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                                    .insertOrUpdate(realm, timelineEventsItem, cache);
                        }
                        timelineEventsOsList.addRow(cacheItemIndextimelineEvents);
                    }
                }
            }
            // Primitive fields are written for every new row, after its lists.
            Table.nativeSetLong(tableNativePtr, columnInfo.numberOfTimelineEventsColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$numberOfTimelineEvents(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isLastForwardColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$isLastForward(), false);
            Table.nativeSetBoolean(tableNativePtr, columnInfo.isLastBackwardColKey, objKey, ((org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) object).realmGet$isLastBackward(), false);
        }
    }

    public static ChunkEntity createDetachedCopy(ChunkEntity realmObject, int currentDepth,
            int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        ChunkEntity unmanagedObject;
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        if (cachedObject == null) {
            unmanagedObject = new ChunkEntity();
            // The copy is cached before its lists are filled, so a cycle back to this object
            // returns the copy in progress instead of recursing without end.
            cache.put(realmObject,
                    new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            if (currentDepth >= cachedObject.minDepth) {
                return (ChunkEntity) cachedObject.object;
            }
            unmanagedObject = (ChunkEntity) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface unmanagedCopy = (org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) unmanagedObject;
        org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface realmSource = (org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface) realmObject;
        Realm realm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        // Scalar values are read from the managed object and set on the plain unmanaged one.
        unmanagedCopy.realmSet$prevToken(realmSource.realmGet$prevToken());
        unmanagedCopy.realmSet$nextToken(realmSource.realmGet$nextToken());

        // Deep copy of stateEvents
        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$stateEvents(null);
        } else {
            RealmList<EventEntity> managedstateEventsList = realmSource
                    .realmGet$stateEvents();
            RealmList<EventEntity> unmanagedstateEventsList = new RealmList<EventEntity>();
            unmanagedCopy.realmSet$stateEvents(unmanagedstateEventsList);
            // Items are copied one level deeper. Example: maxDepth 2 copies this chunk at 0, its
            // events at 1, and gives their own links null at 2.
            int nextDepth = currentDepth + 1;
            int size = managedstateEventsList.size();
            for (int i = 0; i < size; i++) {
                EventEntity item = managedstateEventsList.get(i);
                EventEntity unmanagedItem = org_gallarel_android_sdk_internal_database_model_EventEntityRealmProxy
                        .createDetachedCopy(item, nextDepth, maxDepth, cache);
                unmanagedstateEventsList.add(unmanagedItem);
            }
        }

        // Deep copy of timelineEvents
        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$timelineEvents(null);
        } else {
            RealmList<TimelineEventEntity> manageDtimelineEventsList = realmSource
                    .realmGet$timelineEvents();
            RealmList<TimelineEventEntity> unmanageDtimelineEventsList = new RealmList<TimelineEventEntity>();
            unmanagedCopy.realmSet$timelineEvents(unmanageDtimelineEventsList);
            int nextDepth = currentDepth + 1;
            int size = manageDtimelineEventsList.size();
            for (int i = 0; i < size; i++) {
                TimelineEventEntity item = manageDtimelineEventsList.get(i);
                TimelineEventEntity unmanagedItem = org_gallarel_android_sdk_internal_database_model_TimelineEventEntityRealmProxy
                        .createDetachedCopy(item, nextDepth, maxDepth, cache);
                unmanageDtimelineEventsList.add(unmanagedItem);
            }
        }
        // Primitives are copied last; the depth limit does not affect them.
        unmanagedCopy.realmSet$numberOfTimelineEvents(realmSource.realmGet$numberOfTimelineEvents());
        unmanagedCopy.realmSet$isLastForward(realmSource.realmGet$isLastForward());
        unmanagedCopy.realmSet$isLastBackward(realmSource.realmGet$isLastBackward());
        return unmanagedObject;
    }

    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // Returns a fixed marker for a deleted row or a closed realm, because the getters below
        // would throw there.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("ChunkEntity = proxy[");
        stringBuilder.append("{prevToken:");
        // Each getter runs twice for a non-null token. A null token is printed as the text null.
        stringBuilder.append(realmGet$prevToken() != null ? realmGet$prevToken() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{nextToken:");
        stringBuilder.append(realmGet$nextToken() != null ? realmGet$nextToken() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{stateEvents:");
        // The lists are shown only by size, for example RealmList<EventEntity>[3], so their items
        // are not read.
        stringBuilder.append("RealmList<EventEntity>[").append(realmGet$stateEvents().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{timelineEvents:");
        stringBuilder.append("RealmList<TimelineEventEntity>[").append(realmGet$timelineEvents().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{numberOfTimelineEvents:");
        stringBuilder.append(realmGet$numberOfTimelineEvents());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isLastForward:");
        stringBuilder.append(realmGet$isLastForward());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isLastBackward:");
        stringBuilder.append(realmGet$isLastBackward());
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
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxy aChunkEntity = (org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxy) o;

        BaseRealm realm = proxyState.getRealm$realm();
        BaseRealm otherRealm = aChunkEntity.proxyState.getRealm$realm();
        String path1 = realm.getPath();
        String path2 = otherRealm.getPath();
        // Paths are compared null-safely, so two null paths count as the same.
        if (path1 == null ? path2 != null : !path1.equals(path2)) {
            return false;
        }
        if (realm.isFrozen() != otherRealm.isFrozen()) {
            return false;
        }
        // Comparing versions keeps objects from two snapshots of the same file apart even when
        // they point at the same row.
        if (!realm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aChunkEntity.proxyState.getRow$realm().getTable().getName();
        if (tableName == null ? otherTableName != null : !tableName.equals(otherTableName)) {
            return false;
        }

        // The object key is compared last; it only identifies a row within one table, which the
        // name check above has already matched.
        if (proxyState.getRow$realm().getObjectKey() != aChunkEntity.proxyState.getRow$realm().getObjectKey()) {
            return false;
        }

        return true;
    }
}
