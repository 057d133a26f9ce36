/*
 * Turns error codes reported through the MtrxErrorManager interface into user-facing popups or
 * recovery actions, using the application context. Unhandled errors first hide any loading popup
 * and then show either a generic error or a warning. Room-creation errors map two known codes to
 * specific warnings and send every other code to the unhandled path. Login errors act only on a
 * bad token, by fetching the user profile again.
 */
package com.galvevik.vera.utils.mtrx;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.mtrxwrapper.api.MtrxErrorManager;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.PopupLoadInProgress;

public class MtrxErrorManagerImpl implements MtrxErrorManager {

    @Override
    public void unCatchedError(int type) {
        // Hiding the loading popup here also covers the fallback from room creation, while the two
        // known room-creation warnings leave that popup untouched.
        hidePopup();
        if (type == ERROR_GENERIC) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        } else {
            // Any type other than ERROR_GENERIC lands here, including the ERROR_UNEXPECTED passed
            // by errorRoomCreation.
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        }
    }

    @Override
    public void errorRoomCreation(int type) {
        if (type == ERROR_ROOM_CREATION_NAME_ALREADY_EXISTS) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_creation_room_name_exits, "", ErrorManager.ErrorLevel.WARNING);
        } else if (type == ERROR_ROOM1TO1_CREATION_ALREADY_EXISTS) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_creation_directchat_exits, "", ErrorManager.ErrorLevel.WARNING);
        } else {
            unCatchedError(ERROR_UNEXPECTED);
        }
    }

    @Override
    public void errorLogin(int type) {
        // Every other login error type is ignored without any popup.
        if (type == ERROR_LOGIN_BAD_TOKEN) {
            UserProfile.fetch(App.getAppContext(), true);
        }
    }

    @Override
    public void hidePopup() {
        PopupLoadInProgress.hide();
    }

}
