/*
 * Base for screens with avatar controls; both handlers take a View, the form used for click
 * handlers. Update starts image picking through AvatarUtils, and reset first asks for
 * confirmation.
 */
package com.galvevik.vera.ui.activities;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;

public abstract class AvatarActivity extends BaseActivity {

    public void onAvatarUpdateClicked(final View view) {
        Logger.d("onAvatarUpdateClicked");
        AvatarUtils.startPickImageActivity(this);
    }

    public void onAvatarResetClicked(final View view) {
        Logger.d("onAvatarResetClicked");
        final Context context = AvatarActivity.this;
        // Only the positive button calls resetAvatar, passing the application context; either
        // button closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        builder.setMessage(getString(R.string.avatar_dialog_reset_photo_message))
                .setTitle(getString(R.string.avatar_dialog_reset_photo_title))
                .setNegativeButton(R.string.cancel, (dlg, id) -> dlg.dismiss())
                .setPositiveButton(R.string.ok, (dlg, id) -> {
                    AvatarUtils.resetAvatar(context.getApplicationContext());
                    dlg.dismiss();
                }).create().show();
    }
}
