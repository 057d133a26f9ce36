/*
 * Runs the calendar sync settings screen. If the current profile does not allow external calendar
 * sync, it hides the whole section and stops. Otherwise the init methods attach listeners to the
 * automated-sync switch, the sync-period and event-title radio groups, the title field and the
 * sync button, and build the presence-key map. loadSharedPreferences runs last and restores stored
 * values through those same controls, so the radio-group listeners fire and rewrite labels and
 * settings. The sync button starts a sync whose result comes back as a
 * SyncExternalCalendarStatusEvent and is shown as a popup.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.LocalCalendarSync;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.Calendars;
import com.galvevik.vera.core.models.SettingsCalendar;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PermissionsDialogs;
import com.galvevik.vera.utils.Ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsCalendarActivity extends BaseActivity {
    /**
     * Maps each stored presence-state key to its radio button. It is filled by initPresenceState
     * and read in both directions: key to button when loading a saved state, and button to key
     * when saving one.
     */
    private Map<String, RadioButton> states = new HashMap<>();

    /**
     * Day counts saved through SettingsCalendar.setSyncPeriodInDays and matched again in
     * loadSharedPreferences.
     */
    private static final int SYNC_PERIOD_1DAY = 1;
    private static final int SYNC_PERIOD_3DAYS = 3;
    private static final int SYNC_PERIOD_7DAYS = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_calendar);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_calendar_activity_title);

        final UserProfile userProfile = UserProfile.getCurrent();
        // A missing profile is treated the same as a profile that does not allow sync.
        boolean isCalendarAllowed = userProfile != null && userProfile.isExternalCalendarSyncAllowed;
        if (!isCalendarAllowed) {
            findViewById(R.id.calendar_container).setVisibility(View.GONE);
            // Returning here skips every init method, so no listener is attached and no stored
            // value is loaded.
            return;
        }

        // initPresenceState must run before loadSharedPreferences, because the saved presence key
        // is looked up in states. All listeners are attached before the load, so restoring a radio
        // button also updates its label and writes the setting back.
        initAutomatedSync();
        initSyncPeriod();
        initEventTitle();
        initPresenceState();
        initSyncButton();
        loadSharedPreferences();
    }

    /**
     * Delivered on the main thread. Any open popup is dismissed first; an error code other than
     * the two handled below then leaves no popup at all.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Calendars.SyncExternalCalendarStatusEvent status) {
        Logger.d("RCV SyncExternalCalendarStatusEvent " + status.isSucessfull + " " + status.error);
        ErrorManager.dismiss();

        if (status.isSucessfull) {
            ErrorManager.showPopup(this, R.string.settings_calendar_sync_successfull,
                    "", ErrorManager.ErrorLevel.INFO);
            return;
        }

        // handle error: 1 = access denied, 3 = server error
        if (status.error == Calendars.ERROR_ACCESS_DENIED) {
            ErrorManager.showPopup(this, R.string.settings_calendar_no_permission,
                    "", ErrorManager.ErrorLevel.ERROR);
            return;
        }

        if (status.error == Calendars.ERROR_SERVER) {
            ErrorManager.showPopup(this, R.string.error_dialog_500, "",
                    ErrorManager.ErrorLevel.ERROR);
            return;
        }
    }

    /**
     * Restores stored settings into the controls. Checking set_event_copy fires the event-title
     * listener, which clears the custom title field and stores the empty text. Checking
     * set_event_define shows the field, after which the stored title is put into it.
     */
    private void loadSharedPreferences() {

        // Load automated sync
        ((SwitchCompat) findViewById(R.id.switchAutomatedSync)).setChecked(SettingsCalendar.isAutomatedSyncEnabled(this));
        if (!SettingsCalendar.isAutomatedSyncEnabled(this)) {
            SettingsCalendar.setAutomatedSync(this, false);
        }

        // Load sync period
        switch (SettingsCalendar.getSyncPeriodInDays(this)) {
            case SYNC_PERIOD_1DAY:
                ((RadioButton) findViewById(R.id.sync_1)).setChecked(true);
                break;
            case SYNC_PERIOD_3DAYS:
                ((RadioButton) findViewById(R.id.sync_3)).setChecked(true);
                break;
            case SYNC_PERIOD_7DAYS:
                ((RadioButton) findViewById(R.id.sync_7)).setChecked(true);
                break;
            // An unknown stored period, for example 5, checks the 1-day button. The group listener
            // then stores 1, so the unknown value is replaced.
            default:
                ((RadioButton) findViewById(R.id.sync_1)).setChecked(true);
                break;
        }

        // Load event settings
        if (SettingsCalendar.isNativeEvent(this)) {
            ((RadioButton) findViewById(R.id.set_event_copy)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.set_event_define)).setChecked(true);
            ((EditText) findViewById(R.id.event_custom_title)).setText(SettingsCalendar.getCustomEventTitle(this));
        }

        // Load state
        if (states.containsKey(SettingsCalendar.getPresenceState(this))
                && !TextUtils.isEmpty(SettingsCalendar.getPresenceState(this))) {
            // Passes the radio button itself, which matches its presence_ case in onStateClicked.
            // For example, a stored "$personalActivity$sick" selects presence_sick, and the same
            // key is stored again.
            onStateClicked(Objects.requireNonNull(states.get(SettingsCalendar.getPresenceState(this))));
        }
    }

    /**
     * Uses a click listener, not a checked-change listener, so the setChecked call in
     * loadSharedPreferences does not run it.
     */
    private void initAutomatedSync() {
        final SwitchCompat switchAutomatedSync = findViewById(R.id.switchAutomatedSync);
        switchAutomatedSync.setOnClickListener(v -> {
            // Only turning the switch on is blocked when calendar read permission is missing. The
            // switch is turned back off, both settings stores are set to false, and the permission
            // dialog is shown. Turning it off always passes.
            if (!Permission.checkCalendarReadPermission(v.getContext()) && switchAutomatedSync.isChecked()) {
                switchAutomatedSync.setChecked(false);
                SettingsCalendar.setAutomatedSync(this, false);
                LocalCalendarSync.setAutomatedSync(this, false);
                PermissionsDialogs.permissionCalendarDialog(this).show();
                return;
            }
            SettingsCalendar.setAutomatedSync(this, switchAutomatedSync.isChecked());
            LocalCalendarSync.setAutomatedSync(this, switchAutomatedSync.isChecked());
        });
    }

    /**
     * Each recognised button updates the period label and stores the matching day count. Any other
     * id, such as the one reported when the group is cleared, changes nothing.
     */
    private void initSyncPeriod() {
        final RadioGroup radioGroup = findViewById(R.id.radiogroup_sync_period);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.sync_1:
                    ((TextView) findViewById(R.id.label_current_sync_period)).setText(R.string.settings_calendar_sync_period_1);
                    SettingsCalendar.setSyncPeriodInDays(this, SYNC_PERIOD_1DAY);
                    break;

                case R.id.sync_3:
                    ((TextView) findViewById(R.id.label_current_sync_period)).setText(R.string.settings_calendar_sync_period_3);
                    SettingsCalendar.setSyncPeriodInDays(this, SYNC_PERIOD_3DAYS);
                    break;

                case R.id.sync_7:
                    ((TextView) findViewById(R.id.label_current_sync_period)).setText(R.string.settings_calendar_sync_period_7);
                    SettingsCalendar.setSyncPeriodInDays(this, SYNC_PERIOD_7DAYS);
                    break;

                default:
                    break;
            }
        });
    }

    private void initEventTitle() {
        final RadioGroup radioGroup = findViewById(R.id.radiogroup_set_event);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                // Copy mode hides and empties the custom title field. It then stores the field's
                // now-empty text as the custom title and hides the keyboard.
                case R.id.set_event_copy:
                    ((TextView) findViewById(R.id.label_current_event)).setText(R.string.settings_calendar_set_event_copy);
                    findViewById(R.id.event_custom_title).setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.event_custom_title)).setText("");
                    findViewById(R.id.event_custom_title).clearFocus();
                    // Must stay after the setText call, otherwise the previous custom title would
                    // be stored.
                    SettingsCalendar.setCustomEventTitle(this, getCustomTitle());
                    Ui.hideSoftKeyboard(findViewById(R.id.event_custom_title));
                    SettingsCalendar.setUseNativeEvent(this, true);
                    break;
                case R.id.set_event_define:
                    ((TextView) findViewById(R.id.label_current_event)).setText(R.string.settings_calendar_set_event_define);
                    findViewById(R.id.event_custom_title).setVisibility(View.VISIBLE);
                    SettingsCalendar.setUseNativeEvent(this, false);
                    break;
                default:
                    break;
            }

        });

        ((EditText) findViewById(R.id.event_custom_title)).setOnEditorActionListener((v, actionId, event) -> {
            // Only the IME done action saves the title. Returning false lets the default handling
            // for the action still run. A title typed without pressing done is saved only by the
            // sync button.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                SettingsCalendar.setCustomEventTitle(v.getContext(), getCustomTitle());
            }
            return false;
        });
    }

    /**
     * These keys are the values written to SettingsCalendar by setPresenceState.
     */
    private void initPresenceState() {
        states.put("$professionalActivity$atDesk$working", findViewById(R.id.presence_working));
        states.put("$professionalActivity$notAtDesk$meeting$customerMeeting", findViewById(R.id.presence_meeting));
        states.put("$professionalActivity$notAtDesk$lunch", findViewById(R.id.presence_lunch));
        states.put("$professionalActivity$notAtDesk$travelling", findViewById(R.id.presence_travel));
        states.put("$professionalActivity$notAtDesk$meeting$courseTraining", findViewById(R.id.presence_training));
        states.put("$personalActivity$away", findViewById(R.id.presence_away));
        states.put("$personalActivity$sick", findViewById(R.id.presence_sick));
        states.put("$personalActivity$holidays", findViewById(R.id.presence_holidays));
    }

    /**
     * A visible title field means define mode, so the typed title is saved before the permission
     * check. Without read permission only the dialog is shown; otherwise the "sync started" popup
     * appears and the sync begins.
     */
    private void initSyncButton() {
        findViewById(R.id.sync_button).setOnClickListener(v -> {
            if (findViewById(R.id.event_custom_title).getVisibility() == View.VISIBLE)
                SettingsCalendar.setCustomEventTitle(v.getContext(), getCustomTitle());
            if (!Permission.checkCalendarReadPermission(this)) {
                // show dialog
                PermissionsDialogs.permissionCalendarDialog(this).show();
                return;
            } else {
                ErrorManager.showPopup(this, R.string.settings_calendar_sync_started, "",
                        ErrorManager.ErrorLevel.INFO);
                Calendars.syncExternalCalendar(this);
            }
        });
    }

    /**
     * Presence buttons are unchecked by hand here, so at most one stays checked after the caller
     * checks its choice.
     */
    private void unCheckAll() {
        for (Map.Entry<String, RadioButton> state : states.entrySet()) {
            state.getValue().setChecked(false);
        }
    }

    /**
     * The radio button id and its surrounding layout id select the same state. An unrecognised id
     * still runs unCheckAll, which leaves every presence button unchecked.
     */
    public void onStateClicked(View v) {
        unCheckAll();

        switch (v.getId()) {
            case R.id.presence_working:
            case R.id.layout_presence_working:
                setPresenceState(R.id.presence_working, R.string.text_presenceState_WORKING);
                break;
            case R.id.presence_meeting:
            case R.id.layout_presence_meeting:
                setPresenceState(R.id.presence_meeting, R.string.text_presenceState_CUSTOMER_MEETING);
                break;
            case R.id.presence_lunch:
            case R.id.layout_presence_lunch:
                setPresenceState(R.id.presence_lunch, R.string.text_presenceState_LUNCH);
                break;
            case R.id.presence_travel:
            case R.id.layout_presence_travel:
                setPresenceState(R.id.presence_travel, R.string.text_presenceState_TRAVELLING);
                break;
            case R.id.presence_training:
            case R.id.layout_presence_training:
                setPresenceState(R.id.presence_training, R.string.text_presenceState_COURSE_TRAINING);
                break;
            case R.id.presence_sick:
            case R.id.layout_presence_sick:
                setPresenceState(R.id.presence_sick, R.string.text_presenceState_SICK);
                break;
            case R.id.presence_away:
            case R.id.layout_presence_away:
                setPresenceState(R.id.presence_away, R.string.text_presenceState_AWAY);
                break;
            case R.id.presence_holidays:
            case R.id.layout_presence_holidays:
                setPresenceState(R.id.presence_holidays, R.string.text_presenceState_HOLIDAYS);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the button and sets the label, then finds the button's key by comparing map values
     * with the view for id. For example, presence_lunch stores
     * "$professionalActivity$notAtDesk$lunch". A button that is not in states stores nothing.
     */
    private void setPresenceState(int id, int resourceId) {
        ((RadioButton) findViewById(id)).setChecked(true);
        ((TextView) findViewById(R.id.label_current_presence_state)).setText(resourceId);
        for (Map.Entry<String, RadioButton> state : states.entrySet()) {
            if (state.getValue().equals(findViewById(id)))
                SettingsCalendar.setPresenceState(this, state.getKey());
        }
    }

    /**
     * The arrow view and its header row both toggle the same section.
     */
    public void onExpand(View v) {
        switch (v.getId()) {

            case R.id.expand_set_presence_state:
            case R.id.layout_set_presence_state:
                toggleLayout(R.id.radiogroup_presence_state, R.id.expand_set_presence_state);
                break;

            case R.id.expand_sync_period:
            case R.id.layout_sync_period:
                toggleLayout(R.id.radiogroup_sync_period, R.id.expand_sync_period);
                break;

            case R.id.expand_set_event:
            case R.id.layout_set_event:
                toggleLayout(R.id.layout_radiogroup_set_event, R.id.expand_set_event);
                break;

            default:
                break;
        }
    }

    /**
     * expand is true when the section is currently visible, and in that case the section is
     * hidden.
     */
    private void toggleLayout(int layoutId, int buttonId) {
        final boolean expand = findViewById(layoutId).getVisibility() == View.VISIBLE;
        // Turning by 180 on each toggle moves the arrow back and forth between two orientations.
        findViewById(buttonId).setRotation(findViewById(buttonId).getRotation() + 180);
        findViewById(layoutId).setVisibility(expand ? View.GONE : View.VISIBLE);
        findViewById(layoutId).getParent().requestChildFocus(
                findViewById(layoutId), findViewById(layoutId));
    }

    /**
     * Returns the field's current text, which is empty after copy mode clears it.
     */
    private String getCustomTitle() {
        return ((EditText) findViewById(R.id.event_custom_title)).getText().toString();
    }


}
