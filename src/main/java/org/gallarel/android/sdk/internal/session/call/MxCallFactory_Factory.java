/*
 * Builds MxCallFactory instances for Dagger from six dependencies: a device id, a
 * LocalEchoEventFactory, an EventSenderProcessor, the MatrixConfiguration, a GetProfileInfoTask
 * and a user id. get resolves every provider in constructor order and passes the results to
 * newInstance, which calls the constructor. create wraps the six providers without resolving any
 * of them.
 */
package org.gallarel.android.sdk.internal.session.call;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.api.MatrixConfiguration;
import org.gallarel.android.sdk.internal.session.profile.GetProfileInfoTask;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoEventFactory;
import org.gallarel.android.sdk.internal.session.room.send.queue.EventSenderProcessor;

public final class MxCallFactory_Factory implements Factory<MxCallFactory> {
  /**
   * This is the first of two String providers. The device id and the user id share a type, so only
   * their position in the constructor and in create keeps them apart.
   */
  private final Provider<String> deviceIdProvider;

  private final Provider<LocalEchoEventFactory> localEchoEventFactoryProvider;

  private final Provider<EventSenderProcessor> eventSenderProcessorProvider;

  private final Provider<MatrixConfiguration> matrixConfigurationProvider;

  private final Provider<GetProfileInfoTask> getProfileInfoTaskProvider;

  /**
   * This second String provider comes last in every parameter list. Swapping it with
   * deviceIdProvider would still compile, but MxCallFactory would then get the two ids in each
   * other's places.
   */
  private final Provider<String> userIdProvider;

  public MxCallFactory_Factory(Provider<String> deviceIdProvider,
      Provider<LocalEchoEventFactory> localEchoEventFactoryProvider,
      Provider<EventSenderProcessor> eventSenderProcessorProvider,
      Provider<MatrixConfiguration> matrixConfigurationProvider,
      Provider<GetProfileInfoTask> getProfileInfoTaskProvider, Provider<String> userIdProvider) {
    this.deviceIdProvider = deviceIdProvider;
    this.localEchoEventFactoryProvider = localEchoEventFactoryProvider;
    this.eventSenderProcessorProvider = eventSenderProcessorProvider;
    this.matrixConfigurationProvider = matrixConfigurationProvider;
    this.getProfileInfoTaskProvider = getProfileInfoTaskProvider;
    this.userIdProvider = userIdProvider;
  }

  @Override
  public MxCallFactory get() {
    // The providers are asked left to right in this order, so if one throws, the providers after
    // it are never resolved and no MxCallFactory is built.
    return newInstance(deviceIdProvider.get(), localEchoEventFactoryProvider.get(), eventSenderProcessorProvider.get(), matrixConfigurationProvider.get(), getProfileInfoTaskProvider.get(), userIdProvider.get());
  }

  public static MxCallFactory_Factory create(Provider<String> deviceIdProvider,
      Provider<LocalEchoEventFactory> localEchoEventFactoryProvider,
      Provider<EventSenderProcessor> eventSenderProcessorProvider,
      Provider<MatrixConfiguration> matrixConfigurationProvider,
      Provider<GetProfileInfoTask> getProfileInfoTaskProvider, Provider<String> userIdProvider) {
    return new MxCallFactory_Factory(deviceIdProvider, localEchoEventFactoryProvider, eventSenderProcessorProvider, matrixConfigurationProvider, getProfileInfoTaskProvider, userIdProvider);
  }

  public static MxCallFactory newInstance(String deviceId, LocalEchoEventFactory localEchoEventFactory,
      EventSenderProcessor eventSenderProcessor, MatrixConfiguration matrixConfiguration,
      GetProfileInfoTask getProfileInfoTask, String userId) {
    // The arguments reach the constructor unchanged and in the same order, with no null checks on
    // either String id.
    return new MxCallFactory(deviceId, localEchoEventFactory, eventSenderProcessor, matrixConfiguration, getProfileInfoTask, userId);
  }
}
