package com.galvevik.vera.core.rest;

/**
 * Posted on the EventBus when the server can no longer be trusted with the session (495: the
 * server certificate does not match a pinned one). The activities log out on it.
 */
public class AuthenticationException extends Exception {

    private final int reasonCode;

    public AuthenticationException(int reasonCode) {
        super("Authentication failed, code " + reasonCode);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
