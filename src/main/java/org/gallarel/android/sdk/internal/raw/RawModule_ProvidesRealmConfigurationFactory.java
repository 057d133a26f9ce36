/*
 * Supplies a RealmConfiguration by resolving a RealmKeysUtils from its provider and handing it to
 * RawModule's own static providesRealmConfiguration. The sibling factory goes through the
 * Companion object instead. Each get call fetches from the provider afresh, and the static method
 * rejects a null configuration before returning it.
 */
package org.gallarel.android.sdk.internal.raw;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.realm.RealmConfiguration;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.database.RealmKeysUtils;

public final class RawModule_ProvidesRealmConfigurationFactory implements Factory<RealmConfiguration> {
  private final Provider<RealmKeysUtils> realmKeysUtilsProvider;

  public RawModule_ProvidesRealmConfigurationFactory(Provider<RealmKeysUtils> realmKeysUtilsProvider) {
    this.realmKeysUtilsProvider = realmKeysUtilsProvider;
  }

  @Override
  public RealmConfiguration get() {
    return providesRealmConfiguration(realmKeysUtilsProvider.get());
  }

  public static RawModule_ProvidesRealmConfigurationFactory create(
      Provider<RealmKeysUtils> realmKeysUtilsProvider) {
    return new RawModule_ProvidesRealmConfigurationFactory(realmKeysUtilsProvider);
  }

  public static RealmConfiguration providesRealmConfiguration(RealmKeysUtils realmKeysUtils) {
    // If RawModule returns null, checkNotNullFromProvides throws a NullPointerException instead of
    // passing the null on.
    return Preconditions.checkNotNullFromProvides(RawModule.providesRealmConfiguration(realmKeysUtils));
  }
}
