/*
 * Supplies TokenChunkEventPersistor instances backed by a Monarchy database handle taken from a
 * single provider. get() queries that provider anew on every call before delegating to
 * newInstance; create builds the factory, and newInstance constructs directly.
 */
package org.gallarel.android.sdk.internal.session.room.timeline;

import com.zhuinden.monarchy.Monarchy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TokenChunkEventPersistor_Factory implements Factory<TokenChunkEventPersistor> {
  private final Provider<Monarchy> monarchyProvider;

  public TokenChunkEventPersistor_Factory(Provider<Monarchy> monarchyProvider) {
    this.monarchyProvider = monarchyProvider;
  }

  @Override
  public TokenChunkEventPersistor get() {
    return newInstance(monarchyProvider.get());
  }

  public static TokenChunkEventPersistor_Factory create(Provider<Monarchy> monarchyProvider) {
    return new TokenChunkEventPersistor_Factory(monarchyProvider);
  }

  public static TokenChunkEventPersistor newInstance(Monarchy monarchy) {
    return new TokenChunkEventPersistor(monarchy);
  }
}
