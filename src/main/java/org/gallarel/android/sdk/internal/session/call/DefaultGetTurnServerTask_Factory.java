/*
 * Builds DefaultGetTurnServerTask instances for Dagger from a VoipApi and a GlobalErrorReceiver.
 * get resolves both providers and forwards the results to newInstance, which calls the
 * constructor. create is the static way to wrap the two providers.
 */
package org.gallarel.android.sdk.internal.session.call;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;

public final class DefaultGetTurnServerTask_Factory implements Factory<DefaultGetTurnServerTask> {
  private final Provider<VoipApi> voipAPIProvider;

  private final Provider<GlobalErrorReceiver> globalErrorReceiverProvider;

  public DefaultGetTurnServerTask_Factory(Provider<VoipApi> voipAPIProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider) {
    this.voipAPIProvider = voipAPIProvider;
    this.globalErrorReceiverProvider = globalErrorReceiverProvider;
  }

  @Override
  public DefaultGetTurnServerTask get() {
    // Both dependencies are fetched from their providers on every call, and a new task object is
    // returned each time.
    return newInstance(voipAPIProvider.get(), globalErrorReceiverProvider.get());
  }

  public static DefaultGetTurnServerTask_Factory create(Provider<VoipApi> voipAPIProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider) {
    return new DefaultGetTurnServerTask_Factory(voipAPIProvider, globalErrorReceiverProvider);
  }

  public static DefaultGetTurnServerTask newInstance(VoipApi voipAPI,
      GlobalErrorReceiver globalErrorReceiver) {
    return new DefaultGetTurnServerTask(voipAPI, globalErrorReceiver);
  }
}
