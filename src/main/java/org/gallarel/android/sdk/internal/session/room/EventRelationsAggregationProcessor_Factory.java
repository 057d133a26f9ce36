/*
 * Supplies EventRelationsAggregationProcessor objects by reading one String from a stored provider
 * on each get() call and passing it to the constructor. newInstance accepts the string directly,
 * and nothing here checks it for null or emptiness.
 */
package org.gallarel.android.sdk.internal.session.room;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventRelationsAggregationProcessor_Factory implements Factory<EventRelationsAggregationProcessor> {
  private final Provider<String> userIdProvider;

  public EventRelationsAggregationProcessor_Factory(Provider<String> userIdProvider) {
    this.userIdProvider = userIdProvider;
  }

  @Override
  public EventRelationsAggregationProcessor get() {
    return newInstance(userIdProvider.get());
  }

  public static EventRelationsAggregationProcessor_Factory create(
      Provider<String> userIdProvider) {
    return new EventRelationsAggregationProcessor_Factory(userIdProvider);
  }

  public static EventRelationsAggregationProcessor newInstance(String userId) {
    return new EventRelationsAggregationProcessor(userId);
  }
}
