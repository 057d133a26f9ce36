/*
 * Drives calling through the UI, with TestServer answering the REST calls and AmsipTask simulating
 * the SIP network. Setup marks Wi-Fi, resets the server, logs off and clears the call list;
 * teardown stops the softphone. Helpers chain: keypadOfAlice logs in and opens the keypad,
 * callFromTheKeypad types a number, presses call, picks up the call screen through
 * openedCallScreen and waits until it is connected and timed. Tests then press controls and wait
 * on CallState and the screen's text. Incoming calls arrive as a type S push followed by a
 * simulated call, server lines through REST placeCall posts, and the pre-call overlay through a
 * server call-in delivered as a push.
 */
package com.galvevik.vera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galvevik.vera.core.domain.calls.SoftphoneTest.calls;
import static com.galvevik.vera.ui.LoginScreensTest.assertOpens;
import static com.galvevik.vera.ui.LoginScreensTest.clickRowWithText;
import static com.galvevik.vera.ui.LoginScreensTest.homeOfAlice;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.pressWhenShown;
import static com.galvevik.vera.ui.SettingsTest.openFromSettings;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.amsip.AmsipTask;
import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.services.PushTest;
import com.galvevik.vera.ui.activities.DialActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.SettingsFeatureActivity;
import com.galvevik.vera.utils.PreCallFloating;
import com.galvevik.vera.utils.notifications.NotificationsIncomingCallAndroid10Service;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * The call screens: the keypad, the in-call screen, its controls and options, the incoming-call
 * notification and the pre-call overlay, with the SIP stand-in playing the network and the REST stand-in the server's
 * call lines.
 */
public class CallScreensTest extends AppTest {

    @Before
    public void loggedOffOnWifi() {
        // the device is on Wi-Fi, where the app calls through the softphone
        android.net.ConnectivityManager network = app().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        // The server is reset before logging off so the next login reads the data file's initial
        // state.
        TestServer.fresh();
        logOff();
        // Clears calls left by an earlier test, since every test checks counts of calls().
        CallState.initialize().reset();
    }

    @After
    public void stop() {
        // Stops the softphone so a registration does not carry into the next test.
        SoftphoneWrapper.stopPhone();
    }

    private static GroupCallControlActivity callScreen(Intent intent) {
        // The screen reads everything from the intent; setup() runs create, start and resume.
        return Robolectric.buildActivity(GroupCallControlActivity.class, intent).setup().get();
    }

    /** The call screen the app opens next. */
    private static GroupCallControlActivity openedCallScreen() {
        Intent[] started = new Intent[1];
        // Each poll takes the next started intent from Robolectric's queue, so intents for other
        // activities are consumed and skipped; the assignment inside the condition keeps the
        // matching one for the caller.
        waitFor("call screen", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && GroupCallControlActivity.class.getName().equals(started[0].getComponent().getClassName()));
        return callScreen(started[0]);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean showsDuration(GroupCallControlActivity screen) {
        // Once connected, the status shows a mm:ss timer; other statuses such as the on-hold label
        // fail this pattern.
        return text(screen, R.id.caller_status).matches("\\d\\d:\\d\\d");
    }

    /** From the launcher: alice's home and the keypad of its bottom bar. */
    private static DialActivity keypadOfAlice() {
        MainActivity home = homeOfAlice();
        // The keypad and bottom bar depend on the profile, so the sticky UserProfile must be
        // posted first.
        waitFor("profile", () -> EventBus.getDefault().getStickyEvent(UserProfile.class) != null);
        // the bar sets its targets when the window gets the focus
        home.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        press(home, R.id.layout_keypad);
        Intent keypad = nextStarted(home);
        assertOpens(DialActivity.class, keypad);
        return Robolectric.buildActivity(DialActivity.class, keypad).setup().get();
    }

    /** From the launcher: the number typed on the keypad and called; the call screen once answered. */
    private static GroupCallControlActivity callFromTheKeypad(String number) {
        DialActivity dial = keypadOfAlice();
        for (char digit : number.toCharArray()) {
            // Resolves each digit's button by resource name: for "1003" it presses item_1, item_0,
            // item_0, item_3; a character without an item_ id would resolve to 0.
            press(dial, dial.getResources().getIdentifier("item_" + digit, "id", dial.getPackageName()));
        }
        // Confirms the field holds the whole number before calling.
        assertEquals(number, text(dial, R.id.dial_field));
        press(dial, R.id.item_call);
        GroupCallControlActivity screen = openedCallScreen();
        // Connected means one call, in state 1, with the timer already showing on the screen.
        waitFor("connected", () -> calls().size() == 1 && calls().get(0).getCallState() == 1 && showsDuration(screen));
        return screen;
    }

    @Test
    public void numberTypedOnTheKeypadIsCalledAndItsControlsShowOnceAnswered() {
        GroupCallControlActivity screen = callFromTheKeypad("1003");
        assertTrue(text(screen, R.id.caller_number).contains("1003"));
        for (int id : new int[]{R.id.microphone_button, R.id.audioOutput_button, R.id.dial_layout, R.id.options_layout,
                R.id.hang_up_layout}) {
            // The resource entry name is the assertion message, so a failure names the hidden
            // control.
            assertTrue(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isShown());
        }
    }

    @Test
    public void numberOfADirectoryContactCalledFromTheKeypadShowsTheContactsName() {
        GroupCallControlActivity screen = callFromTheKeypad("1003");
        // The name appears once the number is matched to the directory, which happens after the
        // call screen opens, so the test waits.
        waitFor("name", () -> "Carol Dahl".equals(text(screen, R.id.caller_name)));
    }

    @Test
    public void muteAndSpeakerFromTheCallScreen() {
        GroupCallControlActivity screen = callFromTheKeypad("0102030405");

        // The microphone button toggles mute; two presses must bring it back to unmuted.
        press(screen, R.id.microphone_button);
        assertTrue(SoftphoneWrapper.isMuted());
        press(screen, R.id.microphone_button);
        assertFalse(SoftphoneWrapper.isMuted());

        // Compares with the state before the press, since the default speaker state is not
        // asserted.
        boolean speaker = SoftphoneWrapper.isSpeakerEnabled();
        press(screen, R.id.audioOutput_button);
        assertNotEquals(speaker, SoftphoneWrapper.isSpeakerEnabled());
    }

    @Test
    public void holdAndResumeFromTheCallOptions() {
        GroupCallControlActivity screen = callFromTheKeypad("0102030405");
        // Keeps the call id so the same call can be looked up after its state changes.
        String id = calls().get(0).getCallId();

        press(screen, R.id.options_layout);
        shown(screen, screen.getString(R.string.callcontrol_text_call_options_title));
        pressWhenShown(screen, R.id.button_hold);
        // State 4 is the state this wait labels held; the status text must switch to the hold
        // label too.
        waitFor("held", () -> CallState.initialize().getCall(id).getCallState() == 4
                && screen.getString(R.string.label_on_hold).equals(text(screen, R.id.caller_status)));
        // the options closed: the call screen's controls again, without the options' title
        assertTrue(screen.findViewById(R.id.options_layout).isShown());
        assertFalse(screen.findViewById(R.id.toolbar_title).isShown());

        press(screen, R.id.options_layout);
        pressWhenShown(screen, R.id.button_unhold);
        waitFor("resumed", () -> CallState.initialize().getCall(id).getCallState() == 1 && showsDuration(screen));
    }

    @Test
    public void digitsTypedInTheDialPanelGoOutAsDtmf() {
        GroupCallControlActivity screen = callFromTheKeypad("0102030405");
        // The received DTMF string accumulates, so the expected value is the earlier contents plus
        // the new digits.
        String before = AmsipTask.getAmsipTask().getReceivedDtmf();

        press(screen, R.id.dial_layout);
        EditText panel = screen.findViewById(R.id.toolbar_dial_value);
        assertTrue(panel.isShown());
        // Appending to the panel is enough to send each digit; no send button is pressed.
        panel.append("4");
        panel.append("2");
        waitFor("dtmf", () -> AmsipTask.getAmsipTask().getReceivedDtmf().equals(before + "42"));
    }

    @Test
    public void transferJoinsTheCallToTheCallerAnsweredSecond() {
        GroupCallControlActivity screen = callFromTheKeypad("0102030405");
        // a far end calls in during the call
        AmsipTask.getAmsipTask().simulateIncomingCall("1003");
        pressWhenShown(screen, R.id.answer_layout);
        // Two calls, with the screen holding an inactive call and its current call in state 1,
        // means the second caller was answered and the first set aside.
        waitFor("two calls shown", () -> calls().size() == 2 && screen.getInactiveCall() != null
                && screen.getCurrentCall().getCallState() == 1);

        press(screen, R.id.options_layout);
        pressWhenShown(screen, R.id.button_transfer);
        // Transfer ends both calls on this device and closes the screen.
        waitFor("both gone and screen closed", () -> calls().isEmpty() && screen.isFinishing());
    }

    @Test
    public void hangUpEndsTheCallAndClosesTheScreen() {
        GroupCallControlActivity screen = callFromTheKeypad("0102030405");

        press(screen, R.id.hang_up_layout);
        // Hanging up must both empty the call list and finish the screen.
        waitFor("hung up", () -> calls().isEmpty() && screen.isFinishing());
    }

    @Test
    public void incomingCallIsAnsweredFromItsNotificationAndAnotherDeclined() {
        homeOfAlice();
        // the system's side of bindService: the app binds to its notification service
        NotificationsIncomingCallAndroid10Service service = Robolectric.setupService(NotificationsIncomingCallAndroid10Service.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), NotificationsIncomingCallAndroid10Service.class), service.onBind(null));
        ringsOnTheSoftphone("0611223344");
        Notification ringing = waitForCallNotification();
        // The test uses action 0 to answer and action 1 to decline.
        assertEquals(2, ringing.actions.length);

        // The screen is built from the intent the answer action would start rather than sending
        // the PendingIntent.
        GroupCallControlActivity answered = callScreen(actionIntent(ringing.actions[0].actionIntent));
        waitFor("answered", () -> calls().size() == 1 && calls().get(0).getCallState() == 1);
        pressWhenShown(answered, R.id.hang_up_layout);
        waitFor("ended", () -> calls().isEmpty());

        ringsOnTheSoftphone("0699887766");
        Notification second = waitForCallNotification();
        GroupCallControlActivity declined = callScreen(actionIntent(second.actions[1].actionIntent));
        // The decline intent makes the screen finish during setup.
        assertTrue(declined.isFinishing());
        waitFor("declined", () -> calls().isEmpty());
    }

    /** The network's part of a call to the softphone: the push that wakes it to register, then the call. */
    private static void ringsOnTheSoftphone(String caller) {
        PushTest.push(Map.of("type", "S"));
        waitFor("registered", () -> SoftphoneWrapper.isRegistered(false));
        AmsipTask.getAmsipTask().simulateIncomingCall(caller);
    }

    private Notification waitForCallNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("ringing", () -> calls().size() == 1 && calls().get(0).getCallState() == 2);
        // Waits for notification 992 to carry actions, not only to exist.
        waitFor("notification", () -> shadowOf(manager).getNotification(992) != null
                && shadowOf(manager).getNotification(992).actions != null);
        Notification n = shadowOf(manager).getNotification(992);
        // Cancelling everything makes the next call's wait see only its own freshly posted
        // notification.
        manager.cancelAll();
        return n;
    }

    /** The intent a notification action starts: the last of its task stack. */
    private static Intent actionIntent(PendingIntent pendingIntent) {
        // A PendingIntent built from an intent stack saves all of them; the last is the activity
        // that is shown, and with a single intent it is that intent.
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /**
     * From the launcher: two lines the server places on alice's mobile (as its call-back mode does), answered there;
     * the call screen opened from the home's ongoing-call bar.
     */
    private static GroupCallControlActivity twoAnsweredServerLines() {
        MainActivity home = homeOfAlice();
        placeServerCall("1003");
        // Two lines placed one after the other, so two calls should appear.
        placeServerCall("1004");
        waitFor("two lines", () -> calls().size() == 2);
        for (Call call : calls()) {
            // Each line is answered through the app's phone controls, not the screen.
            PhoneControls.getInstance().answerCall(call);
        }
        waitFor("both talking", () -> calls().size() == 2
                && calls().get(0).getCallState() == 1 && calls().get(1).getCallState() == 1);
        // As on the keypad path, the bar sets its targets on window focus, so focus is given
        // before pressing the ongoing-call status.
        home.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        pressWhenShown(home, R.id.onOngoingCallStatus);
        GroupCallControlActivity screen = openedCallScreen();
        // An inactive call on the screen shows that both lines are displayed.
        waitFor("two calls shown", () -> screen.getInactiveCall() != null);
        return screen;
    }

    @Test
    public void twoServerLinesShowTheirPartiesAndTheTimeSinceTheirAnswer() {
        GroupCallControlActivity screen = twoAnsweredServerLines();
        // Both timers read 00:ss, under a minute since each answer.
        waitFor("both timed", () -> text(screen, R.id.caller_status).matches("00:\\d\\d")
                && text(screen, R.id.inactive_caller_status).matches("00:\\d\\d"));
        // Sets, because which line is current and which inactive is not fixed.
        assertEquals(Set.of("Carol Dahl", "Dave Eik"),
                Set.of(text(screen, R.id.caller_name), text(screen, R.id.inactive_caller_name)));
        assertEquals(Set.of("1003", "1004"),
                Set.of(text(screen, R.id.caller_number), text(screen, R.id.inactive_caller_number)));
    }

    @Test
    public void twoServerCallsAreMergedAndTheConferenceMembersShow() {
        GroupCallControlActivity screen = twoAnsweredServerLines();

        press(screen, R.id.options_layout);
        pressWhenShown(screen, R.id.button_merge);
        // A merge leaves one call flagged as a conference, and the screen's current call must be
        // that conference.
        waitFor("conference", () -> calls().size() == 1 && calls().get(0).isConference()
                && screen.getCurrentCall() != null && screen.getCurrentCall().isConference());

        // Tapping the profile image opens the conference members list.
        press(screen, R.id.profile_image);
        waitFor("members", () -> {
            RecyclerView list = screen.findViewById(R.id.conference_members_list);
            // Waits until the list exists, has an adapter, and that adapter reports three entries.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });
        // the title is the conference's, and no other label lies over the members' header
        assertEquals(screen.getString(R.string.callcontrol_text_conference), text(screen, R.id.toolbar_title));
        assertTrue(screen.findViewById(R.id.toolbar_title).isShown());
        ArrayList<View> options = new ArrayList<>();
        // Every view showing the options title must be hidden while the members list is open.
        screen.getWindow().getDecorView().findViewsWithText(options, screen.getString(R.string.callcontrol_text_call_options_title),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : options) {
            assertFalse(view.isShown());
        }

        // Ends the conference through phone controls so no call is left for the next test.
        PhoneControls.getInstance().disconnect(calls().get(0));
        waitFor("ended", () -> calls().isEmpty());
    }

    /** A call the server places on the user's lines (POST placeCall), as the call-back mode does. */
    private static void placeServerCall(String number) {
        // On success it posts PCS_REFRESH_CALL so the app refreshes its call list right away.
        RestClient.getInstance().executePost(app(), ConstsRest.V2_BASE_CALL_CONTROL + "CallLine/placeCall", null,
                "{\"destination\":\"" + number + "\"}", new RestCallback() {
                    @Override
                    public void onSuccess(Reader reader) {
                        EventBus.getDefault().post(new PhoneControls.EventControl("PCS_REFRESH_CALL", null));
                    }
                });
    }

    @Test
    public void aCallToTheMobileShowsThePreCallOverlayWithItsCaller() throws Exception {
        // the user let the app draw over other apps
        ShadowSettings.setCanDrawOverlays(true);
        // Opens the features settings from the settings list and turns the pre-call service on.
        SettingsFeatureActivity features = openFromSettings(settings -> clickRowWithText(settings, "Features"),
                SettingsFeatureActivity.class);
        pressWhenShown(features, R.id.switchPreCallService);
        // the user leaves the app
        PushTest.processLifecycleFollowsTheScreens();

        // carol calls alice's mobile
        TestServer.get().callIn("alice", "+4790001003");
        // assertTrue proves the call-in queued at least one push for the user.
        assertTrue(PushTest.deliverPushes("alice"));
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        View[] overlay = new View[1];
        waitFor("overlay", () -> {
            // Scans every window the window manager holds on each poll, keeping any
            // PreCallFloating found.
            for (View view : windows.getViews()) {
                if (view instanceof PreCallFloating) {
                    overlay[0] = view;
                }
            }
            return overlay[0] != null;
        });
        assertEquals("Carol Dahl", ((TextView) overlay[0].findViewById(R.id.caller_name)).getText().toString());
        assertEquals("+4790001003", ((TextView) overlay[0].findViewById(R.id.caller_number)).getText().toString());
        // a tap closes it
        assertTrue(overlay[0].isShown());
        overlay[0].performClick();
        // After the tap the overlay is no longer among the window manager's views.
        assertFalse(windows.getViews().contains(overlay[0]));
    }

    @Test
    public void emptyNumberIsNotCalledAndTheAppSaysSo() {
        DialActivity dial = keypadOfAlice();
        // Pressing call with an empty field must start nothing.
        press(dial, R.id.item_call);
        // Idling the main looper makes sure any start the press posted has run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(calls().isEmpty());

        // Calls makeCall directly with an empty number to reach the error path the keypad never
        // gets to.
        CallMaker.getInstance().makeCall(CallLocal.createOutgoingCall("", 511, null, false));
        waitFor("popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The popup's message is the generic error text followed by a line saying the number is
        // invalid.
        assertEquals(app().getString(R.string.error_dialog_500) + "\nInvalid number",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(calls().isEmpty());
    }
}
