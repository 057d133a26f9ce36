/*
 * Supplies MXOlmDevice objects. On each get() it fetches a crypto store and an inbound group
 * session store from their providers and passes both through newInstance() to the MXOlmDevice
 * constructor. create() and the public constructor are interchangeable ways to build the factory.
 */
package org.gallarel.android.sdk.internal.crypto;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.crypto.store.IMXCryptoStore;

public final class MXOlmDevice_Factory implements Factory<MXOlmDevice> {
  private final Provider<IMXCryptoStore> storeProvider;

  private final Provider<InboundGroupSessionStore> inboundGroupSessionStoreProvider;

  public MXOlmDevice_Factory(Provider<IMXCryptoStore> storeProvider,
      Provider<InboundGroupSessionStore> inboundGroupSessionStoreProvider) {
    this.storeProvider = storeProvider;
    this.inboundGroupSessionStoreProvider = inboundGroupSessionStoreProvider;
  }

  /**
   * The crypto store is fetched before the inbound group session store, and both providers are
   * asked again on every call.
   */
  @Override
  public MXOlmDevice get() {
    return newInstance(storeProvider.get(), inboundGroupSessionStoreProvider.get());
  }

  public static MXOlmDevice_Factory create(Provider<IMXCryptoStore> storeProvider,
      Provider<InboundGroupSessionStore> inboundGroupSessionStoreProvider) {
    return new MXOlmDevice_Factory(storeProvider, inboundGroupSessionStoreProvider);
  }

  public static MXOlmDevice newInstance(IMXCryptoStore store,
      InboundGroupSessionStore inboundGroupSessionStore) {
    return new MXOlmDevice(store, inboundGroupSessionStore);
  }
}
