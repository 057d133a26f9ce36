// Compile-level stand-in for the chat SDK's Realm model class OutgoingGossipingRequestEntity (the SDK is not in the sources).
package org.gallarel.android.sdk.internal.crypto.store.db.model;

import io.realm.RealmObject;

public class OutgoingGossipingRequestEntity extends RealmObject {
}
