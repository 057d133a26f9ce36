/*
 * Builds DefaultPresenceService objects for Dagger from a user id string plus a SetPresenceTask
 * and a GetPresenceTask. create stores the three providers, and get resolves them in constructor
 * order and passes them to newInstance. newInstance runs the constructor directly for callers that
 * already hold the values.
 */
package org.gallarel.android.sdk.internal.session.presence.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.session.presence.service.task.GetPresenceTask;
import org.gallarel.android.sdk.internal.session.presence.service.task.SetPresenceTask;

public final class DefaultPresenceService_Factory implements Factory<DefaultPresenceService> {
  /**
   * This factory does not inspect the string this provider returns, so whatever it yields, empty
   * or otherwise, reaches the service constructor unchanged.
   */
  private final Provider<String> userIdProvider;

  private final Provider<SetPresenceTask> setPresenceTaskProvider;

  private final Provider<GetPresenceTask> getPresenceTaskProvider;

  public DefaultPresenceService_Factory(Provider<String> userIdProvider,
      Provider<SetPresenceTask> setPresenceTaskProvider,
      Provider<GetPresenceTask> getPresenceTaskProvider) {
    this.userIdProvider = userIdProvider;
    this.setPresenceTaskProvider = setPresenceTaskProvider;
    this.getPresenceTaskProvider = getPresenceTaskProvider;
  }

  /**
   * A new service is built on each call; nothing here holds on to an earlier instance.
   */
  @Override
  public DefaultPresenceService get() {
    return newInstance(userIdProvider.get(), setPresenceTaskProvider.get(), getPresenceTaskProvider.get());
  }

  public static DefaultPresenceService_Factory create(Provider<String> userIdProvider,
      Provider<SetPresenceTask> setPresenceTaskProvider,
      Provider<GetPresenceTask> getPresenceTaskProvider) {
    return new DefaultPresenceService_Factory(userIdProvider, setPresenceTaskProvider, getPresenceTaskProvider);
  }

  public static DefaultPresenceService newInstance(String userId, SetPresenceTask setPresenceTask,
      GetPresenceTask getPresenceTask) {
    return new DefaultPresenceService(userId, setPresenceTask, getPresenceTask);
  }
}
