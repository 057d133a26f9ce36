/*
 * Builds CallSignalingHandler instances for Dagger from an ActiveCallHandler, an MxCallFactory and
 * a user id string. get pulls each dependency from its provider and forwards them to newInstance,
 * which calls the constructor. create only wraps the three providers without resolving them.
 */
package org.gallarel.android.sdk.internal.session.call;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CallSignalingHandler_Factory implements Factory<CallSignalingHandler> {
  private final Provider<ActiveCallHandler> activeCallHandlerProvider;

  private final Provider<MxCallFactory> mxCallFactoryProvider;

  private final Provider<String> userIdProvider;

  public CallSignalingHandler_Factory(Provider<ActiveCallHandler> activeCallHandlerProvider,
      Provider<MxCallFactory> mxCallFactoryProvider, Provider<String> userIdProvider) {
    this.activeCallHandlerProvider = activeCallHandlerProvider;
    this.mxCallFactoryProvider = mxCallFactoryProvider;
    this.userIdProvider = userIdProvider;
  }

  @Override
  public CallSignalingHandler get() {
    // Each call constructs a new CallSignalingHandler, so any reuse of one handler has to come
    // from whatever holds this factory.
    return newInstance(activeCallHandlerProvider.get(), mxCallFactoryProvider.get(), userIdProvider.get());
  }

  public static CallSignalingHandler_Factory create(
      Provider<ActiveCallHandler> activeCallHandlerProvider,
      Provider<MxCallFactory> mxCallFactoryProvider, Provider<String> userIdProvider) {
    return new CallSignalingHandler_Factory(activeCallHandlerProvider, mxCallFactoryProvider, userIdProvider);
  }

  /**
   * The arguments go to the constructor unchecked, so a null userId is passed through as is.
   */
  public static CallSignalingHandler newInstance(ActiveCallHandler activeCallHandler,
      MxCallFactory mxCallFactory, String userId) {
    return new CallSignalingHandler(activeCallHandler, mxCallFactory, userId);
  }
}
