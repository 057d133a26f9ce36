/*
 * Lets the user view and change their presence state. onCreate maps each state key to its checkbox
 * and starts a delayed loader, and onStart fetches the Presence. The Presence arrives through the
 * EventBus handler, which fills the labels, checks the matching box and sets up the
 * availability-attendant block; that block's own fetch comes back through the second handler. A
 * checkbox click runs onStateClicked and then handleStateClicked, which either confirms, saves a
 * permanent state, or opens PresenceStateDialog. That dialog's buttons lead to the duration,
 * calendar, permanent or schedule handlers. Timed changes build their end time in dateCalendar,
 * send it through updatePresenceStateTimestamp and finish the activity through closeView.
 */
package com.galvevik.vera.ui.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.AnalyticsEvent;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.AttendantAvailability;
import com.galvevik.vera.core.models.Presence;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.fragments.AvailabilityAttendantFragment;
import com.galvevik.vera.ui.fragments.PresenceStateDialog;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PresenceStatePredefinedDuration;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Presence management activity.
 */
public class PresenceStateActivity extends BaseActivity {

    // Delay before the dot loader is displayed
    private final static int TIMER_SHOW_LOADER = 700;
    /**
     * Tag under which showPresenceDialog adds the duration dialog fragment.
     */
    private final static String FRAGMENT_DIALOG_PRESENCE = "fragment_dialog_presence";
    private final static int INDEFINITE = -1;

    // Form
    private TextView stateText;
    private TextView timeText;
    /**
     * Maps each server presence-state key to its checkbox. Presence updates use it to check the
     * box for the current state, and onStateClicked uses it in reverse to find the key of a
     * clicked box.
     */
    private Map<String, CompoundButton> states = new HashMap<>();
    /**
     * End time being built for a timed change. The date picker replaces only its date and the time
     * picker only its time, and getEndTimestamp reads it in milliseconds.
     */
    private Calendar dateCalendar;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;

    // State variables
    private PresenceStateDialog presenceDialogFragment;
    /**
     * Key of the state the user picked or the server reported. The duration and permanent handlers
     * read it when they send the change.
     */
    private String currentState;
    /**
     * Set while a state change is pending, so a second click is undone instead of starting another
     * change. It is cleared in onPause, on each Presence event, in closePresenceDialog and when
     * handleStateClicked finds no presence.
     */
    private boolean inProgress = false;
    private Presence presence;
    /**
     * Read by the delayed runnable when it fires. Clearing it before TIMER_SHOW_LOADER elapses
     * keeps the loader hidden, so short waits show no flicker.
     */
    private AtomicBoolean showLoader = new AtomicBoolean(false);
    AttendantAvailability attendantAvailability = null;
    /**
     * Set by predefinedDurationUseCalendar so that picking a date goes on to selectTime instead of
     * saving at once.
     */
    private boolean showTimePicker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_presence_state);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_presence_state);


        // Starts at the current time; predefinedDurationUseCalendar compares this value with now
        // before opening the pickers.
        dateCalendar = Calendar.getInstance();

        // Build map view <=> type
        states.put("$professionalActivity$atDesk$available", (CheckBox) findViewById(R.id.available_button));
        states.put("$professionalActivity$atDesk$working", (CheckBox) findViewById(R.id.working_button));
        states.put("$professionalActivity$notAtDesk$meeting$customerMeeting", (CheckBox) findViewById(R.id.meeting_button));
        states.put("$professionalActivity$notAtDesk$lunch", (CheckBox) findViewById(R.id.lunch_button));
        states.put("$professionalActivity$notAtDesk$travelling", (CheckBox) findViewById(R.id.travel_button));
        states.put("$professionalActivity$notAtDesk$meeting$courseTraining", (CheckBox) findViewById(R.id.training_button));
        states.put("$personalActivity$away", (CheckBox) findViewById(R.id.away_button));
        states.put("$personalActivity$sick", (CheckBox) findViewById(R.id.sick_button));
        states.put("$personalActivity$holidays", (CheckBox) findViewById(R.id.vacation_button));

        stateText = (TextView) findViewById(R.id.presence_state);
        timeText = (TextView) findViewById(R.id.presence_time);

        // The loader appears only if no Presence has arrived within 700 ms.
        showDelayedDotLoader();
    }

    /**
     * Returns without touching the layout when the capability is unsupported. For an allowed user
     * it starts an AttendantAvailability fetch, whose result styles the block in
     * onMessageReceived, and a click opens AvailabilityAttendantFragment in the
     * presenceStateFragment container. Otherwise the block is shown statically as not allowed, and
     * a click shows an info popup. Each Presence event calls this again, so each one triggers a
     * new fetch.
     */
    private void setupAvailabilityAttendant() {
        ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(this);
        if (!applicationCapabilities.isAvailabilityAttendantSupported()) {
            return;
        }
        RelativeLayout layoutCall = findViewById(R.id.layout_availability_attendant);
        if (UserProfile.getCurrent() != null && UserProfile.getCurrent().isAvailabilityAttendantAllowed) {
            AttendantAvailability.fetch(this, true);
            layoutCall.setOnClickListener(v ->  Ui.replaceFragment(getSupportFragmentManager(), new AvailabilityAttendantFragment(),R.id.presenceStateFragment, "tag"));
        } else {
            ((TextView) findViewById(R.id.availability_attendant_status)).setText(R.string.availability_attendant_status_not_allowed);
            findViewById(R.id.layout_availability_attendant).setBackgroundResource(R.drawable.layout_background_blue_border_style);
            ((TextView) findViewById(R.id.availability_attendant_status)).setTextColor(ContextCompat.getColor(this, R.color.blue));
            findViewById(R.id.availability_attendant_loader).setVisibility(View.GONE);
            findViewById(R.id.arrow).setVisibility(View.GONE);
            findViewById(R.id.layout_availability_attendant).setVisibility(View.VISIBLE);
            layoutCall.setOnClickListener(v -> ErrorManager.showPopup(getApplicationContext(), R.string.availability_attendant_not_authorized, "", ErrorManager.ErrorLevel.INFO, false));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so the screen is refreshed after returning
        // from the scheduled-presence screens; the result is delivered to
        // onMessageReceived(Presence).
        Presence.fetch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the busy flag and dismisses any open dialog so none stays attached once the
        // activity is paused. The fragment reference is dropped only when the fragment was
        // visible.
        inProgress = false;
        if (presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
            presenceDialogFragment.dismiss();
            presenceDialogFragment = null;
        }
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageReceived(final AttendantAvailability attendantAvailability) {

        // Stored for later use. Status text, text colour and border all follow
        // serviceFwd.activated: green and active when true, red and inactive when false.
        this.attendantAvailability = attendantAvailability;
        ((TextView) findViewById(R.id.availability_attendant_status)).setText(attendantAvailability.serviceFwd.activated ? R.string.availability_attendant_status_active : R.string.availability_attendant_status_inactive);
        ((TextView) findViewById(R.id.availability_attendant_status)).setTextColor(ContextCompat.getColor(this, attendantAvailability.serviceFwd.activated ? R.color.green : R.color.red));
        findViewById(R.id.layout_availability_attendant).setBackgroundResource( attendantAvailability.serviceFwd.activated ? R.drawable.layout_background_green_border_style : R.drawable.layout_background_red_border_style);
        // The loader is hidden and the block made visible only once data is here, so the user
        // never sees an unstyled block.
        findViewById(R.id.availability_attendant_loader).setVisibility(View.GONE);
        findViewById(R.id.layout_availability_attendant).setVisibility(View.VISIBLE);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageReceived(final Presence presence) {

        Logger.d("RCV presence");
        this.presence = presence;
        // Runs before the null check, so the attendant block is refreshed even when no Presence
        // came back.
        setupAvailabilityAttendant();
        inProgress = false;

        // A null presence keeps the loader flag set and leaves the labels unchanged.
        if (presence == null) {
            Logger.w("RCV Presence current / next null. This is unexpected");
            return;
        }

        showLoader.set(false);
        showDotLoader(false);

        // Stays null when there is no next slot. The time string is built from it together with
        // the week-slot and bank-holiday flags.
        String next = null;
        if (presence.getNext() != null) {
            next = presence.getNext().startTimestamp;
        }
        String time = Strings.getPresenceStateTimeString(this,
                next,
                presence.getCurrent().isWeekSlot,
                presence.getCurrent().isBankHoliday);

        // Label and time share the colour of the current state.
        int color = PresenceStateToColorConverter.getColorResource(
                this,
                Strings.getPresenceState(
                        presence.getCurrent().presenceState
                )
        );

        stateText.setText(Strings.getPresenceStateLabel(this, presence.getCurrent().presenceState).toUpperCase());
        stateText.setTextColor(color);

        timeText.setText(time);
        timeText.setTextColor(color);
        // An empty time string hides the label with INVISIBLE, which keeps its layout space so the
        // state label does not shift.
        timeText.setVisibility(time.length() == 0 ? View.INVISIBLE : View.VISIBLE);

        // Every box is unchecked before the current one is checked. A state key missing from the
        // map leaves all boxes unchecked.
        for (Map.Entry<String, CompoundButton> entry : states.entrySet()) {
            entry.getValue().setChecked(false);
        }
        if (states.containsKey(presence.getCurrent().presenceState)) {
            states.get(presence.getCurrent().presenceState).setChecked(true);
        }

        currentState = presence.getCurrent().presenceState;

        // The scheduled-presence row shows only when the capability exists; a click passes the
        // whole Presence as a serializable extra.
        boolean agendaScheduledSupported = new ApplicationCapabilities(App.getAppContext()).isAgendaScheduledSupported();
        findViewById(R.id.layout_scheduled_presence_state).setVisibility(agendaScheduledSupported ? View.VISIBLE : View.GONE);
        if (agendaScheduledSupported) {
            findViewById(R.id.layout_scheduled_presence_state).setOnClickListener(v->{
                Bundle extras = new Bundle();
                extras.putSerializable("presence", presence);
                NavigateTo.scheduledPresenceActivity(v.getContext(), extras);
            });
        }
    }

    /**
     * The click has already toggled the box. While a change is pending the box is unchecked again
     * and nothing else happens. When the click checks a box, its key becomes currentState and
     * every other box is cleared. When the click unchecks a box, currentState keeps its earlier
     * value and handleStateClicked proceeds with it.
     */
    public void onStateClicked(View view) {

        if (inProgress) {
            ((CheckBox) view).setChecked(false);
            return;
        }

        inProgress = true;
        // Whichever ends the change first, a Presence event or closePresenceDialog, clears the
        // flag before the 700 ms timer fires.
        showDelayedDotLoader();

        CheckBox button = (CheckBox) view;
        if (button.isChecked()) {
            for (Map.Entry<String, CompoundButton> entry : states.entrySet()) {
                if (entry.getValue().equals(button)) {
                    currentState = entry.getKey();
                } else {
                    entry.getValue().setChecked(false);
                }
            }
        }

        handleStateClicked();

    }

    /**
     * Picks one of three paths. If the current slot is a bank holiday, any choice asks for
     * confirmation. Choosing available while a week slot applies also asks for confirmation.
     * Choosing available otherwise saves it permanently and finishes. Every other state opens the
     * duration dialog. Without a presence it only resets the busy flags.
     */
    private void handleStateClicked() {

        if (presence == null) {
            Logger.d("Presence current / next null. This is unexpected");
            inProgress = false;
            showLoader.set(false);
            return;
        }
        if ((currentState.equals("$professionalActivity$atDesk$available") && presence.getCurrent().isWeekSlot) ||
                presence.getCurrent().isBankHoliday) {
            showConfirmationDialog(currentState, INDEFINITE, presence.getCurrent().isBankHoliday);
        } else if (currentState.equals("$professionalActivity$atDesk$available")) {
            updatePresenceStatePermanent(currentState);
            finish();
        } else {
            showPresenceDialog(currentState);
        }
    }

    /**
     * The message depends on whether a bank holiday is being overridden. OK saves the state
     * permanently and finishes; Cancel finishes without any change.
     */
    private void showConfirmationDialog(final String state, int duration, boolean isBankHoliday) {
        AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setMessage(isBankHoliday ? R.string.presence_confirmation_remove_bankHoliday : R.string.presence_confirmation_remove_recurrent)
                .setPositiveButton(R.string.ok, (dialog12, which) -> {
                    updatePresenceStatePermanent(state);
                    dialog12.dismiss();
                    finish();
                })
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {
                    dialog1.dismiss();
                    finish();
                })
                .create();

        dialog.show();
    }

    private void showPresenceDialog(String state) {
        FragmentManager fm = getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putString("state", state);

        presenceDialogFragment = new PresenceStateDialog();
        presenceDialogFragment.setArguments(args);
        // The dialog cannot be cancelled, so it closes only through closePresenceDialog, closeView
        // or onPause.
        presenceDialogFragment.setCancelable(false);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(presenceDialogFragment, FRAGMENT_DIALOG_PRESENCE);
        // Allows the add to commit even after the activity state has been saved, where a plain
        // commit would throw.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Each call posts its own runnable. A pending runnable reads the flag only when it fires.
     */
    private void showDelayedDotLoader() {

        showLoader.set(true);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (showLoader.get()) {
                showDotLoader(true);
            }
        }, TIMER_SHOW_LOADER);
    }

    /**
     * The loader and the two labels swap visibility, so only one is ever visible.
     */
    private void showDotLoader(boolean show) {
        findViewById(R.id.dot_loader).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        findViewById(R.id.presence_state).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.presence_time).setVisibility(show ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * With a null view it only dismisses the dialog. Otherwise it also clears the busy and loader
     * state and restores the checkboxes to the server state. This reads presence, so a Presence
     * must have arrived before this call. currentState is reset only when the server state has a
     * checkbox.
     */
    public void closePresenceDialog(View v) {
        if (presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
            presenceDialogFragment.dismiss();
        }

        if (v == null) {
            return;
        }

        inProgress = false;
        showLoader.set(false);
        showDotLoader(false);

        for (Map.Entry<String, CompoundButton> entry : states.entrySet()) {
            entry.getValue().setChecked(false);
        }
        if (states.containsKey(presence.getCurrent().presenceState)) {
            states.get(presence.getCurrent().presenceState).setChecked(true);
            currentState = presence.getCurrent().presenceState;
        }
    }

    /**
     * Slots 0 to 3 select offsets that PresenceStatePredefinedDuration returns for the current
     * state.
     */
    public void predefinedDurationSlot1(View v) {
        setPresence(v, 0);
    }

    public void predefinedDurationSlot2(View v) {
        setPresence(v, 1);
    }

    public void predefinedDurationSlot3(View v) {
        setPresence(v, 2);
    }

    public void predefinedDurationSlot4(View v) {
        setPresence(v, 3);
    }

    /**
     * Covers every mapped state except available, which is logged as unknown. If the stored end
     * time is already past, the pickers start one hour from now (60*60*1000 = 3,600,000 ms).
     * Otherwise they keep the stored date at 08:00:00. For example, dateCalendar still holding its
     * onCreate time is in the past, so it becomes now + 1 h.
     */
    public void predefinedDurationUseCalendar(View v) {

        if (currentState == null) {
            Logger.e("Current state is null. This is unexpected");
            return;
        }

        switch (currentState) {

            case "$personalActivity$holidays":
            case "$personalActivity$away":
            case "$personalActivity$sick":
            case "$professionalActivity$atDesk$working":
            case "$professionalActivity$notAtDesk$lunch":
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
            case "$professionalActivity$notAtDesk$travelling":
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                showTimePicker = true;
                if (getEndTimestamp() < System.currentTimeMillis()) {
                    dateCalendar.setTime(new Date(System.currentTimeMillis() + 60*60*1000L));
                }
                else {
                    setCalendarTime(8,0,0);
                }
                selectDate();
                break;
            default:
                Logger.w("WT? Presence state unknown. " + currentState);
                break;
        }
    }

    public void predefinedPermanentDuration(View v) {
        updatePresenceStatePermanent(currentState);
        closeView();
    }

    /**
     * Closes this screen first and then opens the scheduled-presence creation screen in create
     * mode for the selected state.
     */
    public void predefinedScheduleDuration(View v) {
        closeView();
        Bundle extras = new Bundle();
        extras.putBoolean("isCreate", true);
        extras.putString("currentState", currentState);
        NavigateTo.scheduledPresenceCreationActivity(this, extras);
    }

    /**
     * The end time is now plus the slot's offset; an offset of 30 minutes gives now + 1,800,000
     * ms. A null view returns before anything is changed or sent.
     */
    private void setPresence(View v, int durationSlot) {

        long duration = PresenceStatePredefinedDuration.getOffset(currentState, durationSlot);
        long endTime = System.currentTimeMillis() + duration;
        if (v == null) {
            return;
        }
        if (dateCalendar == null) {
            dateCalendar = Calendar.getInstance();
        }
        dateCalendar.setTime(new Date(endTime));
        updatePresenceStateTimestamp(true);
    }

    private long getEndTimestamp() {
        return dateCalendar.getTimeInMillis();
    }

    /**
     * The picker opens on the date in dateCalendar. The chosen date keeps the stored hour and
     * minute, and seconds are set to zero. An end time in the past shows an error, and the picker
     * closes without saving. Otherwise the flow goes on to the time picker or saves directly.
     */
    public void selectDate() {
        datePickerDialog = new DatePickerDialog(this,
                R.style.DatePickerDialogStyle,
                (datePicker, year, month, day) -> {
                    if (presence == null) {
                        Logger.d("Presence current / next null. This is unexpected");
                        return;
                    }
                    setCalendarDate(year, month, day);

                    if (getEndTimestamp() < System.currentTimeMillis()) {
                        ErrorManager.showPopup(getApplicationContext(), R.string.error_presence_endtime_invalid, "", ErrorManager.ErrorLevel.ERROR);
                    }
                    else {
                        if (showTimePicker) {
                            selectTime();
                        }
                        else {
                            updatePresenceStateTimestamp(false);
                        }
                    }

                },
                dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH),
                dateCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * A 24-hour picker that opens on the stored time. It applies the same past-time check before
     * saving.
     */
    public void selectTime() {
        timePickerDialog = new TimePickerDialog(this,
                R.style.TimePickerDialogStyle,
                (TimePicker view, int hourOfDay, int minute) -> {
                    if (presence == null) {
                        Logger.d("Presence current / next null. This is unexpected");
                        return;
                    }
                    setCalendarTime(hourOfDay, minute, 0);
                    if (getEndTimestamp() < System.currentTimeMillis()) {
                        ErrorManager.showPopup(getApplicationContext(), R.string.error_presence_endtime_invalid, "", ErrorManager.ErrorLevel.ERROR);
                    }
                    else {
                        updatePresenceStateTimestamp(false);
                    }

                },
                dateCalendar.get(Calendar.HOUR_OF_DAY),
                dateCalendar.get(Calendar.MINUTE),
                true);
        timePickerDialog.show();
    }

    /**
     * Month is zero-based, as DatePickerDialog delivers it, so it can be passed to Calendar.set
     * unchanged.
     */
    private void setCalendarDate(int year, int month, int day) {
        dateCalendar.set(year, month, day,
                dateCalendar.get(Calendar.HOUR_OF_DAY),
                dateCalendar.get(Calendar.MINUTE),
                0);
    }

    /**
     * Keeps the stored day and replaces only the time of day.
     */
    private void setCalendarTime(int hourOfDay, int minute, int second) {
        dateCalendar.set(dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH),
                dateCalendar.get(Calendar.DAY_OF_MONTH),
                hourOfDay, minute, second);
    }

    /**
     * The analytics event is marked as not predefined and permanent, and it is logged before the
     * request. presence must be non-null here.
     */
    private void updatePresenceStatePermanent(String state) {
        String event = AnalyticsEvent.getPresenceSateChangeEvent(state, false, true);
        FirebaseHandler.logAnalytics(getApplicationContext(), event);
        presence.updatePresenceStatePermanent(getApplicationContext(), state);
    }

    /**
     * Sends currentState with the dateCalendar end time in milliseconds, then closes the screen.
     */
    private void updatePresenceStateTimestamp(boolean isPredefined) {
        String event = AnalyticsEvent.getPresenceSateChangeEvent(
                currentState, isPredefined, false);
        FirebaseHandler.logAnalytics(getApplicationContext(), event);
        presence.updatePresenceStateTimestamp(
                getApplicationContext(),
                currentState,
                getEndTimestamp()
        );
        closeView();
    }

    /**
     * When the dialog is visible, the close waits 300 ms, then dismisses it and finishes. An
     * exception from dismiss is logged, and finish still runs. Without a visible dialog the
     * activity finishes at once.
     */
    private void closeView() {
        if (presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    if (presenceDialogFragment != null && presenceDialogFragment.isVisible()) {
                        presenceDialogFragment.dismiss();
                    }
                } catch (Exception e) {
                    Logger.d("closeView error: " + e.getLocalizedMessage());
                }
                finish();
            }, 300);
        }
        else {
            finish();
        }
    }

    /**
     * With fragments on the back stack, such as the attendant fragment, Back pops one and restores
     * this screen's title instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
        else {
            getSupportFragmentManager().popBackStack();
            Ui.setToolbarTitle(this, R.string.title_activity_presence_state);
        }
    }
}
