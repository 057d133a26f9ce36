package com.galvevik.vera.core.rest;

import com.galvevik.vera.utils.Logger;

/**
 * Callback of the REST calls that answer raw bytes (a voicemail file, for instance).
 */
public class RestDataCallback implements ErrorHandler {

    private final boolean quiet;

    public RestDataCallback() {
        this(false);
    }

    /**
     * @param quiet true when an error must not show a popup.
     */
    public RestDataCallback(boolean quiet) {
        this.quiet = quiet;
    }

    public void onSuccess(byte[] data) {
    }

    @Override
    public void onError(Exception e) {
        Logger.w("REST data call failed: " + e);
    }

    @Override
    public boolean isQuiet() {
        return quiet;
    }
}
