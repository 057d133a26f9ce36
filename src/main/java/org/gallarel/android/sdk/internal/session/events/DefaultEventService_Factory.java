/*
 * Builds DefaultEventService objects for Dagger by pulling a GetEventTask and a CallEventProcessor
 * from their providers and passing them to the service constructor. create only stores the two
 * providers, get resolves them and delegates to newInstance, and newInstance can also be called
 * directly by code that already holds both objects.
 */
package org.gallarel.android.sdk.internal.session.events;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.session.call.CallEventProcessor;
import org.gallarel.android.sdk.internal.session.room.timeline.GetEventTask;

public final class DefaultEventService_Factory implements Factory<DefaultEventService> {
  private final Provider<GetEventTask> getEventTaskProvider;

  private final Provider<CallEventProcessor> callEventProcessorProvider;

  public DefaultEventService_Factory(Provider<GetEventTask> getEventTaskProvider,
      Provider<CallEventProcessor> callEventProcessorProvider) {
    this.getEventTaskProvider = getEventTaskProvider;
    this.callEventProcessorProvider = callEventProcessorProvider;
  }

  /**
   * Each call asks both providers again and constructs a new service, so whether the two
   * dependencies are shared between services depends only on what those providers return.
   */
  @Override
  public DefaultEventService get() {
    return newInstance(getEventTaskProvider.get(), callEventProcessorProvider.get());
  }

  public static DefaultEventService_Factory create(Provider<GetEventTask> getEventTaskProvider,
      Provider<CallEventProcessor> callEventProcessorProvider) {
    return new DefaultEventService_Factory(getEventTaskProvider, callEventProcessorProvider);
  }

  public static DefaultEventService newInstance(GetEventTask getEventTask,
      CallEventProcessor callEventProcessor) {
    return new DefaultEventService(getEventTask, callEventProcessor);
  }
}
