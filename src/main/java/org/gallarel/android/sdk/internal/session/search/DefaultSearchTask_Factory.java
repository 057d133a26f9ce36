/*
 * Supplies DefaultSearchTask instances from a SearchAPI provider and a GlobalErrorReceiver
 * provider. get() resolves both on each call and hands them to newInstance, the same constructor
 * path available to callers without providers.
 */
package org.gallarel.android.sdk.internal.session.search;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;

public final class DefaultSearchTask_Factory implements Factory<DefaultSearchTask> {
  private final Provider<SearchAPI> searchAPIProvider;

  private final Provider<GlobalErrorReceiver> globalErrorReceiverProvider;

  public DefaultSearchTask_Factory(Provider<SearchAPI> searchAPIProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider) {
    this.searchAPIProvider = searchAPIProvider;
    this.globalErrorReceiverProvider = globalErrorReceiverProvider;
  }

  @Override
  public DefaultSearchTask get() {
    // The search API is fetched before the error receiver, so a failure in the first provider
    // means the second is never asked and no task is built.
    return newInstance(searchAPIProvider.get(), globalErrorReceiverProvider.get());
  }

  public static DefaultSearchTask_Factory create(Provider<SearchAPI> searchAPIProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider) {
    return new DefaultSearchTask_Factory(searchAPIProvider, globalErrorReceiverProvider);
  }

  public static DefaultSearchTask newInstance(SearchAPI searchAPI,
      GlobalErrorReceiver globalErrorReceiver) {
    return new DefaultSearchTask(searchAPI, globalErrorReceiver);
  }
}
