/*
 * Builds MegolmSessionDataImporter objects from four collaborators: an olm device, the room
 * decryptor provider, an outgoing gossiping request manager and the crypto store. The factory only
 * stores four Provider handles. get() resolves them in that order, and newInstance() passes the
 * values to the importer's constructor, so building the factory never touches the collaborators
 * themselves.
 */
package org.gallarel.android.sdk.internal.crypto.actions;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.crypto.MXOlmDevice;
import org.gallarel.android.sdk.internal.crypto.OutgoingGossipingRequestManager;
import org.gallarel.android.sdk.internal.crypto.RoomDecryptorProvider;
import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;

public final class MegolmSessionDataImporter_Factory implements Factory<MegolmSessionDataImporter> {
  private final Provider<MXOlmDevice> olmDeviceProvider;

  /**
   * This is a Provider of RoomDecryptorProvider. get() unwraps one level, so the importer receives
   * the RoomDecryptorProvider object itself, not this field.
   */
  private final Provider<RoomDecryptorProvider> roomDecryptorProvider;

  private final Provider<OutgoingGossipingRequestManager> outgoingGossipingRequestManagerProvider;

  private final Provider<IMXCryptoStore> cryptoStoreProvider;

  public MegolmSessionDataImporter_Factory(Provider<MXOlmDevice> olmDeviceProvider,
      Provider<RoomDecryptorProvider> roomDecryptorProvider,
      Provider<OutgoingGossipingRequestManager> outgoingGossipingRequestManagerProvider,
      Provider<IMXCryptoStore> cryptoStoreProvider) {
    this.olmDeviceProvider = olmDeviceProvider;
    this.roomDecryptorProvider = roomDecryptorProvider;
    this.outgoingGossipingRequestManagerProvider = outgoingGossipingRequestManagerProvider;
    this.cryptoStoreProvider = cryptoStoreProvider;
  }

  @Override
  public MegolmSessionDataImporter get() {
    return newInstance(olmDeviceProvider.get(), roomDecryptorProvider.get(), outgoingGossipingRequestManagerProvider.get(), cryptoStoreProvider.get());
  }

  public static MegolmSessionDataImporter_Factory create(Provider<MXOlmDevice> olmDeviceProvider,
      Provider<RoomDecryptorProvider> roomDecryptorProvider,
      Provider<OutgoingGossipingRequestManager> outgoingGossipingRequestManagerProvider,
      Provider<IMXCryptoStore> cryptoStoreProvider) {
    return new MegolmSessionDataImporter_Factory(olmDeviceProvider, roomDecryptorProvider, outgoingGossipingRequestManagerProvider, cryptoStoreProvider);
  }

  /**
   * All four parameters have distinct types, so passing them in the wrong order fails to compile
   * instead of mixing up dependencies.
   */
  public static MegolmSessionDataImporter newInstance(MXOlmDevice olmDevice,
      RoomDecryptorProvider roomDecryptorProvider,
      OutgoingGossipingRequestManager outgoingGossipingRequestManager, IMXCryptoStore cryptoStore) {
    return new MegolmSessionDataImporter(olmDevice, roomDecryptorProvider, outgoingGossipingRequestManager, cryptoStore);
  }
}
