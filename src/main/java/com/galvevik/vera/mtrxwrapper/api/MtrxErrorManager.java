/*
 * Contract for reporting login, room-creation and other errors as int statuses, such as the
 * constants declared here, and for hiding the popup.
 */
package com.galvevik.vera.mtrxwrapper.api;

public interface MtrxErrorManager {
    int ERROR_LOGIN_BAD_TOKEN = 1;
    int ERROR_ROOM1TO1_CREATION_ALREADY_EXISTS = 5;
    int ERROR_ROOM_CREATION_NAME_ALREADY_EXISTS = 2;
    int ERROR_GENERIC = 3;
    int ERROR_UNEXPECTED = 4;

    void hidePopup();

    void errorRoomCreation(int status);

    void errorLogin(int status);

    void unCatchedError(int status);
}
