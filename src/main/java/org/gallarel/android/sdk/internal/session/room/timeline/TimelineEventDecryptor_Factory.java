/*
 * Supplies TimelineEventDecryptor instances from a Realm configuration provider and a
 * CryptoService provider. It resolves both on each get() and passes them, in that order, to
 * newInstance.
 */
package org.gallarel.android.sdk.internal.session.room.timeline;

import dagger.internal.Factory;

import io.realm.RealmConfiguration;

import javax.inject.Provider;

import org.gallarel.android.sdk.api.session.crypto.CryptoService;

public final class TimelineEventDecryptor_Factory implements Factory<TimelineEventDecryptor> {
  private final Provider<RealmConfiguration> realmConfigurationProvider;

  private final Provider<CryptoService> cryptoServiceProvider;

  public TimelineEventDecryptor_Factory(Provider<RealmConfiguration> realmConfigurationProvider,
      Provider<CryptoService> cryptoServiceProvider) {
    this.realmConfigurationProvider = realmConfigurationProvider;
    this.cryptoServiceProvider = cryptoServiceProvider;
  }

  @Override
  public TimelineEventDecryptor get() {
    // No instance is cached here; every call constructs a fresh decryptor from whatever the two
    // providers return at that moment.
    return newInstance(realmConfigurationProvider.get(), cryptoServiceProvider.get());
  }

  public static TimelineEventDecryptor_Factory create(
      Provider<RealmConfiguration> realmConfigurationProvider,
      Provider<CryptoService> cryptoServiceProvider) {
    return new TimelineEventDecryptor_Factory(realmConfigurationProvider, cryptoServiceProvider);
  }

  /**
   * Direct construction path for callers already holding both dependencies, bypassing the
   * providers.
   */
  public static TimelineEventDecryptor newInstance(RealmConfiguration realmConfiguration,
      CryptoService cryptoService) {
    return new TimelineEventDecryptor(realmConfiguration, cryptoService);
  }
}
