package com.galvevik.vera.core.rest;

/**
 * What RestClient needs from any callback to report a failure: the error itself, and whether the
 * user should be told about it with a popup.
 */
public interface ErrorHandler {

    void onError(Exception e);

    /**
     * A quiet handler gets onError but no popup is shown for it.
     */
    boolean isQuiet();
}
