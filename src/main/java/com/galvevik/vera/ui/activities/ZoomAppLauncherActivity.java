/*
 * Provides a screen with three meeting actions: start the user's personal meeting room, join a
 * meeting by number, and send an invitation to the personal room. Each action reads the
 * meeting-service entry from the current UserProfile again at the moment it runs. Joining happens
 * in two steps: the join button adds a ZoomJoinRoomFragment dialog under a fixed tag, and the
 * dialog's result comes back through onDialogJoinMeeting. That method then picks a video link or
 * an audio dial-in depending on checkNetwork. Errors appear either as a warning popup or as an
 * inline error panel that replaces the buttons until the next onStart.
 */
package com.galvevik.vera.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.OpenNumber;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.fragments.ZoomJoinRoomFragment;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

public class ZoomAppLauncherActivity extends BaseActivity {

    /**
     * Results of checkNetwork, consumed by the switch in onDialogJoinMeeting; NOTHING means no
     * usable connection was found.
     */
    private static final int NOTHING = 0;
    private static final int BY_AUDIO = 1;
    private static final int BY_VIDEO = 2;

    /**
     * The same tag is used to add the join dialog and to find it again in dismissJoinFragment, so
     * both must stay identical.
     */
    private static final String FRAGMENT_DIALOG_JOIN = "fragment_dialog_join";

    /**
     * Read once in onCreate and substituted into every formatted label and message, so handlers
     * rely on onCreate having run first.
     */
    private String zoomNaming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);
        Ui.setupToolBar(this, R.id.toolbar_subpage);

        zoomNaming = getString(R.string.zoom_naming);
        String activityTitle = String.format(getString(R.string.zoom_activity_title), zoomNaming);
        ((TextView)findViewById(R.id.label)).setText(activityTitle);
        String startMeetingText = String.format(getString(R.string.zoom_activitity_button_start_meeting), zoomNaming);
        ((Button)findViewById(R.id.button_open_meeting_room)).setText(startMeetingText);
        startMeetingText = String.format(getString(R.string.zoom_activitity_button_start_meeting), zoomNaming);
        ((Button)findViewById(R.id.button_open_meeting_room)).setText(startMeetingText);
        String joinMeetingText = String.format(getString(R.string.zoom_activity_button_join_meeting), zoomNaming);
        ((Button)findViewById(R.id.button_join_meeting_room)).setText(joinMeetingText);
        String inviteMeetingText = String.format(getString(R.string.zoom_activity_button_sendInvites), zoomNaming);
        ((Button)findViewById(R.id.button_invite_meeting_room)).setText(inviteMeetingText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets to the button panel each time the screen becomes visible, so an inline error from
        // an earlier visit does not persist.
        showButtons();
    }

    /**
     * With isPopup true the buttons stay usable under a warning popup. With false the button panel
     * is hidden and the error text takes its place until showButtons runs again.
     */
    private void showMessage(String errorMessage, boolean isPopup) {
        if (isPopup) {
            ErrorManager.showPopup(this, errorMessage, "", ErrorManager.ErrorLevel.WARNING);
        }
        else {
            findViewById(R.id.layout_buttons).setVisibility(View.GONE);

            findViewById(R.id.layout_error).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.error_message)).setText(errorMessage);
        }
    }

    private void showButtons() {
        findViewById(R.id.layout_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_error).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.error_message)).setText("");
    }

    // XXX Manage UI Events ---------------------------------------------------------------------------
    public void onZoomStartMyMeetingClicked(View view) {

        // A missing profile or service entry is treated as not authorized and shown inline, which
        // hides all three buttons.
        UserProfile.ZoomService creds = getCredentials();
        if (creds == null) {
            Logger.w("Missing room identifiers needed to start a meeting.");
            showMessage(String.format(getString(R.string.zoom_error_not_authorized), zoomNaming), false);
            return;
        }

        // A null or empty result covers any lookup failure in getPersonalRoom and leads to a popup
        // rather than the inline error.
        String personalRoom = getPersonalRoom();
        if (TextUtils.isEmpty(personalRoom)) {
            showMessage(String.format(getString(R.string.zoom_error_no_presonnalRoom), zoomNaming), true);
        }
        else {
            // The private room URL is opened through ACTION_VIEW, so whichever installed app
            // handles that URL receives it.
            Uri uri = Uri.parse(personalRoom);
            showChooserApp(uri);
        }
    }

    public void onZoomJoinMeetingClicked(View view) {
        Logger.in();

        // Skips adding the dialog to an activity that is finishing or already destroyed.
        if (this.isFinishing() || this.isDestroyed()) return;
        ZoomJoinRoomFragment dialog = new ZoomJoinRoomFragment();
        // Non-cancelable, so the dialog closes only through closeJoinDialog or
        // onDialogJoinMeeting.
        dialog.setCancelable(false);

        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (transaction != null) {
            transaction.add(dialog, FRAGMENT_DIALOG_JOIN);
            // commitAllowingStateLoss lets the commit proceed after the activity state has been
            // saved instead of throwing IllegalStateException.
            transaction.commitAllowingStateLoss();
        }
    }

    public void onZoomInviteMeetingClicked(View view) {
        UserProfile.ZoomService creds = getCredentials();
        if (creds == null) {
            Logger.w("Missing room identifiers needed to start a meeting.");
            showMessage(String.format(getString(R.string.zoom_error_not_authorized), zoomNaming), false);
            return;
        }

        String text;
        // An invitation needs both the room and the public zoomUrl of the personal room. Unlike
        // onZoomStartMyMeetingClicked, it uses zoomUrl rather than zoomUrlPrivate.
        if (creds.PersonalRoom != null && creds.PersonalRoom.room != null && creds.PersonalRoom.zoomUrl != null) {
            // Arguments are passed as room, URL, then the naming twice, so the invitation template
            // must consume them in that order.
            text = String.format(getResources().getString(R.string.zoom_invitation_text),
                    creds.PersonalRoom.room, creds.PersonalRoom.zoomUrl, zoomNaming, zoomNaming);
        }
        else {
            Logger.w("Missing room identifiers needed to start a meeting.");
            showMessage(String.format(getString(R.string.zoom_error_no_presonnalRoom), zoomNaming), true);
            return;
        }

        String subject = String.format(getResources().getString(R.string.zoom_invitation_subject), zoomNaming);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("text/plain");

        // The chooser, with an empty title, lets the user pick which app sends the plain-text
        // invitation.
        startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Closes the join dialog without joining anything.
     */
    public void closeJoinDialog(View view) {
        dismissJoinFragment();
    }

    /**
     * Callback from the join dialog. The dialog is dismissed before validation, so it closes
     * whether or not the input is usable.
     */
    public void onDialogJoinMeeting(String rawmeetingNumber) {
        String meetingNumber= purgeMeetingNumber(rawmeetingNumber);
        dismissJoinFragment();

        // Input that is null or made only of spaces becomes empty after purgeMeetingNumber and
        // ends here with a generic popup.
        if(TextUtils.isEmpty(meetingNumber)) {
            showMessage(getResources().getString(R.string.zoom_error_generic), true);
            return;
        }

        int network = checkNetwork();
        switch (network) {
            case NOTHING :  {
                showMessage(getResources().getString(R.string.zoom_error_no_network), true);
                break;
            }
            case BY_AUDIO : {
                joinMeetingByAudio(meetingNumber);
                break;
            }
            case BY_VIDEO : {
                joinMeetingByVideo(meetingNumber);
                break;
            }
            // Unreachable with the three values checkNetwork returns; it only logs and shows
            // nothing to the user.
            default: {
                // This should never happens!
                Logger.w("Unexpected zoom start network condition. " + network + "This should never happens.");
            }
        }
    }

    private void joinMeetingByVideo(String meetingNumber) {
        if (TextUtils.isEmpty(meetingNumber)) {
            showMessage(String.format(getString(R.string.zoom_error_join_invalidNumber), zoomNaming), true);
            return;
        }

        Uri uri ;
        if (!meetingNumber.startsWith("http"))
            uri = Uri.parse("https://zoom.us/j/" + meetingNumber);
        else
            uri = Uri.parse(meetingNumber);

        Logger.d("uri parsed " + uri.toString());
        showChooserApp(uri);
    }

    /**
     * The audio path passes the profile's dialInNumber together with the meeting number to
     * OpenNumber.fetchZoomDialInService. Missing credentials give the inline error, while a
     * missing dial-in number gives a popup.
     */
    private void joinMeetingByAudio(String meetingNumber) {
        UserProfile.ZoomService creds = getCredentials();
        if (creds == null) {
            Logger.w("Missing room identifiers needed to start a meeting.");
            showMessage(String.format(getString(R.string.zoom_error_not_authorized), zoomNaming), false);
            return;
        }
        if(creds.dialInNumber != null)
            OpenNumber.fetchZoomDialInService(this, creds.dialInNumber, meetingNumber);
        else {
            Logger.w("WT? Zoom dial In number not found");
            showMessage(getResources().getString(R.string.zoom_error_generic),true);
        }
    }

    /**
     * Does nothing when no fragment is registered under the tag. The cast assumes that whatever
     * sits under FRAGMENT_DIALOG_JOIN is a DialogFragment.
     */
    private void dismissJoinFragment() {
        FragmentManager manager = this.getSupportFragmentManager();
        Fragment current = manager.findFragmentByTag(FRAGMENT_DIALOG_JOIN);
        if (current != null) {
            ((DialogFragment)current).dismiss();
        }
    }

    /**
     * Returns null when there is no current profile, no externalServices, or no Zoom entry; every
     * caller treats null as not authorized.
     */
    private UserProfile.ZoomService getCredentials() {
        UserProfile profile = UserProfile.getCurrent();
        if (profile == null) {
            Logger.w("UserProfile is null this is unexpected.");
            return null;
        }
        return (profile.externalServices != null ? profile.externalServices.Zoom : null) ;
    }

    /**
     * Finds the entry in rooms whose room equals PersonalRoom.room and returns its zoomUrlPrivate.
     * Null entries are skipped and the first match wins. The result is null when rooms,
     * PersonalRoom, its name or a match is missing.
     */
    private String getPersonalRoom() {
        UserProfile.ZoomService creds = getCredentials();
        if (creds == null || creds.rooms == null) {
            Logger.d("No personnal room!");
            return null;
        }
        String roomName = creds.PersonalRoom == null ? null : creds.PersonalRoom.room;
        if (roomName == null) return null;

        String result = null;
        for (UserProfile.ZoomService.Room room : creds.rooms) {
            if (room == null) continue;
            if (roomName.equals(room.room)) {
                result = room.zoomUrlPrivate;
                break;
            }
        }
        return result;
    }

    /**
     * Sends a plain ACTION_VIEW without a chooser, so the system default handler for the URI is
     * used.
     */
    private void showChooserApp(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Returns NOTHING when there is no ConnectivityManager or no active network, or when the
     * network is neither Wi-Fi nor mobile. Wi-Fi always returns BY_VIDEO.
     */
    private int checkNetwork() {
        int response = NOTHING;

        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connMgr == null) return response;

        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null) {
            Logger.i("No active network.");
            return response;
        }

        if(activeInfo.getType() == ConnectivityManager.TYPE_WIFI){
            Logger.i("Network type is WIFI.");
            return BY_VIDEO;
        }

        else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

            // XXX Manage Network --------------------------------------------------------------------------
            boolean hasPhonePermission = Permission.checkPhonePermission(this);
            // On mobile, video is chosen only when the phone permission is held, a
            // TelephonyManager exists, data is connected and the network type is LTE. Every other
            // mobile case falls back to BY_AUDIO, for example connected data on a non-LTE type.
            TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

            if (mTelephonyManager != null && hasPhonePermission) {
                int data_state = mTelephonyManager.getDataState();
                int network_type = mTelephonyManager.getNetworkType();

                // No internet data
                if (data_state != TelephonyManager.DATA_CONNECTED) response = BY_AUDIO;

                // Internet data with 4G available
                else if (network_type == TelephonyManager.NETWORK_TYPE_LTE) response = BY_VIDEO;
                    // call by audio
                else response = BY_AUDIO;
            }

                // call by audio
            else response = BY_AUDIO;
        }

        return response;
    }

    /**
     * Removes only space characters, so "123 456 789" becomes "123456789" while tabs or dashes
     * remain. Null input becomes an empty string.
     */
    private String purgeMeetingNumber(String meetingNumber) {
        String result = "";
        if (meetingNumber == null) return result;

        result = meetingNumber.replaceAll(" ", "");
        return result;
    }
}
