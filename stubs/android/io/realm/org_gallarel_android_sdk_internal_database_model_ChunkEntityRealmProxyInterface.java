// Compile-level stand-in for the chat SDK's Realm model: the generated proxy interface of ChunkEntity, which is not in the sources.
package io.realm;

import org.gallarel.android.sdk.internal.database.model.EventEntity;
import org.gallarel.android.sdk.internal.database.model.RoomEntity;
import org.gallarel.android.sdk.internal.database.model.TimelineEventEntity;

/**
 * Declares the realmGet$ and realmSet$ accessors a Realm model of this kind implements; room has a
 * getter only, returning RealmResults.
 */
public interface org_gallarel_android_sdk_internal_database_model_ChunkEntityRealmProxyInterface {
    public String realmGet$prevToken();
    public String realmGet$nextToken();
    public RealmList<EventEntity> realmGet$stateEvents();
    public RealmList<TimelineEventEntity> realmGet$timelineEvents();
    public long realmGet$numberOfTimelineEvents();
    public boolean realmGet$isLastForward();
    public boolean realmGet$isLastBackward();
    public RealmResults<RoomEntity> realmGet$room();
    public void realmSet$prevToken(String value);
    public void realmSet$nextToken(String value);
    public void realmSet$stateEvents(RealmList<EventEntity> value);
    public void realmSet$timelineEvents(RealmList<TimelineEventEntity> value);
    public void realmSet$numberOfTimelineEvents(long value);
    public void realmSet$isLastForward(boolean value);
    public void realmSet$isLastBackward(boolean value);
}
