package com.galvevik.vera.core.rest;

/**
 * Posted on the EventBus when the user profile could not be fetched or read.
 */
public class UserProfileException extends Exception {

    public UserProfileException(String message) {
        super(message);
    }

    public UserProfileException(Exception cause) {
        super(cause);
    }
}
