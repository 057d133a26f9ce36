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
        hidePopup();
        if (type == 3) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        } else {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        }
    }

    @Override
    public void errorRoomCreation(int type) {
        if (type == 2) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_creation_room_name_exits, "", ErrorManager.ErrorLevel.WARNING);
        } else if (type == 5) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_creation_directchat_exits, "", ErrorManager.ErrorLevel.WARNING);
        } else {
            unCatchedError(4);
        }
    }

    @Override
    public void errorLogin(int type) {
        if (type == 1) {
            UserProfile.fetch(App.getAppContext(), true);
        }
    }

    @Override
    public void hidePopup() {
        PopupLoadInProgress.hide();
    }

}
