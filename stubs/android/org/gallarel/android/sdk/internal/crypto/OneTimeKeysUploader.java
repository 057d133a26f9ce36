// Compile-level stand-in of the chat SDK's internal class OneTimeKeysUploader (the SDK can't be had): what OneTimeKeysUploader_Factory uses.
package org.gallarel.android.sdk.internal.crypto;

import org.gallarel.android.sdk.internal.crypto.tasks.UploadKeysTask;

public class OneTimeKeysUploader {
    public OneTimeKeysUploader(MXOlmDevice olmDevice, ObjectSigner objectSigner,
            UploadKeysTask uploadKeysTask) {
    }
}
