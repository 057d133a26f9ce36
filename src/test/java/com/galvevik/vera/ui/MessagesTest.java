/*
 * Drives, through Robolectric, the screens a logged-in user reaches from home and settings: the
 * text-message list and one conversation, the web version, and two meeting launchers. Each test
 * logs in with the login helpers shared from LoginScreensTest, then follows every started intent
 * by building its target activity with open, so the chain of screens follows the user's own path.
 * Links are checked from the ACTION_VIEW intents the launchers hand to the system, and the dial-in
 * case from the ACTION_CALL intent that reaches the application. The reset before each test makes
 * every test begin logged off with no cached profile.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.LoginScreensTest.assertOpens;
import static com.galvevik.vera.ui.LoginScreensTest.clickRowWithText;
import static com.galvevik.vera.ui.LoginScreensTest.homeOfAlice;
import static com.galvevik.vera.ui.LoginScreensTest.launch;
import static com.galvevik.vera.ui.LoginScreensTest.login;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.ColigoLauncherActivity;
import com.galvevik.vera.ui.activities.IstraChatActivity;
import com.galvevik.vera.ui.activities.IstraChatDetailActivity;
import com.galvevik.vera.ui.activities.IstraWebViewActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


/** The text messages of a profile without the Matrix chat, the web version and the meeting launchers. */
public class MessagesTest extends AppTest {

    @Before
    public void loggedOff() {
        // Both the stored session and the cached profile are cleared, so no login or profile from
        // an earlier test carries into this one.
        new Credentials().resetCredentials(app());
        UserProfile.reset();
    }

    /**
     * The target is checked before building, so a wrong screen fails on the class names instead of
     * failing later inside the wrong activity; setup() then takes the screen to its resumed state.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertOpens(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static SettingsActivity settingsOfAlice() {
        // The login runs from the launcher through the biometric onboarding; waiting for
        // UserProfile.getCurrent makes sure the profile has arrived before Settings is tapped.
        MainActivity home = homeOfAlice();
        waitFor("profile", () -> UserProfile.getCurrent() != null);
        LoginScreensTest.findByContentDescription(home, "Settings").performClick();
        return open(SettingsActivity.class, nextStarted(home));
    }

    /** The link the screen hands to the system to open. */
    private static Uri viewed(Activity activity) {
        // nextStarted waits for the next started intent and consumes it, so each call sees a new
        // one; the action check rules out a start of another screen of the app.
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getData();
    }

    /** Types into the screen's join dialog and confirms. */
    private static void join(FragmentActivity launcher, int field, String text) {
        press(launcher, R.id.button_join_meeting_room);
        // The dialog is shown through a fragment transaction that is committed after the click, so
        // its view does not exist at once; the wait is for a DialogFragment whose view is created.
        waitFor("join dialog", () -> launcher.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment && f.getView() != null));
        // The first DialogFragment found is taken, so the helper expects a single join dialog to
        // be open when it runs.
        View dialog = launcher.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get().getView();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.button_confirm_join_meeting_room).performClick();
    }

    @Test
    public void aContactsConversationShowsItsMessagesAndTakesANewOne() {
        // erin's profile has no Matrix chat: the chat entry opens the text messages
        MainActivity home = open(MainActivity.class, login(launch(), "erin", "Erin2024"));
        waitFor("profile", () -> UserProfile.getCurrent() != null);
        // Gives the home window focus, as a screen the user is looking at has, before the chat
        // tile is pressed.
        home.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        press(home, R.id.layout_chat);
        IstraChatActivity chats = open(IstraChatActivity.class, nextStarted(home));

        shown(chats, "The printer is jammed again");
        // clickRowWithText climbs from the text view to its first clickable parent, so the row's
        // own click handler opens the conversation.
        clickRowWithText(chats, "The printer is jammed again");
        // The conversation intent is kept so the same conversation can be opened a second time at
        // the end.
        Intent conversation = nextStarted(chats);
        IstraChatDetailActivity detail = open(IstraChatDetailActivity.class, conversation);
        shown(detail, "The printer is jammed again");
        type(detail, R.id.im_edit_text, "I will fix it");
        press(detail, R.id.sendIM_button);
        shown(detail, "I will fix it");

        // opened again, the conversation comes from the server
        EventBus.getDefault().removeStickyEvent(ChatMessages.class);
        // The sent text can only come back from the server here, since the sticky ChatMessages
        // event that held the list was just removed.
        shown(open(IstraChatDetailActivity.class, conversation), "I will fix it");
    }

    @Test
    public void theWebVersionOpensItsUrl() {
        SettingsActivity settings = settingsOfAlice();
        clickRowWithText(settings, "Full version");
        IstraWebViewActivity web = open(IstraWebViewActivity.class, nextStarted(settings));
        WebView view = web.findViewById(R.id.webview);
        // The shadow records the last URL given to the WebView; it must be the test server's base
        // URL with /webapp added.
        assertEquals(TestServer.get().baseUrl() + "/webapp", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aMeetingIsStartedAndOneJoinedByLinkButNotByAnInvalidLink() {
        SettingsActivity settings = settingsOfAlice();
        press(settings, R.id.settings_coligo);
        ColigoLauncherActivity coligo = open(ColigoLauncherActivity.class, nextStarted(settings));

        press(coligo, R.id.button_open_meeting_room);
        // Opening a room hands the user's own room link to the system, with host=1 added.
        assertEquals("https://meet.vera.test/r/alice?host=1", viewed(coligo).toString());

        // A full meeting link typed into the join dialog is handed over unchanged.
        join(coligo, R.id.meeting_id, "https://meet.vera.test/r/bob");
        assertEquals("https://meet.vera.test/r/bob", viewed(coligo).toString());

        // Text that is not a link gets a warning instead: the join error string formatted with the
        // meeting naming string, and no intent is started, as the final null check shows.
        join(coligo, R.id.meeting_id, "meet bob");
        waitFor("warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(coligo.getString(R.string.coligo_activity_error_join_meeting), coligo.getString(R.string.coligo_naming)),
                shadowOf(warning).getMessage().toString());
        assertNull(shadowOf(coligo).getNextStartedActivity());
    }

    @Test
    public void aMeetingIsJoinedByNumberWithVideoOnWifi() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Makes a connected Wi-Fi network the active one; with it, joining by number opens a link,
        // in contrast with the dial-in case of the next test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SettingsActivity settings = settingsOfAlice();
        press(settings, R.id.settings_zoom);
        ZoomAppLauncherActivity zoom = open(ZoomAppLauncherActivity.class, nextStarted(settings));

        // The typed number loses its spaces: "471 100 2002" becomes 4711002002 at the end of the
        // /j/ link.
        join(zoom, R.id.meeting_number, "471 100 2002");
        assertEquals("https://zoom.us/j/4711002002", viewed(zoom).toString());
    }

    @Test
    public void onAMobileNetworkWithoutDataTheMeetingIsDialedIn() {
        // the device's mobile network (Robolectric's default), its data off; the phone dials natively
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // The mobile network with its data off is the case in which the launcher dials in instead
        // of opening a link.
        shadowOf(app().getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_DISCONNECTED);
        // A call activity is registered with an ACTION_CALL filter for the tel scheme, so the
        // package manager has an activity that resolves the call intent.
        ComponentName telecom = new ComponentName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(telecom);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(telecom, call);
        SettingsActivity settings = settingsOfAlice();
        press(settings, R.id.settings_zoom);
        ZoomAppLauncherActivity zoom = open(ZoomAppLauncherActivity.class, nextStarted(settings));

        join(zoom, R.id.meeting_number, "471 100 2002");
        // the profile's dial-in number through the open number, then the meeting number as tones
        Intent[] started = new Intent[1];
        // The call is read from the application's started intents; each poll consumes one intent,
        // so any intent that is not a call is dropped and the wait goes on.
        waitFor("native call", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && Intent.ACTION_CALL.equals(started[0].getAction()));
        // The tel URI's number part is the profile's dial-in number, two commas, the typed number
        // without spaces (4711002002) and a closing #.
        assertEquals("+4721009000,,4711002002#", started[0].getData().getSchemeSpecificPart());
    }
}
