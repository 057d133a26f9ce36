/*
 * Drives the availability features against the test server: before each test the server is
 * refreshed and alice logs in through Authentication, the test waiting for the sticky logged-in
 * state and the fetched profile. Screens are built directly with Robolectric and polled with
 * waitFor until they show what the server holds. After each action the test reads the server back
 * over HTTP with server(), sending the session's application token, so both what the screens show
 * and what was posted are checked. scheduleLunch goes from the availability screen through Lunch
 * and its duration dialog to the creation screen, where pick fills the date picker and then the
 * time picker.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.pressWhenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.Presence;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.PresenceStateActivity;
import com.galvevik.vera.ui.activities.ScheduledPresenceActivity;
import com.galvevik.vera.ui.activities.ScheduledPresenceCreationActivity;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.mtrx.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/** The availability screen and home tile, predefined durations, scheduled presence and the attendant. */
public class PresenceTest extends AppTest {

    /**
     * The server's state identifiers, compared with what the server returns rather than with the
     * labels on screen.
     */
    private static final String LUNCH = "$professionalActivity$notAtDesk$lunch";
    private static final String AVAILABLE = "$professionalActivity$atDesk$available";

    @Before
    public void loggedInAsAlice() {
        TestServer.fresh();
        new Credentials().resetCredentials(app());
        UserProfile.reset();
        app().getAuthentication().loginByUser("alice", "Alice2024", null);
        // The login finishes in the background and reports through the sticky Authentication.State
        // event, so the test waits for STATE_LOGGED_IN before asking for the profile.
        waitFor("logged in", () -> {
            Authentication.State s = EventBus.getDefault().getStickyEvent(Authentication.State.class);
            return s != null && s.getState() == Authentication.State.STATE_LOGGED_IN;
        });
        UserProfile.fetch(app(), true);
        // A profile object alone is not enough; its user field must be filled too before a test
        // starts.
        waitFor("profile", () -> UserProfile.getCurrent() != null && UserProfile.getCurrent().user != null);
    }

    /** What the REST stand-in answers to a GET of the user's session on path (under /restletrouter/). */
    private JsonObject server(String path) {
        try {
            // Every call opens a new connection; the X-application header carries the session's
            // application token, so the server answers for the logged-in session.
            HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().baseUrl() + "/restletrouter/" + path).openConnection();
            c.setRequestProperty("X-application", new Credentials().getSessionCredentials(app()).getApplicationToken());
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                // The body must be a JSON object, since getAsJsonObject throws
                // IllegalStateException on an array or a plain value.
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            // Wrapping the checked exception lets server() be called inside waitFor conditions and
            // other lambdas.
            throw new java.io.UncheckedIOException(e);
        }
    }

    private JsonObject presenceOnServer() {
        return server("v2/mobile/service/Presence");
    }

    private JsonObject slotOnServer(String description) {
        // Scans the timeline items of cal1001 and returns the first whose description matches;
        // items without a description are skipped, and null means none, which the deletion check
        // waits for.
        for (JsonElement e : server("v2/mobile/service/TimeLine/cal1001").getAsJsonArray("items")) {
            JsonObject slot = e.getAsJsonObject();
            if (slot.has("description") && description.equals(slot.get("description").getAsString())) {
                return slot;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted(Activity activity) {
        waitFor("next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Unlike the login tests' version, this one dismisses the dialog, so a second call waits for a
     * newly shown dialog instead of reading the one already seen.
     */
    private static String popupText() {
        waitFor("popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /** The home screen once its availability tile shows the state label. */
    private MainActivity home(String label) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tile fills its label only after the server answers, so the screen is returned once
        // the label matches.
        waitFor("tile", () -> label.equals(text(home, R.id.availability_state)));
        return home;
    }

    /** The availability screen once it shows the server's state (its label, upper case). */
    private PresenceStateActivity presenceScreen(Intent intent, String label) {
        PresenceStateActivity screen = Robolectric.buildActivity(PresenceStateActivity.class, intent).setup().get();
        // The screen shows the state label in upper case, so the expected label is upper-cased
        // before comparing.
        waitFor("state", () -> label.toUpperCase().equals(text(screen, R.id.presence_state)));
        return screen;
    }

    private PresenceStateActivity presenceScreen(String label) {
        return presenceScreen(new Intent(app(), PresenceStateActivity.class), label);
    }

    /** The view of the duration dialog the state click opened. */
    private static View durationDialog(PresenceStateActivity screen) {
        // The dialog is found by its tag, and the wait also covers its view, which is created
        // after the fragment is added.
        waitFor("duration dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("fragment_dialog_presence") != null
                && screen.getSupportFragmentManager().findFragmentByTag("fragment_dialog_presence").getView() != null);
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_dialog_presence")).requireView();
    }

    /** Picks a date then a time in the pickers that a tap on a date row of the creation screen opens. */
    private static void pick(Calendar when) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog's buttons answer through the main looper
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only after the idle has the date callback opened the time picker, so getLatestDialog now
        // returns it rather than the date dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second idle lets the time callback run, so the chosen time is on the screen before the
        // caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The creation screen as the schedule button of the Lunch duration dialog opens it. */
    private ScheduledPresenceCreationActivity scheduleLunch() {
        // The screen is first awaited in the available state, then Lunch opens the duration
        // dialog, whose schedule button is used instead of a duration slot.
        PresenceStateActivity screen = presenceScreen(app().getString(R.string.text_presenceState_AVAILABLE));
        press(screen, R.id.lunch_button);
        durationDialog(screen).findViewById(R.id.button_schedule_event).performClick();
        return Robolectric.buildActivity(ScheduledPresenceCreationActivity.class, nextStarted(screen)).setup().get();
    }

    /** All rows of a list, laid out at once. */
    private static RecyclerView laidOut(RecyclerView list) {
        // An exact 1080 by 20000 pixel layout makes the list create views for its rows at once,
        // since RecyclerView only creates children for rows that fit its height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    @Test
    public void homeTileOpensTheAvailabilityScreenWithTheCurrentState() {
        String available = app().getString(R.string.text_presenceState_AVAILABLE);
        MainActivity home = home(available);
        // The tile's click target is the fragment's root view; clicking it must start the
        // availability screen.
        home.getSupportFragmentManager().findFragmentById(R.id.availabilityFragment).requireView().performClick();
        Intent opened = nextStarted(home);
        assertEquals(PresenceStateActivity.class.getName(), opened.getComponent().getClassName());

        PresenceStateActivity screen = presenceScreen(opened, available);
        assertTrue(((CompoundButton) screen.findViewById(R.id.available_button)).isChecked());
        assertFalse(((CompoundButton) screen.findViewById(R.id.lunch_button)).isChecked());
    }

    @Test
    public void lunchForThirtyMinutesShowsLunchUntilItsEndAndTheHomeTileFollows() {
        PresenceStateActivity screen = presenceScreen(app().getString(R.string.text_presenceState_AVAILABLE));
        press(screen, R.id.lunch_button);
        // Taken before the slot click, so it bounds the end time from below.
        long clicked = System.currentTimeMillis();
        durationDialog(screen).findViewById(R.id.button_slot_1).performClick();

        waitFor("lunch on the server", () -> LUNCH.equals(presenceOnServer().getAsJsonObject("current").get("presenceState").getAsString()));
        String until = presenceOnServer().getAsJsonObject("next").get("startTimestamp").getAsString();
        long end = Long.parseLong(until);
        // The first slot is thirty minutes (1,800,000 ms): the end must lie between the click time
        // plus that minus 5 seconds and the current time plus that.
        assertTrue(end >= clicked + 30 * 60_000L - 5_000 && end <= System.currentTimeMillis() + 30 * 60_000L);
        waitFor("screen closed", screen::isFinishing);

        String lunch = app().getString(R.string.text_presenceState_LUNCH);
        // The expected text comes from the same Strings helper the screens use, with both flags
        // false; only its "Until " prefix is pinned here.
        String untilText = Strings.getPresenceStateTimeString(app(), until, false, false);
        assertTrue(untilText.startsWith("Until "));
        PresenceStateActivity again = presenceScreen(lunch);
        assertEquals(untilText, text(again, R.id.presence_time));
        assertTrue(((CompoundButton) again.findViewById(R.id.lunch_button)).isChecked());

        MainActivity home = home(lunch);
        assertEquals(untilText, text(home, R.id.availability_time));
    }

    @Test
    public void availableReturnsAtOnceFromLunch() {
        // Puts the user in lunch for an hour directly through Presence, without the duration
        // dialog.
        new Presence().updatePresenceStateTimestamp(app(), LUNCH, System.currentTimeMillis() + 3600_000L);
        waitFor("lunch on the server", () -> LUNCH.equals(presenceOnServer().getAsJsonObject("current").get("presenceState").getAsString()));
        PresenceStateActivity screen = presenceScreen(app().getString(R.string.text_presenceState_LUNCH));

        press(screen, R.id.available_button);
        assertTrue(screen.isFinishing());
        waitFor("available on the server", () -> AVAILABLE.equals(presenceOnServer().getAsJsonObject("current").get("presenceState").getAsString()));
        // Back to available, the current state has no end timestamp.
        assertFalse(presenceOnServer().getAsJsonObject("current").has("endTimestamp"));
    }

    @Test
    public void aScheduledSlotIsCreatedListedOnItsDayEditedAndDeleted() {
        ScheduledPresenceCreationActivity creation = scheduleLunch();
        assertEquals(app().getString(R.string.text_presenceState_LUNCH), text(creation, R.id.presence_state));
        // The start is tomorrow at 11:30:00.000, always in the future, with seconds and
        // milliseconds zeroed because the pickers set only date, hour and minute.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 11);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        press(creation, R.id.layout_start_duration_container);
        pick(start);
        // The duration option is waited for, as it shows only once the pickers have closed.
        pressWhenShown(creation, R.id.duration_1);
        ((EditText) creation.findViewById(R.id.description)).setText("Lunch with Erik");
        press(creation, R.id.create_event_button);

        waitFor("slot on the server", () -> slotOnServer("Lunch with Erik") != null);
        JsonObject slot = slotOnServer("Lunch with Erik");
        assertEquals(LUNCH, slot.get("presenceState").getAsString());
        long startMillis = Long.parseLong(slot.get("startDateTime").getAsString());
        // The server's start may differ from the picked time by up to one second.
        assertEquals(start.getTimeInMillis(), startMillis, 1000);
        assertTrue(Long.parseLong(slot.get("endDateTime").getAsString()) > startMillis);
        waitFor("creation closed", creation::isFinishing);

        // the list, from the availability screen: the slot's row under its day's header
        PresenceStateActivity screen = presenceScreen(app().getString(R.string.text_presenceState_AVAILABLE));
        press(screen, R.id.layout_scheduled_presence_state);
        ScheduledPresenceActivity list = Robolectric.buildActivity(ScheduledPresenceActivity.class, nextStarted(screen)).setup().get();
        RecyclerView rows = list.findViewById(R.id.scheduled_presence_list);
        waitFor("rows", () -> rows.getAdapter().getItemCount() > 0);
        View row = null;
        String header = null;
        // Children are walked in order and header keeps the last date header seen, so when the
        // matching row is found, header holds the header of its day.
        for (int i = 0; i < laidOut(rows).getChildCount(); i++) {
            View child = rows.getChildAt(i);
            TextView date = child.findViewById(R.id.date_label);
            if (date != null) {
                header = date.getText().toString();
            }
            TextView description = child.findViewById(R.id.presence_description);
            if (description != null && "Lunch with Erik".equals(description.getText().toString())) {
                row = child;
                break;
            }
        }
        assertNotNull(row);
        assertEquals(Utils.formatEventDate(startMillis), header);
        assertEquals(app().getString(R.string.text_presenceState_LUNCH), ((TextView) row.findViewById(R.id.presence_state)).getText().toString());

        // edit
        row.performClick();
        // The edit intent is kept, so the slot can be opened again for deletion.
        Intent editIntent = nextStarted(list);
        ScheduledPresenceCreationActivity edit = Robolectric.buildActivity(ScheduledPresenceCreationActivity.class, editIntent).setup().get();
        assertEquals("Lunch with Erik", ((EditText) edit.findViewById(R.id.description)).getText().toString());
        ((EditText) edit.findViewById(R.id.description)).setText("Lunch with Erik and Ida");
        press(edit, R.id.update_event_button);
        waitFor("slot changed on the server", () -> slotOnServer("Lunch with Erik and Ida") != null);
        // Changing only the description leaves the start time on the server as it was.
        assertEquals(startMillis, Long.parseLong(slotOnServer("Lunch with Erik and Ida").get("startDateTime").getAsString()));
        waitFor("edit closed", edit::isFinishing);

        // delete
        ScheduledPresenceCreationActivity delete = Robolectric.buildActivity(ScheduledPresenceCreationActivity.class, editIntent).setup().get();
        press(delete, R.id.toolbar_trash);
        // The trash button only shows a confirmation; the slot stays until the confirm button is
        // pressed.
        assertEquals(View.VISIBLE, delete.findViewById(R.id.modal_delete).getVisibility());
        press(delete, R.id.delete_event_confirm_button);
        waitFor("slot gone from the server", () -> slotOnServer("Lunch with Erik and Ida") == null);
        waitFor("delete closed", delete::isFinishing);
    }

    @Test
    public void anEndBeforeTheStartGetsTheEndTimeErrorAndNothingIsPosted() {
        // The number of slots before, compared at the end to show that nothing was posted.
        int slots = server("v2/mobile/service/TimeLine/cal1001").getAsJsonArray("items").size();
        ScheduledPresenceCreationActivity creation = scheduleLunch();
        String startTime = text(creation, R.id.start_time_duration_text);
        String invalid = app().getString(R.string.error_presence_endtime_invalid);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        press(creation, R.id.layout_end_duration_container);
        pick(yesterday);
        // An end on the day before lies before the start, so the end-time error shows at once;
        // popupText also dismisses it.
        assertEquals(invalid, popupText());
        // the end falls back to the start, which saving refuses too
        assertEquals(startTime, text(creation, R.id.end_time_duration_text));
        assertEquals(text(creation, R.id.start_date_duration_text), text(creation, R.id.end_date_duration_text));

        press(creation, R.id.create_event_button);
        // Saving with the end equal to the start gets the same error, and the screen stays open.
        assertEquals(invalid, popupText());
        assertFalse(creation.isFinishing());
        assertEquals(slots, server("v2/mobile/service/TimeLine/cal1001").getAsJsonArray("items").size());
    }

    @Test
    public void theAttendantStatusIsReadAndTheSwitchActivatesIt() {
        PresenceStateActivity screen = presenceScreen(app().getString(R.string.text_presenceState_AVAILABLE));
        String inactive = app().getString(R.string.availability_attendant_status_inactive);
        // The attendant status is loaded after the screen opens, so the test waits for the
        // inactive text.
        waitFor("attendant status", () -> inactive.equals(text(screen, R.id.availability_attendant_status)));

        press(screen, R.id.layout_availability_attendant);
        // The attendant settings open inside the same screen, so the wait is for its switch to be
        // visible there.
        waitFor("attendant screen", () -> screen.findViewById(R.id.switchAttendant) != null
                && screen.findViewById(R.id.switchAttendant).getVisibility() == View.VISIBLE);
        SwitchCompat attendant = screen.findViewById(R.id.switchAttendant);
        assertFalse(attendant.isChecked());
        attendant.performClick();
        // Activation is read from the server's serviceFwd.activated flag, not from the switch.
        waitFor("activated on the server", () -> server("v2/mobile/service/AvailabilityAttendant")
                .getAsJsonObject("serviceFwd").get("activated").getAsBoolean());
    }
}
