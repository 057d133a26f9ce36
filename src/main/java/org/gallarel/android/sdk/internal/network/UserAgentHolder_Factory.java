/*
 * Builds a UserAgentHolder from a Context and a MatrixConfiguration, both taken from injected
 * providers. The create method only stores the two providers. Each get call resolves both
 * providers at that moment and passes the values to the static newInstance, so every call
 * constructs a new holder.
 */
package org.gallarel.android.sdk.internal.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.api.MatrixConfiguration;

public final class UserAgentHolder_Factory implements Factory<UserAgentHolder> {
  private final Provider<Context> contextProvider;

  private final Provider<MatrixConfiguration> matrixConfigurationProvider;

  public UserAgentHolder_Factory(Provider<Context> contextProvider,
      Provider<MatrixConfiguration> matrixConfigurationProvider) {
    this.contextProvider = contextProvider;
    this.matrixConfigurationProvider = matrixConfigurationProvider;
  }

  @Override
  public UserAgentHolder get() {
    // The providers are read here rather than in the constructor, so the values are not fetched
    // until a holder is requested.
    return newInstance(contextProvider.get(), matrixConfigurationProvider.get());
  }

  public static UserAgentHolder_Factory create(Provider<Context> contextProvider,
      Provider<MatrixConfiguration> matrixConfigurationProvider) {
    return new UserAgentHolder_Factory(contextProvider, matrixConfigurationProvider);
  }

  /**
   * Use this entry point when the Context and configuration are already at hand; it skips the
   * providers entirely.
   */
  public static UserAgentHolder newInstance(Context context, MatrixConfiguration matrixConfiguration) {
    return new UserAgentHolder(context, matrixConfiguration);
  }
}
