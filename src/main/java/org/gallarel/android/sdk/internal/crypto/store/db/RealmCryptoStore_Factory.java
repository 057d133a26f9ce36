/*
 * Supplies RealmCryptoStore instances through Dagger's Factory interface by reading a Realm
 * configuration, a cross-signing keys mapper and two strings from providers and handing them to
 * the store constructor through newInstance.
 */
package org.gallarel.android.sdk.internal.crypto.store.db;

import dagger.internal.Factory;

import io.realm.RealmConfiguration;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.crypto.store.db.mapper.CrossSigningKeysMapper;

public final class RealmCryptoStore_Factory implements Factory<RealmCryptoStore> {
  private final Provider<RealmConfiguration> realmConfigurationProvider;

  private final Provider<CrossSigningKeysMapper> crossSigningKeysMapperProvider;

  /**
   * userIdProvider and deviceIdProvider share the type Provider<String>, so the compiler cannot
   * catch them being swapped in the constructor or in create; keep the order user then device
   * everywhere.
   */
  private final Provider<String> userIdProvider;

  private final Provider<String> deviceIdProvider;

  public RealmCryptoStore_Factory(Provider<RealmConfiguration> realmConfigurationProvider,
      Provider<CrossSigningKeysMapper> crossSigningKeysMapperProvider,
      Provider<String> userIdProvider, Provider<String> deviceIdProvider) {
    this.realmConfigurationProvider = realmConfigurationProvider;
    this.crossSigningKeysMapperProvider = crossSigningKeysMapperProvider;
    this.userIdProvider = userIdProvider;
    this.deviceIdProvider = deviceIdProvider;
  }

  @Override
  public RealmCryptoStore get() {
    // A new store is constructed on every call, with the four provider values read in declaration
    // order.
    return newInstance(realmConfigurationProvider.get(), crossSigningKeysMapperProvider.get(), userIdProvider.get(), deviceIdProvider.get());
  }

  public static RealmCryptoStore_Factory create(Provider<RealmConfiguration> realmConfigurationProvider,
      Provider<CrossSigningKeysMapper> crossSigningKeysMapperProvider,
      Provider<String> userIdProvider, Provider<String> deviceIdProvider) {
    return new RealmCryptoStore_Factory(realmConfigurationProvider, crossSigningKeysMapperProvider, userIdProvider, deviceIdProvider);
  }

  public static RealmCryptoStore newInstance(RealmConfiguration realmConfiguration,
      CrossSigningKeysMapper crossSigningKeysMapper, String userId, String deviceId) {
    // Passes userId before deviceId, matching the field order above.
    return new RealmCryptoStore(realmConfiguration, crossSigningKeysMapper, userId, deviceId);
  }
}
