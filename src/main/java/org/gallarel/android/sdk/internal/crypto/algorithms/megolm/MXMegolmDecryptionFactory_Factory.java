/*
 * Creates MXMegolmDecryptionFactory objects. It supplies them with the current user id, the olm
 * device, device list and gossiping request managers, message encryption, olm session setup, the
 * crypto store, to-device sending, and coroutine dispatchers and a scope. The constructor or
 * create() stores ten Provider handles, and get() resolves all ten in field order. newInstance()
 * hands the values to the MXMegolmDecryptionFactory constructor. Each call of get() or
 * newInstance() makes a new MXMegolmDecryptionFactory, while the objects inside it are whatever
 * the providers return.
 */
package org.gallarel.android.sdk.internal.crypto.algorithms.megolm;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import org.gallarel.android.sdk.api.MatrixCoroutineDispatchers;
import org.gallarel.android.sdk.internal.crypto.DeviceListManager;
import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.OutgoingGossipingRequestManager;
import org.gallarel.android.sdk.internal.crypto.actions.EnsureOlmSessionsForDevicesAction;
import org.gallarel.android.sdk.internal.crypto.actions.MessageEncrypter;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;
import org.gallarel.android.sdk.internal.crypto.tasks.SendToDeviceTask;

public final class MXMegolmDecryptionFactory_Factory implements Factory<MXMegolmDecryptionFactory> {
  /**
   * The user id arrives as a Provider<String>, the one dependency whose type alone does not say
   * what it holds. A provider for any other String would still compile here.
   */
  private final Provider<String> userIdProvider;

  private final Provider<MXOlmDevice> olmDeviceProvider;

  private final Provider<DeviceListManager> deviceListManagerProvider;

  private final Provider<OutgoingGossipingRequestManager> outgoingGossipingRequestManagerProvider;

  private final Provider<MessageEncrypter> messageEncrypterProvider;

  private final Provider<EnsureOlmSessionsForDevicesAction> ensureOlmSessionsForDevicesActionProvider;

  private final Provider<IMXCryptoStore> cryptoStoreProvider;

  private final Provider<SendToDeviceTask> sendToDeviceTaskProvider;

  private final Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider;

  private final Provider<CoroutineScope> cryptoCoroutineScopeProvider;

  /**
   * Only stores the handles and resolves none of them, so this can run before the objects they
   * supply exist.
   */
  public MXMegolmDecryptionFactory_Factory(Provider<String> userIdProvider,
      Provider<MXOlmDevice> olmDeviceProvider, Provider<DeviceListManager> deviceListManagerProvider,
      Provider<OutgoingGossipingRequestManager> outgoingGossipingRequestManagerProvider,
      Provider<MessageEncrypter> messageEncrypterProvider,
      Provider<EnsureOlmSessionsForDevicesAction> ensureOlmSessionsForDevicesActionProvider,
      Provider<IMXCryptoStore> cryptoStoreProvider, Provider<SendToDeviceTask> sendToDeviceTaskProvider,
      Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider,
      Provider<CoroutineScope> cryptoCoroutineScopeProvider) {
    this.userIdProvider = userIdProvider;
    this.olmDeviceProvider = olmDeviceProvider;
    this.deviceListManagerProvider = deviceListManagerProvider;
    this.outgoingGossipingRequestManagerProvider = outgoingGossipingRequestManagerProvider;
    this.messageEncrypterProvider = messageEncrypterProvider;
    this.ensureOlmSessionsForDevicesActionProvider = ensureOlmSessionsForDevicesActionProvider;
    this.cryptoStoreProvider = cryptoStoreProvider;
    this.sendToDeviceTaskProvider = sendToDeviceTaskProvider;
    this.coroutineDispatchersProvider = coroutineDispatchersProvider;
    this.cryptoCoroutineScopeProvider = cryptoCoroutineScopeProvider;
  }

  /**
   * All ten providers are asked once per call, left to right in argument order. If one throws, the
   * providers after it are not asked and no factory is produced.
   */
  @Override
  public MXMegolmDecryptionFactory get() {
    return newInstance(userIdProvider.get(), olmDeviceProvider.get(), deviceListManagerProvider.get(), outgoingGossipingRequestManagerProvider.get(), messageEncrypterProvider.get(), ensureOlmSessionsForDevicesActionProvider.get(), cryptoStoreProvider.get(), sendToDeviceTaskProvider.get(), coroutineDispatchersProvider.get(), cryptoCoroutineScopeProvider.get());
  }

  /**
   * Takes the same arguments in the same order as the constructor and forwards them unchanged. No
   * provider is resolved here.
   */
  public static MXMegolmDecryptionFactory_Factory create(Provider<String> userIdProvider,
      Provider<MXOlmDevice> olmDeviceProvider, Provider<DeviceListManager> deviceListManagerProvider,
      Provider<OutgoingGossipingRequestManager> outgoingGossipingRequestManagerProvider,
      Provider<MessageEncrypter> messageEncrypterProvider,
      Provider<EnsureOlmSessionsForDevicesAction> ensureOlmSessionsForDevicesActionProvider,
      Provider<IMXCryptoStore> cryptoStoreProvider, Provider<SendToDeviceTask> sendToDeviceTaskProvider,
      Provider<MatrixCoroutineDispatchers> coroutineDispatchersProvider,
      Provider<CoroutineScope> cryptoCoroutineScopeProvider) {
    return new MXMegolmDecryptionFactory_Factory(userIdProvider, olmDeviceProvider, deviceListManagerProvider, outgoingGossipingRequestManagerProvider, messageEncrypterProvider, ensureOlmSessionsForDevicesActionProvider, cryptoStoreProvider, sendToDeviceTaskProvider, coroutineDispatchersProvider, cryptoCoroutineScopeProvider);
  }

  /**
   * Lets callers that already hold the ten values skip providers entirely. The parameter list
   * mirrors the MXMegolmDecryptionFactory constructor, so adding or removing a dependency there
   * means changing this signature, get(), create() and the constructor here together.
   */
  public static MXMegolmDecryptionFactory newInstance(String userId, MXOlmDevice olmDevice,
      DeviceListManager deviceListManager,
      OutgoingGossipingRequestManager outgoingGossipingRequestManager,
      MessageEncrypter messageEncrypter,
      EnsureOlmSessionsForDevicesAction ensureOlmSessionsForDevicesAction, IMXCryptoStore cryptoStore,
      SendToDeviceTask sendToDeviceTask, MatrixCoroutineDispatchers coroutineDispatchers,
      CoroutineScope cryptoCoroutineScope) {
    return new MXMegolmDecryptionFactory(userId, olmDevice, deviceListManager, outgoingGossipingRequestManager, messageEncrypter, ensureOlmSessionsForDevicesAction, cryptoStore, sendToDeviceTask, coroutineDispatchers, cryptoCoroutineScope);
  }
}
