/*
 * Lets the user configure voicemail: whether callers may leave messages, SMS and email
 * notification of new messages, and which greeting callers hear (audio name, custom greeting,
 * phone number or a temporary greeting with an end date). Changes go straight to VoicemailSettings
 * as the user makes them, and the screen is redrawn from the VoicemailSettings object that arrives
 * on the event bus, which also sets which options the user restrictions allow. Tapping a greeting
 * row opens a non-cancelable player dialog driven by the inner RecordingView, where the user can
 * play the server copy, record a new clip of up to thirty seconds, upload it or make that greeting
 * active. The activity and RecordingView share isRecording, isPlaying, currentRecording,
 * dateCalendar and the selected row id. MediaPlayerWrapper progress and completion events drive
 * the dialog's seek bar and stop playback.
 */
package com.galvevik.vera.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.MediaPlayerWrapper;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.UserRestrictions;
import com.galvevik.vera.core.models.voicemail.VoicemailSettings;
import com.galvevik.vera.ui.views.VoicemailsRecorderView;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity holding the voicemail settings screen; the layout's row views call onExpand and
 * onSelectType by view, and the dialog's controls are wired in RecordingView.
 */
public class SettingsVoicemailActivity extends BaseActivity {

    /**
     * Sub-folder appended to FileUtils.getLocalFilePath, for example base +
     * "/VoicemailRecord/tmp_Greeting.mp4".
     */
    private static final String RECORDS_FOLDER = "/VoicemailRecord";
    /**
     * Used when the temporary greeting is not the current one: the proposed end is now plus
     * 7,200,000 ms.
     */
    private static final long DEFAULT_TEMPORARY_DURANTION = 60 * 60 * 2 * 1000L; // 2 hours

    /**
     * Kept as fields so the most recent picker of each kind stays reachable; selectDate opens the
     * date picker and its callback opens the time picker.
     */
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;

    /**
     * End date and time for the temporary greeting; filled when its dialog opens, changed by the
     * pickers, and read as millis by upload and activate.
     */
    private Calendar dateCalendar;
    /**
     * Value of dateCalendar saved before picking, put back when the picked time is already in the
     * past.
     */
    private long endTimeBeforePicking;

    /**
     * Set by startRecording and released and nulled by stopRecordHandler, so a non-null value
     * means a recorder is open.
     */
    private MediaRecorder mRecorder;
    private MediaPlayerWrapper mPlayer;
    private RecordingView recordingView;

    /**
     * Clip recorded in the current dialog; null means play and upload work on the server copy
     * instead. Reset each time a dialog opens.
     */
    private Recording currentRecording;

    /**
     * Set only once MediaRecorder.start succeeds and cleared by stopRecordHandler; play and record
     * refuse to start while it is true.
     */
    private boolean isRecording = false;
    private boolean isPlaying = false;
    /**
     * Guard set while the screen itself checks the email radio button, so the listener does not
     * send that change back to VoicemailSettings.
     */
    private boolean cannotChangeNotification = false;

    /**
     * Last settings received on the bus; null until the first event and again after onStop, in
     * which case the dialog shows an error instead of opening.
     */
    private VoicemailSettings settings;

    /**
     * View id of the greeting row last tapped, -1 before any; every type switch in the dialog keys
     * on it.
     */
    private int selectedMessageTypeToActive = -1;

    /**
     * Open player dialog, if any; event handlers and updateUntilText return early when it is null.
     */
    private Dialog playerDialog = null;


    /**
     * Builds the screen and wires the three notification controls; the restriction fetch is
     * started here because the settings event later reads it to choose which options to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserRestrictions.fetch(this, false);

        setContentView(R.layout.activity_voicemail_settings);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_voicemail_activity_title);

        dateCalendar = Calendar.getInstance();
        mPlayer = new MediaPlayerWrapper();

        // The switch reads "messages allowed", so its state is stored inverted as the no-message
        // flag. OnClickListener fires only on user taps, so setChecked from the settings event
        // does not call back here.
        SwitchCompat noMessageAllowedSwitch = this.findViewById(R.id.leave_message_switch);
        noMessageAllowedSwitch.setOnClickListener((v)->{
            Logger.d("msg switch - no message allowed clicked"+noMessageAllowedSwitch.isChecked());
            VoicemailSettings.setVoiceMailNoMessage(!noMessageAllowedSwitch.isChecked());
            FirebaseHandler.logAnalytics(this, noMessageAllowedSwitch.isChecked() ? "setting_vm_enabled": "setting_vm_disabled");
        });

        // The SMS switch starts hidden; only the settings event shows it, and only when
        // restrictions allow SMS notification.
        SwitchCompat switchSMSNotification = this.findViewById(R.id.notification_by_sms);

        switchSMSNotification.setVisibility(View.GONE);
        switchSMSNotification.setOnClickListener((v)->{
            Logger.d("Notifcation SMS is checked ?" + switchSMSNotification.isChecked());
            // Skips the change while the screen is filling in the controls from a settings event.
            if(cannotChangeNotification) {
                return;
            }
            // The explanatory SMS label is visible exactly while the switch is on.
            this.findViewById(R.id.label_message_sms_notification).setVisibility(switchSMSNotification.isChecked() ? View.VISIBLE : View.GONE);
            VoicemailSettings.setSMSNotification(switchSMSNotification.isChecked());
            FirebaseHandler.logAnalytics(this, switchSMSNotification.isChecked() ? "setting_vm_notif_sms_enabled": "setting_vm_notif_sms_disabled");
        });

        RadioGroup radioGroupNotificationEmail = this.findViewById(R.id.radiogroup_message_notification_email);
        // Maps each radio id to the notification code string sent to VoicemailSettings, updates
        // the description label and logs an analytics event.
        radioGroupNotificationEmail.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(cannotChangeNotification) {
                    return;
                }
                // Left true after a user change, so further radio changes are ignored until a
                // settings event or a failure event sets it back to false.
                cannotChangeNotification = true;
                // An id not in the switch leaves this null and null is still passed on.
                String emailNotification = null;
                switch (checkedId) {
                    case R.id.noEmail:
                        ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_noEmail);
                        emailNotification = "NoNotification";
                        FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_notif_nomail");
                        break;
                    case R.id.email:
                        ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_Email);
                        emailNotification = "NotificationByEmail";
                        FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_notif_mail");
                        break;
                    case R.id.emailandAttachment:
                        ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachment);
                        emailNotification = "NotificationByEmailWithVMAttached";
                        FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_notif_mail_attach");

                        break;
                    case R.id.emailandAttachmentRead:
                        ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachmentMarkedRead);
                        emailNotification = "NotificationByEmailWithVMAttachedMarkedAsRead";
                        FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_notif_mail_attach_read");
                        break;
                    case R.id.emailandAttachmentNoStorage:
                        ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachmentNoStorage);
                        emailNotification = "NotificationByEmailWithVMAttachedNotStored";
                        FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_notif_mail_attach_deleted");

                        break;
                }
                // The server code strings here must match those the settings handler switches on
                // and those in the restriction list.
                VoicemailSettings.setEmailNotification(emailNotification);
            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();

        // Requests fresh settings on every start; the answer arrives in
        // onMessageEvent(VoicemailSettings).
        VoicemailSettings.fetch(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop nulls the player, so it is rebuilt when the activity comes back.
        if(mPlayer == null) {
            mPlayer = new MediaPlayerWrapper();
        }
        // Paired with unSubscribe in onStop.
        mPlayer.subscribe();
    }
    @Override
    public void onPause() {
        super.onPause();

        // The dialog is dismissed when the activity leaves the foreground, and the loading popup
        // is hidden so it is not left showing.
        if(playerDialog != null && playerDialog.isShowing()) {
            playerDialog.dismiss();
            playerDialog = null;
        }
        PopupLoadInProgress.hide();

    }
    @Override
    public void onStop() {
        super.onStop();

        // Releases the player subscription and stops any recording and its progress timer, so a
        // recording never continues while the activity is stopped.
        if(mPlayer != null) {
            mPlayer.unSubscribe();
            mPlayer = null;
        }

        if(recordingView != null) {
            recordingView.stopRecordHandler();
            recordingView = null;
        }

        // Cleared so an old settings object is never used; the fetch in onStart refills it.
        settings = null;
        playerDialog = null;
    }

    /**
     * Both the arrow icon and the header row toggle the same section.
     */
    public void onExpand(View v) {
        switch(v.getId()) {
            case R.id.expand_notification:
            case R.id.layout_notification:
                toggleLayout(R.id.layout_notification_expanded, R.id.expand_notification);
                break;
            case R.id.expand_type:
            case R.id.layout_type:
                toggleLayout(R.id.layout_type_expanded, R.id.expand_type);
                break;
        }
    }

    /**
     * Manually expands or collapses a layout and rotates its icon.
     */
    private void toggleLayout(int layout, int icon) {
        // Reads the state before changing it: visible means this call collapses.
        boolean isExpand = (findViewById(layout).getVisibility() == View.VISIBLE);
        // Adds 180 degrees each call, so the arrow flips each time the section opens or closes.
        findViewById(icon).setRotation(findViewById(icon).getRotation() + 180);
        findViewById(layout).setVisibility(isExpand ? View.GONE : View.VISIBLE);
        // Asks the parent to bring the toggled section into view.
        findViewById(layout).getParent().requestChildFocus(findViewById(layout), findViewById(layout));
    }

    /**
     * Click handler for each greeting row; the tapped view's id picks the greeting type in
     * showPlayerDialog.
     */
    public void onSelectType(View v) {
        Ui.blockButtonInputTemporarily(v);
        showPlayerDialog(v);
    }


    /************ VOICEMAIL EVENT ****************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VoicemailSettings settings) {
        // Redraws the whole screen from the settings received: the current greeting label and
        // icon, the no-message switch, the SMS switch and the email radio group, filtered by user
        // restrictions.
        Logger.d("RCV settings");
        this.settings = settings;
        UserProfile me = UserProfile.getCurrent();
        // The temporary greeting row appears only when the current user profile exists and has
        // temporary greetings enabled.
        findViewById(R.id.message_type_temporary).setVisibility(me!= null && me.isTemporaryGreetingActivated ? View.VISIBLE : View.GONE);
        // All four active-greeting icons are hidden first, then the one matching the current
        // greeting is shown, so at most one is visible.
        findViewById(R.id.message_type_greetting_icon).setVisibility(View.INVISIBLE);
        findViewById(R.id.message_type_audioName_icon).setVisibility(View.INVISIBLE);
        findViewById(R.id.message_type_temporary_icon).setVisibility(View.INVISIBLE);
        findViewById(R.id.message_type_phonenumber_icon).setVisibility(View.INVISIBLE);
        // An unknown greeting name falls to default, leaving every icon hidden and the type label
        // unchanged.
        switch (settings.audios.current.name) {
            case "AudioName":
                setMessageType(R.string.voicemail_settings_audioname_label);
                findViewById(R.id.message_type_audioName_icon).setVisibility(View.VISIBLE);
                break;
            case "Greeting":
                setMessageType(R.string.voicemail_settings_greetting_label);
                findViewById(R.id.message_type_greetting_icon).setVisibility(View.VISIBLE);
                break;
            case "PhoneNumber":
                setMessageType(R.string.voicemail_settings_phonenumber_label);
                findViewById(R.id.message_type_phonenumber_icon).setVisibility(View.VISIBLE);
                break;
            case "TemporaryGreeting":
                setMessageType(R.string.voicemail_settings_temporary_label);
                findViewById(R.id.message_type_temporary_icon).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        ((SwitchCompat)findViewById(R.id.leave_message_switch)).setChecked(!settings.isVoiceMailNoMessage);

        // When SMS is not allowed both the switch and its label are hidden whatever the stored
        // flag says.
        if(UserRestrictions.isVoicemailNotificationsBySMSAllowed()) {
            findViewById(R.id.notification_by_sms).setVisibility(View.VISIBLE);
            ((SwitchCompat) findViewById(R.id.notification_by_sms)).setChecked(settings.isSmsNotification);
            findViewById(R.id.label_message_sms_notification).setVisibility(settings.isSmsNotification ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.notification_by_sms).setVisibility(View.GONE);
            findViewById(R.id.label_message_sms_notification).setVisibility(View.GONE);
        }

        // Each email radio button is shown only if its code string is in the allowed list, for
        // example a list holding only "NoNotification" and "NotificationByEmail" leaves two
        // options.
        List<String> allowedEmailNotificationType = UserRestrictions.getVoicoicemailNotificationEmailAllowed();
        findViewById(R.id.noEmail).setVisibility(allowedEmailNotificationType.contains("NoNotification") ? View.VISIBLE : View.GONE);
        findViewById(R.id.email).setVisibility(allowedEmailNotificationType.contains("NotificationByEmail") ? View.VISIBLE : View.GONE);
        findViewById(R.id.emailandAttachment).setVisibility(allowedEmailNotificationType.contains("NotificationByEmailWithVMAttached") ? View.VISIBLE : View.GONE);
        findViewById(R.id.emailandAttachmentRead).setVisibility(allowedEmailNotificationType.contains("NotificationByEmailWithVMAttachedMarkedAsRead") ? View.VISIBLE : View.GONE);
        findViewById(R.id.emailandAttachmentNoStorage).setVisibility(allowedEmailNotificationType.contains("NotificationByEmailWithVMAttachedNotStored") ? View.VISIBLE : View.GONE);
        RadioGroup g = findViewById(R.id.radiogroup_message_notification_email);
        // RadioGroup.check fires the checked-change listener, so the guard is raised around the
        // checks below and lowered after them.
        cannotChangeNotification = true;


        // An empty or null value leaves the group as it was and only logs a warning.
        if(!TextUtils.isEmpty(settings.emailNotification)) {
            switch (settings.emailNotification) {
                case "NoNotification":
                    g.check(R.id.noEmail);
                    ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_noEmail);
                    break;
                case "NotificationByEmail":
                    g.check(R.id.email);
                    ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_Email);

                    break;
                case "NotificationByEmailWithVMAttached":
                    g.check(R.id.emailandAttachment);
                    ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachment);
                    break;
                case "NotificationByEmailWithVMAttachedMarkedAsRead":
                    g.check(R.id.emailandAttachmentRead);
                    ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachmentMarkedRead);
                    break;
                case "NotificationByEmailWithVMAttachedNotStored":
                    g.check(R.id.emailandAttachmentNoStorage);
                    ((TextView)findViewById(R.id.label_message_email_notification)).setText(R.string.voicemail_settings_notification_receive_emailandAttachmentNoStorage);
                    break;
            }
        } else {
            Logger.w("Voicemail settings email notification is empty! This is unexpected");
        }

        // Also re-enables user changes blocked since the last radio change.
        cannotChangeNotification = false;

    }

    /**
     * Handles a failed VoicemailSettings request: lowers the notification guard and shows a
     * message picked from the reason code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VoicemailSettings.EventFailed e) {
        Logger.i("RCV Event failed!");
        cannotChangeNotification = false;

        // For these two codes the loading popup and the player dialog are closed; code 13 is also
        // the one shown as the upload error below.
        if(e.reasonCode == 12
        || e.reasonCode == 13) {
            PopupLoadInProgress.hide();
            if (playerDialog != null && playerDialog.isShowing()) {
                playerDialog.dismiss();
            }
        }

        // Codes not listed, 12 among them, leave this at -1 and no popup is shown.
        int errorToDisplay = -1;
        switch(e.reasonCode) {
            case 6:
                errorToDisplay = R.string.voicemail_settings_error_activate_greeting;
                break;
            case 10:
                errorToDisplay = R.string.voicemail_settings_error_download_audio_corrupted;

                break;
            case 8:
                errorToDisplay = R.string.voicemail_settings_error_download_audio_unknow;
                break;
            case 7:
                errorToDisplay = R.string.voicemail_settings_error_get_settings;
                break;
            case 9:
                errorToDisplay = R.string.voicemail_settings_error_not_ready;
                break;
            case 13:
                errorToDisplay = R.string.voicemail_settings_error_upload_audio;
                break;
            case 1:
                errorToDisplay = R.string.voicemail_settings_error_unknow;
                break;
            case 3:
                errorToDisplay = R.string.voicemail_settings_error_set_notification_email;
                break;
            case 4:
                errorToDisplay = R.string.voicemail_settings_error_set_vm_no_message;
                break;
            case 2:
                errorToDisplay = R.string.voicemail_settings_error_set_notification_sms;

                break;
        }

        if(errorToDisplay != -1) {
            ErrorManager.showPopup(this, errorToDisplay, "", ErrorManager.ErrorLevel.INFO);
        }
    }


    /**
     * Updates the dialog's seek bar and time labels on each playback progress event. Positions are
     * in milliseconds and the labels in whole seconds, for example 12,500 ms shows 12 seconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediaPlayerWrapper.ChangingEvent e) {
        if (playerDialog == null) {
            return;
        }

        ((SeekBar) playerDialog.findViewById(R.id.seek_bar)).setMax(mPlayer.getDuration());
        ((TextView)playerDialog.findViewById(R.id.max_duration)).setText(Date.getDurationOnlyNumbers(mPlayer.getDuration() / 1000));

        ((SeekBar) playerDialog.findViewById(R.id.seek_bar)).setProgress(e.getPosition());
        ((TextView)playerDialog.findViewById(R.id.current_time)).setText(Date.getDurationOnlyNumbers(e.getPosition() / 1000));

        // A max of zero means the duration is not known yet, so playback is stopped only once a
        // real duration exists and the position has reached it.
        if(((SeekBar) playerDialog.findViewById(R.id.seek_bar)).getMax() > 0
                && e.getPosition() >= ((SeekBar) playerDialog.findViewById(R.id.seek_bar)).getMax()) {
            if(recordingView != null) {
                recordingView.stopPlaying();
            }
        }
    }

    /**
     * End of playback, also posted by the dialog's close button; resets the play controls only
     * while a dialog is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediaPlayerWrapper.CompleteAudioPlaying e) {
        if(playerDialog == null) {
            return;
        }
        if(recordingView != null) {
            recordingView.stopPlaying();
        }
    }

    /******** PLAYER DIALOG ***********/


    private int getSelectedMessageTypeToActive() {
        // Holds the view id of the tapped row, not a greeting name; callers map it to the name.
        return selectedMessageTypeToActive;
    }
    private void setSelectedMessageTypeToActive(int view) {
        selectedMessageTypeToActive = view;
    }

    /**
     * Takes a string resource id and shows it as the current greeting type on the main screen.
     */
    private void setMessageType(int type) {
        ((TextView)findViewById(R.id.label_message_type)).setText(type);
    }

    /**
     * Builds a fresh dialog and RecordingView for the tapped row, then shows play, record,
     * activate and end-date controls according to that greeting's state in settings.
     */
    private void showPlayerDialog(View view) {

        // A new dialog replaces the field each time, so handlers always talk to the latest one.
        playerDialog = new Dialog(this);
        // Not cancelable, so the close button is the way out and it stops any recording first.
        playerDialog.setCancelable(false);
        if (playerDialog.getWindow() != null) {
            playerDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        playerDialog.setContentView(R.layout.dialog_voicemail_player);
        // RecordingView wires the recorder widget's buttons to this activity's state.
        recordingView = new RecordingView(this, (VoicemailsRecorderView) playerDialog.findViewById(R.id.recorder_greeting));

        // While recording, the clip is discarded before the recorder is stopped, so nothing is
        // left to play or upload.
        playerDialog.findViewById(R.id.close_voicemail_dialog).setOnClickListener((v) -> {
            if(isRecording) {
                currentRecording = null;
                if(recordingView != null) {
                    recordingView.stopRecording();
                }
            }
            // Posting the completion event makes this activity's handler reset the play controls
            // while playerDialog is still set.
            EventBus.getDefault().post(new MediaPlayerWrapper.CompleteAudioPlaying());
            if(playerDialog != null) {
                playerDialog.dismiss();
            }
        });
        // Hidden by default; the temporary case and a finished recording show them again.
        playerDialog.findViewById(R.id.layout_until).setVisibility(View.GONE);
        playerDialog.findViewById(R.id.layout_upload_button).setVisibility(View.GONE);
        // Each dialog starts with no local recording, so play uses the server copy.
        currentRecording = null;
        // Stored before the settings check so the type is known to the dialog's handlers.
        setSelectedMessageTypeToActive(view.getId());
        // Without settings the dialog is built but never shown; only the error popup appears.
        if(settings == null || settings.audios == null) {
            ErrorManager.showPopup(getApplicationContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.ERROR);
            return;
        }

        // Play shows when the server holds files for this greeting; activate shows when it has
        // files and is not already the current greeting.
        boolean playButtonEnable = false;
        boolean activateButtonEnable = false;

        // Only the four greeting row ids are handled; any other id leaves both flags false.
        switch (view.getId()) {
            case R.id.message_type_audioName:
                ((TextView) playerDialog.findViewById(R.id.player_title)).setText(R.string.voicemail_settings_audioname_label);
                // Recorded greeting types need both an existing entry and files before they can be
                // activated.
                if(settings.audios.AudioName != null && settings.audios.AudioName.files != null
                        && !"AudioName".equals(settings.audios.current.name)) {
                    activateButtonEnable = true;
                }
                playButtonEnable = settings.audios.AudioName != null && settings.audios.AudioName.files != null;
                FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_greeting_name_enabled");
                break;
            case R.id.message_type_greetting:
                ((TextView) playerDialog.findViewById(R.id.player_title)).setText(R.string.voicemail_settings_greetting_label);
                if(settings.audios.Greeting != null && settings.audios.Greeting.files != null
                        && !"Greeting".equals(settings.audios.current.name)) {
                    activateButtonEnable = true;
                }
                playButtonEnable = settings.audios.Greeting != null && settings.audios.Greeting.files != null;
                FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_greeting_custom_enabled");

                break;
            case R.id.message_type_phonenumber:
                ((TextView) playerDialog.findViewById(R.id.player_title)).setText(R.string.voicemail_settings_phonenumber_label);
                // The phone number greeting has no audio to play or record; it can only be
                // activated.
                activateButtonEnable = !"PhoneNumber".equals(settings.audios.current.name);
                // If it is already active there is nothing to offer, so the dialog is not shown.
                if(!activateButtonEnable) {
                    return;
                }

                FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_greeting_phone_enabled");

                break;
            case R.id.message_type_temporary:
                ((TextView) playerDialog.findViewById(R.id.player_title)).setText(R.string.voicemail_settings_temporary_label);
                if(settings.audios.TemporaryGreeting != null && settings.audios.TemporaryGreeting.files != null
                        && !"TemporaryGreeting".equals(settings.audios.current.name)) {
                    activateButtonEnable = true;
                }
                playButtonEnable = settings.audios.TemporaryGreeting != null && settings.audios.TemporaryGreeting.files != null;

                // An active temporary greeting keeps its stored end time, parsed from a string of
                // millis, or now if none is stored; otherwise the proposed end is now plus two
                // hours, for example 10:00 gives 12:00.
                if("TemporaryGreeting".equals(settings.audios.current.name)) {
                    long dateTime = settings.audios.current.endTimeInMillis != null ? Long.parseLong(settings.audios.current.endTimeInMillis) : System.currentTimeMillis();
                    dateCalendar.setTimeInMillis(dateTime);
                } else {
                    dateCalendar.setTimeInMillis(System.currentTimeMillis() + DEFAULT_TEMPORARY_DURANTION);
                }
                // playerDialog is already set here, so the calendar button text is updated.
                updateUntilText(dateCalendar.getTimeInMillis());

                FirebaseHandler.logAnalytics(App.getAppContext(), "setting_vm_greeting_temporary_enabled");

                break;
        }

        // The end-date row appears only for the temporary greeting.
        playerDialog.findViewById(R.id.layout_until).setVisibility(view.getId() ==  R.id.message_type_temporary ? View.VISIBLE : View.GONE);
        // The date can be changed only when the temporary greeting can still be activated;
        // stopRecording enables it later after a new recording.
        playerDialog.findViewById(R.id.use_calendar_button).setEnabled(view.getId() ==  R.id.message_type_temporary && activateButtonEnable);

        playerDialog.findViewById(R.id.layout_play_button).setVisibility(playButtonEnable ? View.VISIBLE : View.GONE);
        // Recording is offered for every type but the phone number.
        playerDialog.findViewById(R.id.layout_record_button).setVisibility(view.getId() ==  R.id.message_type_phonenumber ? View.GONE : View.VISIBLE);
        playerDialog.findViewById(R.id.layout_activate_button).setVisibility(activateButtonEnable ? View.VISIBLE : View.GONE);

        playerDialog.show();
    }

    /**
     * Binds the recorder widget inside the dialog to playback, recording, upload and activation,
     * using the activity's player, recorder and shared flags.
     */
    private class RecordingView {
        /**
         * Maximum recording length in seconds; the seek bar runs at ten ticks per second, so its
         * max is 300.
         */
        final static int RECORD_DURATION = 30;

        /**
         * Widget inside the current dialog; a new RecordingView is made per dialog.
         */
        VoicemailsRecorderView view;
        /**
         * Timer pair for the recording seek bar; both are cleared by stopRecordHandler.
         */
        Handler recordHandler;
        Runnable recordRunnable;

        /**
         * Context is this activity and is used for permissions, popups and file paths.
         */
        RecordingView(Context context, VoicemailsRecorderView view) {
            this.view = view;

            // The play button toggles between starting and stopping playback.
            view.play_button.setOnClickListener(v -> {
                play(context);
            });

            // Recording starts only with the microphone permission and while nothing is playing or
            // recording; when the permission is missing it is requested and the user must tap
            // again.
            view.record_button.setOnClickListener(v -> {
                Logger.d("Record clicked !");
                Logger.in();

                if(!Permission.checkMicrophonePermission(context)) {
                    Permission.requestMicrophonePermissions((Activity) context);
                    return;
                }

                if(isPlaying) {
                    ErrorManager.showPopup(context, R.string.voicemail_settings_error_playInProgress, "", ErrorManager.ErrorLevel.INFO);
                    return;
                }

                if(isRecording) {
                    ErrorManager.showPopup(context, R.string.voicemail_settings_error_recordInProgress, "", ErrorManager.ErrorLevel.INFO);
                    return;
                }
                // The widget is switched to recording mode before the recorder starts.
                view.setUiRecord(RECORD_DURATION);
                startRecording(context);
            });

            // Clearing the flag first makes the seek bar timer stop on its next tick as well.
            view.stop_record_button.setOnClickListener(v -> {
                isRecording = false;
                stopRecording();
            });

            // Sends the local recording for the selected greeting type; the temporary greeting
            // also sends the end date as a millis string.
            view.upload_button.setOnClickListener(v -> {
                if(currentRecording == null) {
                    Logger.w("Click on upload but no currentRecording. Unexpected");
                    return;
                }

                String audioType = null;
                String temporaryToDate = null;
                switch(getSelectedMessageTypeToActive()) {
                    case R.id.message_type_audioName:
                        audioType = "AudioName";
                        break;
                    case R.id.message_type_greetting:
                        audioType = "Greeting";
                        break;
                    case R.id.message_type_phonenumber:
                        audioType = "PhoneNumber";
                        break;
                    case R.id.message_type_temporary:
                        audioType = "TemporaryGreeting";
                        // dateCalendar millis as text, for example 1700000000000 becomes
                        // "1700000000000".
                        temporaryToDate = dateCalendar.getTimeInMillis()+"";
                        break;
                }

                // Hidden so the same clip is not sent twice; the loading popup stays until a
                // matching failure event or onPause hides it.
                view.layout_upload_button.setVisibility(View.GONE);
                PopupLoadInProgress.show(SettingsVoicemailActivity.this);
                VoicemailSettings.uploaAudio(audioType, currentRecording.uri, temporaryToDate);
            });


            // Asks the server to activate the selected greeting and, without waiting for an
            // answer, marks it active on the main screen, then closes the dialog.
            view.activate_button.setOnClickListener(v -> {
                findViewById(R.id.message_type_greetting_icon).setVisibility(View.INVISIBLE);
                findViewById(R.id.message_type_audioName_icon).setVisibility(View.INVISIBLE);
                findViewById(R.id.message_type_temporary_icon).setVisibility(View.INVISIBLE);
                findViewById(R.id.message_type_phonenumber_icon).setVisibility(View.INVISIBLE);

                // Only the temporary greeting passes an end time; the others pass null.
                switch (getSelectedMessageTypeToActive()) {
                    case R.id.message_type_audioName:
                        VoicemailSettings.activateGreeting("AudioName", null);
                        setMessageType(R.string.voicemail_settings_audioname_label);
                        findViewById(R.id.message_type_audioName_icon).setVisibility(View.VISIBLE);
                        break;
                    case R.id.message_type_greetting:
                        VoicemailSettings.activateGreeting("Greeting", null);
                        setMessageType(R.string.voicemail_settings_greetting_label);
                        findViewById(R.id.message_type_greetting_icon).setVisibility(View.VISIBLE);
                        break;
                    case R.id.message_type_phonenumber:
                        VoicemailSettings.activateGreeting("PhoneNumber", null);
                        setMessageType(R.string.voicemail_settings_phonenumber_label);
                        findViewById(R.id.message_type_phonenumber_icon).setVisibility(View.VISIBLE);

                        break;
                    case R.id.message_type_temporary:
                        VoicemailSettings.activateGreeting("TemporaryGreeting", dateCalendar.getTimeInMillis()+"");
                        setMessageType(R.string.voicemail_settings_temporary_label);
                        findViewById(R.id.message_type_temporary_icon).setVisibility(View.VISIBLE);

                        break;
                }
                // No null check on the dialog field is needed elsewhere, but the field is cleared
                // in onStop and onPause.
                if(playerDialog != null) {
                    playerDialog.dismiss();
                }
            });

            // Opens the date picker, which then chains to the time picker.
            view.use_calendar_button.setOnClickListener(v -> {
                selectDate();
            });
        }

        /**
         * Toggles playback: a recording in progress blocks it and unchecks the play button;
         * otherwise the current isPlaying flag decides whether to stop or start.
         */
        void play(Context context) {
            if(isRecording) {
                view.play_button.setChecked(false);
                ErrorManager.showPopup(context, R.string.voicemail_settings_error_recordInProgress, "", ErrorManager.ErrorLevel.INFO);
                return;
            }

            // The widget's play UI is set before the toggle, told whether a local clip exists.
            view.setUiPlay(RECORD_DURATION, currentRecording != null);

            // isPlaying is set before startPlaying so a second tap stops playback even while the
            // download is still running.
            if (isPlaying == true) {
                stopPlaying();
            } else {
                isPlaying = true;
                startPlaying(context);
                view.seekBarRequestFocus();
            }
        }


        /**
         * Plays the local clip when one exists, otherwise downloads the server copy of the
         * selected greeting and plays that.
         */
        void startPlaying(Context context) {
            // No local clip: the selected row id is mapped to its greeting name for the download.
            if(currentRecording == null) {
                String messageType = null;
                switch (getSelectedMessageTypeToActive()) {
                    case R.id.message_type_audioName:
                        messageType = "AudioName";
                        break;
                    case R.id.message_type_greetting:
                        messageType = "Greeting";
                        break;
                    case R.id.message_type_phonenumber:
                        messageType = "PhoneNumber";
                        break;
                    case R.id.message_type_temporary:
                        messageType = "TemporaryGreeting";
                        break;
                }
                // The loading popup covers the download and is hidden in the callback.
                PopupLoadInProgress.show(SettingsVoicemailActivity.this);
                VoicemailSettings.downloadGreetingAudio(messageType, new FileUtils.FileDownloadedCallBack() {
                    @Override
                    public void onFileDownloaded(File file) {
                        PopupLoadInProgress.hide();
                        // A missing file stops playback state and closes the dialog after the
                        // error.
                        if(file == null || !file.exists()) {
                            ErrorManager.showPopup(context, R.string.voicemail_settings_error_playAudio, "", ErrorManager.ErrorLevel.INFO);
                            isPlaying = false;
                            if(playerDialog != null) {
                                playerDialog.dismiss();
                            }
                        } else {
                            // mPlayer is null after onStop, which can happen while the download is
                            // pending.
                            if (mPlayer == null) {
                                ErrorManager.showPopup(context, R.string.voicemail_settings_error_playAudio, "", ErrorManager.ErrorLevel.INFO);
                                stopPlaying();
                                return;
                            }
                            mPlayer.playAudio(context, Uri.fromFile(file), false, "player", 0);
                        }
                    }
                });
            } else {
                // Same check for the local case, where the player is needed at once.
                if(mPlayer == null) {
                    ErrorManager.showPopup(context, R.string.voicemail_settings_error_playAudio, "", ErrorManager.ErrorLevel.INFO);
                    stopPlaying();
                    return;
                }
                // currentRecording.uri holds a file path, so it is wrapped into a file Uri here.
                mPlayer.playAudio(context, Uri.fromFile(new File(currentRecording.uri)), false, "player", 0);
            }
        }

        /**
         * Stops playback and resets the widget, which is told whether a local clip exists and
         * whether the selected greeting is currently active.
         */
        void stopPlaying() {
            // Whether the greeting is active is read from the main screen's icon visibility, which
            // the settings event and the activate button keep up to date.
            boolean isGreeatingActivate = false;
            switch (getSelectedMessageTypeToActive()) {
                case R.id.message_type_audioName:
                    isGreeatingActivate = findViewById(R.id.message_type_audioName_icon).getVisibility() == View.VISIBLE;
                    break;
                case R.id.message_type_greetting:
                    isGreeatingActivate = findViewById(R.id.message_type_greetting_icon).getVisibility() == View.VISIBLE;
                    break;
                case R.id.message_type_phonenumber:
                    isGreeatingActivate = findViewById(R.id.message_type_phonenumber_icon).getVisibility() == View.VISIBLE;
                    break;
                case R.id.message_type_temporary:
                    isGreeatingActivate = findViewById(R.id.message_type_temporary_icon).getVisibility() == View.VISIBLE;
                    break;
            }
            isPlaying = false;
            view.setUiStopPlaying(currentRecording != null, isGreeatingActivate);
            // The pause event and the file reset stop the shared player.
            EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
            if (mPlayer != null) {
                mPlayer.resetCurrentPlayingFile();
            }
        }

        /**
         * Records from the microphone into a temporary file for the selected greeting and starts
         * the progress timer.
         */
        void startRecording(Context context) {
            Logger.in();
            // Recordings are kept in the VoicemailRecord sub-folder of the app's local file path,
            // created if missing.
            File directoryFilePath = new File(FileUtils.getLocalFilePath(context));

            File directoryRecordPath = new File(directoryFilePath.getAbsolutePath() + RECORDS_FOLDER);
            if(!directoryRecordPath.exists()) {
                directoryRecordPath.mkdirs();
            }

            String fileName = null;
            String type = null;

            // One file name per type, for example tmp_Greeting.mp4, so a new recording of a type
            // overwrites the last one.
            switch(getSelectedMessageTypeToActive()) {
                case R.id.message_type_audioName:
                    type = "AudioName";
                    fileName = "tmp_"+ type +".mp4";
                    break;

                case R.id.message_type_greetting:
                    type = "Greeting";
                    fileName = "tmp_"+ type +".mp4";
                    break;

                case R.id.message_type_temporary:
                    type = "TemporaryGreeting";
                    fileName = "tmp_"+ type +".mp4";
                    break;
            }

            // Full path, for example base + "/VoicemailRecord/tmp_AudioName.mp4".
            String ouput = directoryFilePath.getAbsolutePath() + RECORDS_FOLDER + "/"+ fileName;
            // Stored before the recorder starts so play and upload can find the path.
            currentRecording = new Recording(type, ouput, fileName);
            Logger.d("File record path " + ouput + " type" + currentRecording.type);
            // MediaRecorder needs this order: source, then output format, then file and encoder,
            // then prepare and start.
            mRecorder = new MediaRecorder();
            // Mono AAC audio at 8000 Hz in an MPEG-4 container.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(ouput);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioSamplingRate(8000);
            try {
                mRecorder.prepare();
                mRecorder.start();
                // isRecording becomes true only after start succeeds; on IOException it stays
                // false and the timer is never started.
                isRecording = true;
                updateRecordSeekBar();
            } catch (IOException e) {
                ErrorManager.showPopup(context, R.string.voicemail_settings_error_recording, "", ErrorManager.ErrorLevel.INFO);

                Logger.w("Media recorder not ready, this is unexpected !");
            }
        }

        /**
         * Advances the recording seek bar once every 100 ms; each tick schedules the next one, so
         * the bar counts tenths of a second.
         */
        void updateRecordSeekBar() {
            // A new handler and runnable each tick; the fields always hold the pending one, which
            // stopRecordHandler cancels.
            recordHandler = new Handler(Looper.getMainLooper());
            recordRunnable = () -> {
                // Progress comes from the bar itself, one more each tick, for example 150 ticks
                // show 15 seconds.
                int progress = view.getSeekBarProgress() + 1;
                // Max is 30 seconds times 10 ticks, that is 300.
                view.seek_bar.setMax(RECORD_DURATION * 10);
                view.max_duration.setText(Date.getDurationOnlyNumbers(RECORD_DURATION));
                view.seek_bar.setProgress(progress);
                view.current_time.setText(Date.getDurationOnlyNumbers(progress / 10));

                // Stops at tick 301, about thirty seconds, or on the first tick after isRecording
                // was cleared.
                if(progress > 300 || isRecording == false) {
                    view.layout_seek_bar.setVisibility(View.GONE);
                    stopRecording();
                } else {
                    updateRecordSeekBar();
                }
            };
            // The first tick fires 100 ms after recording starts.
            recordHandler.postDelayed(recordRunnable, 100);
        }

        /**
         * Ends a recording and shows upload, record and play again, with stop hidden.
         */
        void stopRecording() {
            Logger.in();

            // Stops and releases the recorder and the timer before the buttons change.
            stopRecordHandler();
            view.layout_upload_button.setVisibility(View.VISIBLE);
            view.layout_record_button.setVisibility(View.VISIBLE);
            view.layout_stop_record_button.setVisibility(View.GONE);
            view.layout_play_button.setVisibility(View.VISIBLE);

            // For the temporary greeting the end-date row returns and the date can be changed
            // before upload.
            if(getSelectedMessageTypeToActive() ==  R.id.message_type_temporary && playerDialog != null) {
                view.layout_until.setVisibility(View.VISIBLE);
                playerDialog.findViewById(R.id.use_calendar_button).setEnabled(true);
            }
        }

        /**
         * Releases the recorder and cancels the pending seek bar tick; safe to call when nothing
         * is recording, and also called from onStop.
         */
        void stopRecordHandler() {
            // Cleared first so a tick already running sees recording as over.
            isRecording = false;
            try {
                if(mRecorder != null) {
                    // MediaRecorder.stop throws if no valid audio was captured; the catch still
                    // releases the recorder and clears the field.
                    mRecorder.stop();
                    mRecorder.release();
                    mRecorder = null;
                }
            } catch(Exception e) {
                // The error is only logged; the UI goes on as after a normal stop.
                Logger.e(e.getLocalizedMessage());
                mRecorder.release();
                mRecorder = null;
            }
            // Removing the pending runnable stops the tick chain.
            if(recordHandler != null && recordRunnable != null) {
                recordHandler.removeCallbacks(recordRunnable);
                recordRunnable = null;
                recordHandler = null;
            }
        }
    }

    /**
     * Local recording data: the greeting type name, the full file path and the file name.
     */
    private class Recording {
        String uri;
        String fileName;
        String type;

        Recording(String type, String uri, String fileName) {
            this.uri = uri;
            this.fileName = fileName;
            this.type = type;
        }
    }

    /**
     * Opens a date picker prefilled from dateCalendar; picking a date sets it and then opens the
     * time picker.
     */
    private void selectDate() {
        // Saved so that an end time in the past can be undone.
        endTimeBeforePicking = dateCalendar.getTimeInMillis();
        // Cancelling this dialog leaves dateCalendar unchanged and opens no time picker.
        datePickerDialog = new DatePickerDialog(this, R.style.DatePickerDialogStyle, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                setCalendarDate(year, month, dayOfMonth);
                selectTime();
            }
        }, dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH),
                dateCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Opens a 24-hour time picker prefilled from dateCalendar and applies the time with seconds
     * set to zero.
     */
    private void selectTime() {

        timePickerDialog = new TimePickerDialog(this, R.style.TimePickerDialogStyle,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Keeps the date chosen a moment earlier.
                        setCalendarTime(hourOfDay, minute, 0);
                        // dateCalendar already holds the picked time here. A past time skips the
                        // label update and restores the end time held before the date was picked.
                        if(dateCalendar.getTimeInMillis() < System.currentTimeMillis()) {
                            ErrorManager.showPopup(getApplicationContext(), R.string.error_presence_endtime_invalid, "", ErrorManager.ErrorLevel.ERROR);
                            dateCalendar.setTimeInMillis(endTimeBeforePicking);
                        } else {
                            updateUntilText(dateCalendar.getTimeInMillis());
                        }
                    }
                }, dateCalendar.get(Calendar.HOUR_OF_DAY),
                dateCalendar.get(Calendar.MINUTE),
                true);
        timePickerDialog.show();
    }

    /**
     * Changes only the date; hour and minute are kept and seconds are set to zero.
     */
    private void setCalendarDate(int year, int month, int dayOfMonth) {
        dateCalendar.set(year, month, dayOfMonth, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE), 0);
    }

    /**
     * Changes only the time of day; year, month and day are kept.
     */
    private void setCalendarTime(int hourOfDay, int minute, int seconds) {
        dateCalendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH),
                dateCalendar.get(Calendar.DATE), hourOfDay, minute, seconds);
    }

    /**
     * Writes the end date and time on the calendar button in the device locale's date order and
     * shows the button.
     */
    private void updateUntilText(long time) {
        // Does nothing when no dialog is open.
        if(playerDialog == null)  {
            return;
        }
        // The skeleton lists the wanted fields; the platform reorders them and adds separators for
        // the locale.
        String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy/MM/dd HH:mm");
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        ((Button) playerDialog.findViewById(R.id.use_calendar_button)).setText(getString(R.string.voicemail_settings_until_label, mSimpleDateFormat.format(time)));
        playerDialog.findViewById(R.id.use_calendar_button).setVisibility(View.VISIBLE);
    }
}
