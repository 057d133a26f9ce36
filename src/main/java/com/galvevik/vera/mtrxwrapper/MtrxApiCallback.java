/*
 * Base for asynchronous API result callbacks: subclasses override the outcome methods and must
 * call super, which logs the prefix followed by a bracketed status.
 */
package com.galvevik.vera.mtrxwrapper;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.galvevik.vera.mtrxwrapper.utils.Logger;

public abstract class MtrxApiCallback<T> {

    private final String logMessage;

    public MtrxApiCallback(@Nullable final String optionalPrefixLog) {
        // A null prefix becomes empty; prefix "login" gives "login [" here, then "login [OK]" on
        // success.
        this.logMessage = (optionalPrefixLog != null ? optionalPrefixLog : "") + " [";
    }

    @CallSuper
    public void onSuccess(final T info) {
        Logger.d((logMessage + "OK]"));
    }

    @CallSuper
    public void onNetworkError(final Exception e) {
        Logger.w((logMessage + e.getMessage()) + "]");
    }

    @CallSuper
    public void onUnexpectedError(final Exception e) {
        Logger.w(((logMessage + e.getMessage()) + "]"));
    }

}
