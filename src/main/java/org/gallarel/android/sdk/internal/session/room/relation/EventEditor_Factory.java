/*
 * Builds EventEditor instances through Dagger's Factory contract from four Providers. These are
 * the event sender processor, the local echo event factory, the crypto session info and the local
 * echo repository. Each get() pulls one value from every provider in that order and passes them to
 * newInstance, which calls the EventEditor constructor. Nothing is looked up before get() runs,
 * and nothing is cached between calls.
 */
package org.gallarel.android.sdk.internal.session.room.relation;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.crypto.CryptoSessionInfoProvider;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoEventFactory;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoRepository;
import org.gallarel.android.sdk.internal.session.room.send.queue.EventSenderProcessor;

public final class EventEditor_Factory implements Factory<EventEditor> {
  private final Provider<EventSenderProcessor> eventSenderProcessorProvider;

  private final Provider<LocalEchoEventFactory> eventFactoryProvider;

  /**
   * This name has no "Provider" suffix added, so calling get() on it yields the crypto session
   * info object itself.
   */
  private final Provider<CryptoSessionInfoProvider> cryptoSessionInfoProvider;

  private final Provider<LocalEchoRepository> localEchoRepositoryProvider;

  public EventEditor_Factory(Provider<EventSenderProcessor> eventSenderProcessorProvider,
      Provider<LocalEchoEventFactory> eventFactoryProvider,
      Provider<CryptoSessionInfoProvider> cryptoSessionInfoProvider,
      Provider<LocalEchoRepository> localEchoRepositoryProvider) {
    // The four providers are stored without checks, so a null provider fails only when get() is
    // called.
    this.eventSenderProcessorProvider = eventSenderProcessorProvider;
    this.eventFactoryProvider = eventFactoryProvider;
    this.cryptoSessionInfoProvider = cryptoSessionInfoProvider;
    this.localEchoRepositoryProvider = localEchoRepositoryProvider;
  }

  @Override
  public EventEditor get() {
    // The factory caches nothing, so each call builds a new EventEditor. If one provider throws,
    // the providers after it are never queried.
    return newInstance(eventSenderProcessorProvider.get(), eventFactoryProvider.get(), cryptoSessionInfoProvider.get(), localEchoRepositoryProvider.get());
  }

  public static EventEditor_Factory create(Provider<EventSenderProcessor> eventSenderProcessorProvider,
      Provider<LocalEchoEventFactory> eventFactoryProvider,
      Provider<CryptoSessionInfoProvider> cryptoSessionInfoProvider,
      Provider<LocalEchoRepository> localEchoRepositoryProvider) {
    // Equivalent to the public constructor, with the same argument order.
    return new EventEditor_Factory(eventSenderProcessorProvider, eventFactoryProvider, cryptoSessionInfoProvider, localEchoRepositoryProvider);
  }

  public static EventEditor newInstance(EventSenderProcessor eventSenderProcessor,
      LocalEchoEventFactory eventFactory, CryptoSessionInfoProvider cryptoSessionInfoProvider,
      LocalEchoRepository localEchoRepository) {
    // The arguments are positional and must stay in the EventEditor constructor's order: sender
    // processor, event factory, crypto session info, then local echo repository.
    return new EventEditor(eventSenderProcessor, eventFactory, cryptoSessionInfoProvider, localEchoRepository);
  }
}
