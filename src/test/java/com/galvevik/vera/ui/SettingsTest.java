/*
 * Robolectric tests drive the settings screens from the home screen of the logged-in test user,
 * and check that each change reaches the test server and survives a reload. Each test reaches its
 * screen through openFromSettings, which builds every activity from the intent the previous one
 * started, so the navigation is checked along the way. A change counts as kept when the profile is
 * fetched again and a screen rebuilt from the same intent still shows it. The calendar tests seed
 * a device calendar, turn sync on, press sync and then read the server's presence timeline, which
 * arrives as an EventBus event stored in a field, so the test must be registered on the bus before
 * that read. Every test starts logged off, and TestServer.fresh runs after each one.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.LoginScreensTest.assertOpens;
import static com.galvevik.vera.ui.LoginScreensTest.clickRowWithText;
import static com.galvevik.vera.ui.LoginScreensTest.findByContentDescription;
import static com.galvevik.vera.ui.LoginScreensTest.homeOfAlice;
import static com.galvevik.vera.ui.LoginScreensTest.launch;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.DeviceCalendar;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.SettingsCalendar;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.scheduledpresence.PresenceTimeLine;
import com.galvevik.vera.ui.activities.BrowserActivity;
import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsAccountActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsCalendarActivity;
import com.galvevik.vera.ui.activities.SettingsFeatureActivity;
import com.galvevik.vera.ui.activities.SettingsVoicemailActivity;
import com.galvevik.vera.utils.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The settings screens as alice reaches them: home, the settings button, then a row of the settings list.
 */
public class SettingsTest extends AppTest {

    /**
     * Runs before every test, so each one begins without a session; the password test also calls
     * it midway to log off before logging in again.
     */
    @Before
    public void loggedOff() {
        logOff();
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void dataFileAgain() {
        TestServer.fresh();
    }

    /** Home, settings, then the row: the screen the row opens, built from its intent. */
    private static <T extends Activity> T openFromSettings(int row, Class<T> screen) {
        // Waits until the row is visible before pressing it, then hands over to the general form
        // below.
        return openFromSettings(settings -> {
            waitFor("row", () -> settings.findViewById(row).getVisibility() == View.VISIBLE);
            press(settings, row);
        }, screen);
    }

    /**
     * Package-visible so other tests can use it. Each screen is built from the intent its
     * predecessor started rather than being started directly, so a wrong target fails at
     * assertOpens; setup() takes each built activity through create, start and resume before it is
     * used.
     */
    static <T extends Activity> T openFromSettings(Consumer<SettingsActivity> row, Class<T> screen) {
        MainActivity home = homeOfAlice();
        // The settings button is clicked only once the current profile has loaded.
        waitFor("profile", () -> UserProfile.getCurrent() != null);
        findByContentDescription(home, "Settings").performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(home)).setup().get();
        row.accept(settings);
        // Read after row has run, so this is the intent started by the row's press.
        Intent intent = nextStarted(settings);
        assertOpens(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The view must be a TextView, or the cast throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aPasswordAgainstThePolicyShowsItsMessagesAndAGoodOneIsNeededAtTheNextLogin() {
        SettingsAccountActivity account = openFromSettings(R.id.settings_account, SettingsAccountActivity.class);
        press(account, R.id.expand_change_password);
        // Three characters with a confirmation that differs: too short for the minimum of 8 passed
        // to the message, no digit, no upper case, too simple and not equal, so all five messages
        // are expected at once.
        type(account, R.id.new_password, "abc");
        type(account, R.id.confirm_new_password, "abd");
        press(account, R.id.save_change_password);
        String errors = text(account, R.id.change_password_error);
        // The whole error text is the message of the first assertion, so a failure shows it.
        assertTrue(errors, errors.contains(account.getString(R.string.settings_account_pwd_error_tooshort, 8)));
        assertTrue(errors.contains(account.getString(R.string.settings_account_pwd_error_1digit)));
        assertTrue(errors.contains(account.getString(R.string.settings_account_pwd_error_upperCase)));
        assertTrue(errors.contains(account.getString(R.string.settings_account_pwd_error_toosimple)));
        assertTrue(errors.contains(account.getString(R.string.settings_account_pwd_error_not_equal)));

        // Thirteen characters with a digit and upper case letters, typed the same in both fields.
        type(account, R.id.new_password, "Nordlys7Kveld");
        type(account, R.id.confirm_new_password, "Nordlys7Kveld");
        press(account, R.id.save_change_password);
        waitFor("saved", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(account.getString(R.string.settings_account_pwd_update_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // logged off, then the form with the new password
        loggedOff();
        // Logging in through the form with the new password shows that the server took it.
        LoginActivity login = launch();
        type(login, R.id.pstn, LoginScreensTest.PHONE);
        type(login, R.id.username, "alice");
        type(login, R.id.password, "Nordlys7Kveld");
        press(login, R.id.login_button);
        waitFor("logged in", () -> new Credentials().getSessionCredentials(app()).isLogged());
    }

    @Test
    public void theIvrLanguageAndTheDisplayNameOrderChangeAndStayChanged() {
        SettingsAccountActivity account = openFromSettings(R.id.settings_account, SettingsAccountActivity.class);
        RadioGroup languages = account.findViewById(R.id.radio_group_ivr_language);
        // The group fills in after loading; four children are expected, and the one at index 1 is
        // the French entry checked below.
        waitFor("languages", () -> languages.getChildCount() == 4);
        press(account, R.id.expand_ivr_language);
        languages.getChildAt(1).performClick();
        assertEquals("Français (French)", text(account, R.id.ivr_language_current_label));
        press(account, R.id.expand_display_name);
        press(account, R.id.radio_button_lastname_firstname);
        // Kept as a reference: the wait reads this object's fields, and after the forced fetch a
        // different instance shows that a fresh profile arrived.
        UserProfile profile = UserProfile.getCurrent();
        waitFor("saved", () -> "fr".equals(profile.user.specificLanguage) && !profile.user.displayFirstNameFirst);

        // After the fetch, the screen is rebuilt from the same intent, so the checks read what the
        // reloaded profile holds.
        UserProfile.fetch(app(), true);
        waitFor("profile again", () -> UserProfile.getCurrent() != profile);
        SettingsAccountActivity again = Robolectric.buildActivity(SettingsAccountActivity.class, account.getIntent()).setup().get();
        RadioGroup languagesAgain = again.findViewById(R.id.radio_group_ivr_language);
        waitFor("languages", () -> languagesAgain.getChildCount() == 4);
        assertTrue(((RadioButton) languagesAgain.getChildAt(1)).isChecked());
        assertFalse(((RadioButton) languagesAgain.getChildAt(0)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radio_button_lastname_firstname)).isChecked());
    }

    @Test
    public void theFeatureSwitchesKeepTheirState() {
        // This row is found by its text rather than by an id.
        SettingsFeatureActivity features = openFromSettings(settings -> clickRowWithText(settings, "Features"), SettingsFeatureActivity.class);
        // The call waiting row shows only once the profile has loaded.
        waitFor("profile", () -> features.findViewById(R.id.preferenceCallWaiting).getVisibility() == View.VISIBLE);
        int[] switches = {R.id.switchAnalytics, R.id.switchOptCallRecorded, R.id.switchRestrictPersonalCalls, R.id.switchCallWaiting};
        boolean[] before = new boolean[switches.length];
        // Each switch's state is recorded before it is pressed once, so after the reload each one
        // must read the opposite.
        for (int i = 0; i < switches.length; i++) {
            before[i] = ((SwitchCompat) features.findViewById(switches[i])).isChecked();
            press(features, switches[i]);
        }
        UserProfile profile = UserProfile.getCurrent();
        // The save is judged by three profile fields; the analytics switch is checked only after
        // the reload.
        waitFor("saved", () -> profile.extension.optOutCallRecorded && profile.user.restrictPersonalCallsToMobileTerminal
                && profile.extension.dropCallWaiting);

        UserProfile.fetch(app(), true);
        waitFor("profile again", () -> UserProfile.getCurrent() != profile);
        SettingsFeatureActivity again = Robolectric.buildActivity(SettingsFeatureActivity.class, features.getIntent()).setup().get();
        waitFor("profile", () -> again.findViewById(R.id.preferenceCallWaiting).getVisibility() == View.VISIBLE);
        for (int i = 0; i < switches.length; i++) {
            // The switch's resource entry name labels a failing assertion.
            assertEquals(again.getResources().getResourceEntryName(switches[i]), !before[i], ((SwitchCompat) again.findViewById(switches[i])).isChecked());
        }
    }

    /**
     * Latest timeline delivered through the bus; volatile, so a write made on the posting thread
     * is seen by the thread waiting on it.
     */
    private volatile PresenceTimeLine timeLine;

    /**
     * EventBus calls this for each posted PresenceTimeLine while the test is registered.
     */
    @Subscribe
    public void onMessageEvent(PresenceTimeLine timeLine) {
        this.timeLine = timeLine;
    }

    /** The external slot ids of alice's presence calendar on the server, as the app reads them. */
    private List<String> externalSlotIds() {
        // Cleared first so that a timeline from an earlier fetch cannot satisfy the wait. The test
        // must already be registered on the default EventBus, or this field is never set.
        timeLine = null;
        PresenceTimeLine.fetch(app());
        waitFor("timeline", () -> timeLine != null);
        // Ids take the form sync id, "@", start in millis, as the calendar tests assert.
        return Arrays.stream(timeLine.items).map(slot -> slot.externalSlotId).collect(Collectors.toList());
    }

    private static void syncNow(SettingsCalendarActivity calendar) {
        // Reset so that a dialog from an earlier sync cannot pass the wait; only the success
        // message counts as a result.
        ShadowAlertDialog.reset();
        press(calendar, R.id.sync_button);
        String synced = calendar.getString(R.string.settings_calendar_sync_successfull);
        waitFor("result", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && synced.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** The calendar permissions granted, and a primary "Work" calendar of alice's on the device; returns its id. */
    private static long primaryWorkCalendar(ContentResolver device) {
        // Granted before the insert. The row is marked primary with IS_PRIMARY 1, and its id is
        // parsed from the uri the insert returns.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues primary = new ContentValues();
        primary.put(CalendarContract.Calendars.ACCOUNT_NAME, "alice@vera.test");
        primary.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        primary.put(CalendarContract.Calendars.IS_PRIMARY, 1);
        return ContentUris.parseId(device.insert(CalendarContract.Calendars.CONTENT_URI, primary));
    }

    @Test
    public void calendarSyncTurnsOnAndSyncNowCopiesTheDeviceEventsAndDropsTheDeletedOnes() {
        // DeviceCalendar.install supplies the resolver that the calendar rows go into.
        ContentResolver device = DeviceCalendar.install();
        long calendarId = primaryWorkCalendar(device);
        ContentValues dentist = new ContentValues();
        dentist.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        dentist.put(CalendarContract.Events.TITLE, "Dentist");
        dentist.put(CalendarContract.Events._SYNC_ID, "dentist-1");
        // One hour ahead (3,600,000 ms) and half an hour long (1,800,000 ms), so it still lies in
        // the future when synced.
        long start = System.currentTimeMillis() + 3_600_000;
        dentist.put(CalendarContract.Events.DTSTART, start);
        dentist.put(CalendarContract.Events.DTEND, start + 1_800_000);
        Uri event = device.insert(CalendarContract.Events.CONTENT_URI, dentist);

        SettingsCalendarActivity calendar = openFromSettings(R.id.settings_calendar, SettingsCalendarActivity.class);
        SwitchCompat automated = calendar.findViewById(R.id.switchAutomatedSync);
        // Sync starts off; a single press turns it on and stores the setting.
        assertFalse(automated.isChecked());
        press(calendar, R.id.switchAutomatedSync);
        assertTrue(automated.isChecked());
        assertTrue(SettingsCalendar.isAutomatedSyncEnabled(app()));

        // Registered before the first read of the timeline.
        EventBus.getDefault().register(this);
        syncNow(calendar);
        // The slot id joins the event's sync id and its start millis.
        assertTrue(externalSlotIds().contains("dentist-1@" + start));

        // the event deleted on the device: the next sync deletes its slot
        device.delete(event, null, null);
        // Same screen: a second sync after the delete.
        syncNow(calendar);
        assertFalse(externalSlotIds().contains("dentist-1@" + start));
    }

    /** The calendar screen, the sync turned on, for a primary device calendar holding one series of half-hour events. */
    private SettingsCalendarActivity calendarWithSeries(String syncId, long start, String rule) {
        ContentResolver device = DeviceCalendar.install();
        long calendarId = primaryWorkCalendar(device);
        ContentValues series = new ContentValues();
        series.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        series.put(CalendarContract.Events.TITLE, "Stand-up");
        series.put(CalendarContract.Events._SYNC_ID, syncId);
        series.put(CalendarContract.Events.DTSTART, start);
        series.put(CalendarContract.Events.RRULE, rule);
        // A repeating event gives its length as DURATION rather than DTEND, as CalendarContract
        // requires; PT30M is thirty minutes.
        series.put(CalendarContract.Events.DURATION, "PT30M");
        device.insert(CalendarContract.Events.CONTENT_URI, series);

        SettingsCalendarActivity calendar = openFromSettings(R.id.settings_calendar, SettingsCalendarActivity.class);
        // Sync is turned on and the test registered on the bus before any sync, ready for
        // externalSlotIds.
        press(calendar, R.id.switchAutomatedSync);
        EventBus.getDefault().register(this);
        return calendar;
    }

    private static long daysAfter(long time, int days) {
        // Adds calendar days in the default time zone, so across a daylight saving change the
        // clock time stays the same and the gap is not a multiple of 24 hours.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.add(Calendar.DAY_OF_YEAR, days);
        return day.getTimeInMillis();
    }

    @Test
    public void aWeeklySeriesOnAnotherWeekdayIsCopiedOnThatWeekday() {
        // started a week ago; this week's meeting falls two days after the series' weekday
        long start = System.currentTimeMillis() - 7 * 24 * 3_600_000L + 3_600_000;
        // start is now minus seven days plus an hour, so thisWeek, nine days later, falls two days
        // and an hour from now at start's clock time.
        long thisWeek = daysAfter(start, 9);
        // The weekday as two upper-case English letters, the form BYDAY takes; a Friday gives
        // "Fri", then "FRI", then "FR".
        String weekday = new SimpleDateFormat("E", Locale.ENGLISH).format(thisWeek).toUpperCase().substring(0, 2);
        // The series repeats only on that weekday, two days after start's own; its first repeat,
        // seven days before thisWeek, is already past.
        SettingsCalendarActivity calendar = calendarWithSeries("weekly-1", start, "FREQ=WEEKLY;BYDAY=" + weekday);

        syncNow(calendar);
        assertTrue(externalSlotIds().contains("weekly-1@" + thisWeek));
    }

    @Test
    public void aSeriesOfThreeDaysStartedYesterdayIsCopiedForItsTwoLastDaysOnly() {
        // Starts 23 hours ago (a day less an hour), so of its three daily repeats the first is
        // past and the next two, one and two days after start, lie ahead.
        long start = System.currentTimeMillis() - 24 * 3_600_000L + 3_600_000;
        SettingsCalendarActivity calendar = calendarWithSeries("daily-1", start, "FREQ=DAILY;COUNT=3");

        syncNow(calendar);
        // Keeps only this series' ids, drops duplicates and sorts them; the two millis values have
        // the same number of digits, so text order matches time order.
        List<String> slots = externalSlotIds().stream().filter(id -> id != null && id.startsWith("daily-1@")).distinct().sorted().collect(Collectors.toList());
        assertEquals(List.of("daily-1@" + daysAfter(start, 1), "daily-1@" + daysAfter(start, 2)), slots);
    }

    @Test
    public void aVoicemailGreetingIsRecordedUploadedAndActivated() throws Exception {
        // Granted before the screen opens, so recording is allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingsVoicemailActivity voicemail = openFromSettings(R.id.settings_voicemail, SettingsVoicemailActivity.class);
        // The greeting icon shows once the voicemail settings have loaded.
        waitFor("settings", () -> voicemail.findViewById(R.id.message_type_greetting_icon).getVisibility() == View.VISIBLE);
        press(voicemail, R.id.expand_type);

        press(voicemail, R.id.message_type_audioName);
        Dialog player = ShadowDialog.getLatestDialog();
        // Nothing has been recorded yet, so no activation is offered.
        assertEquals(View.GONE, player.findViewById(R.id.layout_activate_button).getVisibility());
        player.findViewById(R.id.record_button).performClick();
        // what the microphone gave the recorder (Robolectric's recorder writes nothing)
        Files.write(Path.of(FileUtils.getLocalFilePath(voicemail), "VoicemailRecord", "tmp_AudioName.mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        player.findViewById(R.id.stop_record_button).performClick();
        player.findViewById(R.id.upload_button).performClick();
        // The player closing marks the upload as done.
        waitFor("uploaded", () -> !player.isShowing());

        // the row takes a new tap after a moment, and offers the activation once the settings show the recording
        Dialog[] again = new Dialog[1];
        waitFor("activation offered", () -> {
            // Each round moves the main looper's clock on by a second before tapping again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            press(voicemail, R.id.message_type_audioName);
            again[0] = ShadowDialog.getLatestDialog();
            boolean offered = again[0].findViewById(R.id.layout_activate_button).getVisibility() == View.VISIBLE;
            if (!offered) {
                // Dismissed when no activation is offered, so the next round's dialog is the
                // newest.
                again[0].dismiss();
            }
            return offered;
        });
        again[0].findViewById(R.id.activate_button).performClick();

        // Rebuilt from the same intent to check that the activation held: the audio name icon
        // shows, and the greeting icon is INVISIBLE rather than GONE.
        SettingsVoicemailActivity reopened = Robolectric.buildActivity(SettingsVoicemailActivity.class, voicemail.getIntent()).setup().get();
        waitFor("active", () -> reopened.findViewById(R.id.message_type_audioName_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.message_type_greetting_icon).getVisibility());
    }

    /** A request of the page that the web view reports as failed: the page itself, or a part of it. */
    private static WebResourceRequest request(String url, boolean page) {
        // Only the url and the main-frame flag vary; the rest stay fixed as a plain GET with no
        // redirect, no gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return page; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
    }

    @Test
    public void theHelpPageStaysWhenAnImageFailsAndItsMailLinkOpensTheMailApp() {
        BrowserActivity help = openFromSettings(R.id.settings_help, BrowserActivity.class);
        WebView page = help.findViewById(R.id.browser);
        // The url the screen loaded first; it must still be the loaded one after the failed image
        // and the mail link.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.helpdesk.example/"));
        WebViewClient client = shadowOf(page).getWebViewClient();

        // the web view: an image of the page failed to load, then the user taps the page's mail link
        client.onReceivedError(page, request("https://www.helpdesk.example/logo.png", false), null);
        assertNull(shadowOf(page).getLastLoadDataWithBaseURL());
        // The String overload; a mailto url becomes an ACTION_VIEW intent carrying that url as its
        // data.
        client.shouldOverrideUrlLoading(page, "mailto:help@helpdesk.example");
        Intent mail = nextStarted(help);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@helpdesk.example", mail.getDataString());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // the page itself failed: the error text
        client.onReceivedError(page, request(url, true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // A host lookup failure of the main frame loads data whose text includes the
        // error_dialog_500 string.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(help.getString(R.string.error_dialog_500)));
    }
}
