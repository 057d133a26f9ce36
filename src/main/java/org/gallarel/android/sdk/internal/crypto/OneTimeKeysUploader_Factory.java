/*
 * Assembles OneTimeKeysUploader objects from an olm device, an object signer and a key-upload
 * task. The three providers stay untouched until get(), which resolves them in that order. It
 * forwards them to newInstance(), the method in this file that calls the uploader's constructor.
 */
package org.gallarel.android.sdk.internal.crypto;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.gallarel.android.sdk.internal.crypto.tasks.UploadKeysTask;

public final class OneTimeKeysUploader_Factory implements Factory<OneTimeKeysUploader> {
  private final Provider<MXOlmDevice> olmDeviceProvider;

  private final Provider<ObjectSigner> objectSignerProvider;

  private final Provider<UploadKeysTask> uploadKeysTaskProvider;

  public OneTimeKeysUploader_Factory(Provider<MXOlmDevice> olmDeviceProvider,
      Provider<ObjectSigner> objectSignerProvider, Provider<UploadKeysTask> uploadKeysTaskProvider) {
    this.olmDeviceProvider = olmDeviceProvider;
    this.objectSignerProvider = objectSignerProvider;
    this.uploadKeysTaskProvider = uploadKeysTaskProvider;
  }

  @Override
  public OneTimeKeysUploader get() {
    return newInstance(olmDeviceProvider.get(), objectSignerProvider.get(), uploadKeysTaskProvider.get());
  }

  public static OneTimeKeysUploader_Factory create(Provider<MXOlmDevice> olmDeviceProvider,
      Provider<ObjectSigner> objectSignerProvider, Provider<UploadKeysTask> uploadKeysTaskProvider) {
    return new OneTimeKeysUploader_Factory(olmDeviceProvider, objectSignerProvider, uploadKeysTaskProvider);
  }

  /**
   * Works without any providers when all three collaborators already exist. The argument order
   * must follow the uploader's constructor.
   */
  public static OneTimeKeysUploader newInstance(MXOlmDevice olmDevice, ObjectSigner objectSigner,
      UploadKeysTask uploadKeysTask) {
    return new OneTimeKeysUploader(olmDevice, objectSigner, uploadKeysTask);
  }
}
