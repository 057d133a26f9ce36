/*
 * Builds DefaultContentUrlResolver instances for Dagger from a HomeServerConnectionConfig. get
 * resolves the config through its provider and passes it to newInstance, which calls the
 * constructor.
 */
package org.gallarel.android.sdk.internal.session.content;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig;

public final class DefaultContentUrlResolver_Factory implements Factory<DefaultContentUrlResolver> {
  private final Provider<HomeServerConnectionConfig> homeServerConnectionConfigProvider;

  public DefaultContentUrlResolver_Factory(
      Provider<HomeServerConnectionConfig> homeServerConnectionConfigProvider) {
    this.homeServerConnectionConfigProvider = homeServerConnectionConfigProvider;
  }

  @Override
  public DefaultContentUrlResolver get() {
    // The config is read from the provider on every call, so each resolver is built with whatever
    // config the provider returns at that moment.
    return newInstance(homeServerConnectionConfigProvider.get());
  }

  public static DefaultContentUrlResolver_Factory create(
      Provider<HomeServerConnectionConfig> homeServerConnectionConfigProvider) {
    return new DefaultContentUrlResolver_Factory(homeServerConnectionConfigProvider);
  }

  public static DefaultContentUrlResolver newInstance(
      HomeServerConnectionConfig homeServerConnectionConfig) {
    return new DefaultContentUrlResolver(homeServerConnectionConfig);
  }
}
