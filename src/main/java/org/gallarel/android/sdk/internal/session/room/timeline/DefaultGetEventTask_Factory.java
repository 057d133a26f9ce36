/*
 * Supplies DefaultGetEventTask instances to the dependency graph. It holds three Providers and, on
 * each get(), pulls one value from each and passes them to the task's constructor. create wraps
 * the providers into a factory, while newInstance skips providers for callers that already hold
 * the three dependencies.
 */
package org.gallarel.android.sdk.internal.session.room.timeline;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.crypto.EventDecryptor;
import org.gallarel.android.sdk.internal.network.GlobalErrorReceiver;
import org.gallarel.android.sdk.internal.session.room.RoomAPI;

public final class DefaultGetEventTask_Factory implements Factory<DefaultGetEventTask> {
  private final Provider<RoomAPI> roomAPIProvider;

  private final Provider<GlobalErrorReceiver> globalErrorReceiverProvider;

  private final Provider<EventDecryptor> eventDecryptorProvider;

  public DefaultGetEventTask_Factory(Provider<RoomAPI> roomAPIProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider,
      Provider<EventDecryptor> eventDecryptorProvider) {
    this.roomAPIProvider = roomAPIProvider;
    this.globalErrorReceiverProvider = globalErrorReceiverProvider;
    this.eventDecryptorProvider = eventDecryptorProvider;
  }

  @Override
  public DefaultGetEventTask get() {
    // Providers are asked in argument order (room API, error receiver, decryptor) each time get()
    // runs, so any caching is up to the providers. If one throws, the later ones are not queried
    // and no task is built.
    return newInstance(roomAPIProvider.get(), globalErrorReceiverProvider.get(), eventDecryptorProvider.get());
  }

  public static DefaultGetEventTask_Factory create(Provider<RoomAPI> roomAPIProvider,
      Provider<GlobalErrorReceiver> globalErrorReceiverProvider,
      Provider<EventDecryptor> eventDecryptorProvider) {
    return new DefaultGetEventTask_Factory(roomAPIProvider, globalErrorReceiverProvider, eventDecryptorProvider);
  }

  public static DefaultGetEventTask newInstance(RoomAPI roomAPI,
      GlobalErrorReceiver globalErrorReceiver, EventDecryptor eventDecryptor) {
    return new DefaultGetEventTask(roomAPI, globalErrorReceiver, eventDecryptor);
  }
}
