/*
 * Builds EnsureOlmSessionsForDevicesAction from an olm device and a task that claims one-time keys
 * for users' devices. get() pulls both from their providers at call time and passes them to
 * newInstance(), which runs the action's constructor. create() is a static twin of the public
 * constructor.
 */
package org.gallarel.android.sdk.internal.crypto.actions;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.tasks.ClaimOneTimeKeysForUsersDeviceTask;

public final class EnsureOlmSessionsForDevicesAction_Factory implements Factory<EnsureOlmSessionsForDevicesAction> {
  private final Provider<MXOlmDevice> olmDeviceProvider;

  private final Provider<ClaimOneTimeKeysForUsersDeviceTask> oneTimeKeysForUsersDeviceTaskProvider;

  public EnsureOlmSessionsForDevicesAction_Factory(Provider<MXOlmDevice> olmDeviceProvider,
      Provider<ClaimOneTimeKeysForUsersDeviceTask> oneTimeKeysForUsersDeviceTaskProvider) {
    this.olmDeviceProvider = olmDeviceProvider;
    this.oneTimeKeysForUsersDeviceTaskProvider = oneTimeKeysForUsersDeviceTaskProvider;
  }

  /**
   * Each call yields a new action object. The olm device and claim task inside it may still be
   * shared, depending on how their providers were bound.
   */
  @Override
  public EnsureOlmSessionsForDevicesAction get() {
    return newInstance(olmDeviceProvider.get(), oneTimeKeysForUsersDeviceTaskProvider.get());
  }

  public static EnsureOlmSessionsForDevicesAction_Factory create(
      Provider<MXOlmDevice> olmDeviceProvider,
      Provider<ClaimOneTimeKeysForUsersDeviceTask> oneTimeKeysForUsersDeviceTaskProvider) {
    return new EnsureOlmSessionsForDevicesAction_Factory(olmDeviceProvider, oneTimeKeysForUsersDeviceTaskProvider);
  }

  public static EnsureOlmSessionsForDevicesAction newInstance(MXOlmDevice olmDevice,
      ClaimOneTimeKeysForUsersDeviceTask oneTimeKeysForUsersDeviceTask) {
    return new EnsureOlmSessionsForDevicesAction(olmDevice, oneTimeKeysForUsersDeviceTask);
  }
}
