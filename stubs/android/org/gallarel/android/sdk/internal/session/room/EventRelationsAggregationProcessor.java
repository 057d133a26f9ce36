// Compile-level stand-in of the chat SDK's internal class EventRelationsAggregationProcessor (the SDK can't be had): what EventRelationsAggregationProcessor_Factory uses.
package org.gallarel.android.sdk.internal.session.room;

public class EventRelationsAggregationProcessor {
    public EventRelationsAggregationProcessor(String userId) {
    }
}
