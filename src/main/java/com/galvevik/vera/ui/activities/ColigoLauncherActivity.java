/*
 * Offers three actions around the user's personal meeting room: opening it, sharing an invitation
 * to it, and joining another room by address through a dialog fragment. Room links come from the
 * current UserProfile; the private link opens the room and the public one is shared. Links are
 * opened with an ACTION_VIEW intent. When there is no profile or the feature is not supported, the
 * lookup returns null, and the callers log this and stop. Labels are formatted with the
 * coligo_naming string read once in onCreate.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.fragments.ColigoJoinRoomFragment;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

public class ColigoLauncherActivity extends BaseActivity {

    private static final String FRAGMENT_DIALOG_JOIN = "fragment_dialog_join";
    /**
     * Read in onCreate and inserted into titles, invitation texts and error messages.
     */
    private String coligoNaming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coligo);
        Ui.setupToolBar(this, R.id.toolbar_subpage);

        coligoNaming = getString(R.string.coligo_naming);

        String mainTitle = String.format(getString(R.string.coligo_activity_title), coligoNaming);
        ((TextView) findViewById(R.id.label)).setText(mainTitle);

        String buttonStartMine = String.format(getString(R.string.coligo_activity_button_start_mine), coligoNaming);
        ((Button) findViewById(R.id.button_open_meeting_room)).setText(buttonStartMine);

        String buttonStartJoin = String.format(getString(R.string.coligo_activity_button_open_address_meeting), coligoNaming);
        ((Button) findViewById(R.id.button_join_meeting_room)).setText(buttonStartJoin);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Always show buttons
        showButtons();
    }

    /**
     * Shows a message either as a warning popup or inline, where the error layout replaces the
     * buttons; showButtons reverses the inline case.
     */
    private void showMessage(String message, boolean asPopup) {
        if (asPopup) {
            ErrorManager.showPopup(this, message, "", ErrorManager.ErrorLevel.WARNING);
        } else {
            findViewById(R.id.layout_buttons).setVisibility(View.GONE);
            findViewById(R.id.layout_error).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.error_message)).setText(message);

        }
    }

    private void showButtons() {
        findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_error).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.error_message)).setText("");
    }

    public void onColigoStartMyMeetingClicked(View v) {
        // Opening the room uses the private link.
        String coUrl = getMyRoomURL(true);
        if (coUrl == null) {
            Logger.w("No Coligo URL!");
            return;
        }

        showChooserApp(Uri.parse(coUrl));
    }

    public void onColigoJoinMeetingClicked(View v) {
        Logger.in();
        if (isFinishing() || isDestroyed())
            return;

        DialogFragment dialog = new ColigoJoinRoomFragment();
        // The dialog cannot be dismissed by back or outside taps; closeJoinDialog and
        // onDialogJoinMeeting close it by finding it through its tag.
        dialog.setCancelable(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (transaction != null) {
            // Add to transaction and commit allowing state loss
            transaction.add(dialog, FRAGMENT_DIALOG_JOIN);
            transaction.commitAllowingStateLoss();
        }
    }

    public void onColigoInviteMeetingClicked(View v) {
        // Sharing uses the public link, not the private one used by the start button.
        String coUrl = getMyRoomURL(false);

        if (coUrl == null) {
            Logger.w("NO Coligo URL. Unexpected!!!");
            return;
        }

        String myCoUrlMessage = String.format(getResources().getString(R.string.coligo_invitation_text), coUrl, coligoNaming);
        String subject = String.format(getResources().getString(R.string.coligo_invitation_subject), coligoNaming);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, myCoUrlMessage);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType("text/plain");
        // A chooser lets the user pick the app that sends the invitation; the empty string is its
        // title.
        startActivity(Intent.createChooser(sendIntent, ""));

    }

    public void closeJoinDialog(View v) {
        dismissJoinFragment();
    }

    public void onDialogJoinMeeting(String coUrl) {
        // The dialog is dismissed before the address is checked, so an invalid address leaves only
        // the warning popup. A full https address opens, while a bare room name without a scheme
        // fails URLUtil.isValidUrl and shows the error.
        dismissJoinFragment();

        if (URLUtil.isValidUrl(coUrl)) {
            showChooserApp(Uri.parse(coUrl));
        } else {
            String joinError = String.format(getString(R.string.coligo_activity_error_join_meeting), coligoNaming);
            ErrorManager.showPopup(ColigoLauncherActivity.this, joinError, "", ErrorManager.ErrorLevel.WARNING);
        }
    }

    /**
     * Returns the private link when pwd is true and the public one otherwise, or null when there
     * is no current profile or the feature is not supported.
     */
    private String getMyRoomURL(boolean pwd) {
        UserProfile userProfile = UserProfile.getCurrent();

        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected!");
            return null;
        }

        if (userProfile.isColigoSupported) {
            return pwd ? userProfile.externalServices.Coligo.PersonalColigoRoom.coligoUrlPrivate :
                    userProfile.externalServices.Coligo.PersonalColigoRoom.coligoUrl;
        } else {
            Logger.w("Coligo not supported ?? ");
            return null;
        }
    }

    private void dismissJoinFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG_JOIN);
        if (fragment != null) {
            // When no fragment carries the tag, nothing happens.
            DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.dismiss();
        }
    }

    private void showChooserApp(Uri uriToStart) {
        // The system picks the app that handles the link's scheme.
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(uriToStart);
        startActivity(browserIntent);
    }
}
