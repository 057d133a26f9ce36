/*
 * Contract for asking the user for a passphrase on the main thread, with the result returned
 * through the nested callback as the passphrase, a cancellation or an error status.
 */
package com.galvevik.vera.mtrxwrapper.api;

import android.app.Activity;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

public interface MtrxPopupPassphrase {

    interface PassPhraseCallback {

        void success(@NonNull final String passphrase);

        void cancel();

        void error(final int statusCode);
    }

    @MainThread
    void showNotTrustedPassphrase(Activity activity, final boolean allowPassphraseCancelation, int reason, PassPhraseCallback callback);

}
