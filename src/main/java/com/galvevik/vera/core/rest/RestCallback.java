package com.galvevik.vera.core.rest;

import com.galvevik.vera.utils.Logger;

import java.io.Reader;

/**
 * Callback of the REST calls that answer text (JSON). Both methods have a default body, so a
 * caller overrides only what it needs. They run on an OkHttp worker thread, and the Reader is
 * closed as soon as onSuccess returns.
 */
public class RestCallback implements ErrorHandler {

    private final boolean quiet;

    public RestCallback() {
        this(false);
    }

    /**
     * @param quiet true when an error must not show a popup.
     */
    public RestCallback(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * @param reader the response body; null when the call has no body to give (logout).
     */
    public void onSuccess(Reader reader) {
    }

    @Override
    public void onError(Exception e) {
        Logger.w("REST call failed: " + e);
    }

    @Override
    public boolean isQuiet() {
        return quiet;
    }
}
