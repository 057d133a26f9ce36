// Compile-level stand-in for the chat SDK's Realm model class EventEntity (the SDK is not in the sources).
package org.gallarel.android.sdk.internal.database.model;

import io.realm.RealmObject;

public class EventEntity extends RealmObject {
}
