/*
 * Drives the app's push handling under Robolectric. push builds the app's messaging service and
 * hands it a data message directly, and deliverPushes replays every message TestServer queued for
 * a login. Each test starts from loggedIn, which marks the active network as Wi-Fi, resets
 * TestServer, the stored credentials and the cached profile, then logs in and waits for the sticky
 * logged-in state; stop shuts the softphone down and resets the server again. Tests push a message
 * and wait for its effect: softphone registration, a refreshed ACD tile, a fresh login after a
 * resync. The UI tests reuse the static helpers.
 */
package com.galvevik.vera.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.beldanix.amsip.AmsipTask;
import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.RestKeepAlive;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.ui.activities.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.gallarel.android.sdk.internal.inmemory.InMemorySession;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

/**
 * Push messages as Firebase delivers them (a RemoteMessage to the app's messaging service) and the background
 * services, with alice logged in on a device on Wi-Fi.
 */
public class PushTest extends AppTest {

    /** A data message to the app's messaging service, as Firebase hands it over. */
    public static void push(Map<String, String> data) {
        // Builds and creates a new service for every message and calls onMessageReceived on the
        // test thread, so each push is handled by a service with nothing left over from earlier
        // pushes.
        Robolectric.buildService(VeraFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
    }

    /** Delivers the realtime messages the stand-in queued for the user's sessions; false when there were none. */
    public static boolean deliverPushes(String login) {
        // The boolean lets callers loop inside waitFor: a condition like !deliverPushes(login) &&
        // check stays false while messages keep arriving, and is only judged once a round delivers
        // nothing.
        boolean any = false;
        for (Map<String, String> data : TestServer.get().takePushes(login)) {
            push(data);
            any = true;
        }
        return any;
    }

    @Before
    public void loggedIn() {
        // Robolectric's active network gets a Wi-Fi transport capability before login, so whatever
        // the app decides from the network type at login sees Wi-Fi.
        ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        // The server is reset before the credentials and profile are cleared, so the login below
        // runs against the data file's initial state.
        TestServer.fresh();
        new Credentials().resetCredentials(app());
        UserProfile.reset();
        // Login is asynchronous: the test proceeds only once the sticky Authentication.State
        // reports STATE_LOGGED_IN.
        app().getAuthentication().loginByUser("alice", "Alice2024", null);
        waitFor("logged in", () -> loggedInState() != null);
    }

    @After
    public void stop() {
        // Stops the softphone so a registration made in one test does not carry into the next.
        SoftphoneWrapper.stopPhone();
        TestServer.fresh();
    }

    private static Authentication.State loggedInState() {
        // The sticky event is the last State posted; returning null both when none was posted and
        // when it is not logged in lets wait conditions simply test for non-null.
        Authentication.State s = EventBus.getDefault().getStickyEvent(Authentication.State.class);
        return s != null && s.getState() == Authentication.State.STATE_LOGGED_IN ? s : null;
    }

    private static ActivityController<MainActivity> home() {
        // setup() runs create, start and resume; the home screen's content depends on the profile,
        // so the helper waits until one is loaded.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("profile", () -> UserProfile.getCurrent() != null);
        return home;
    }

    @Test
    public void anIncomingCallPushRegistersTheSoftphoneAndTheCallRings() {
        // Clears the call list so the count checked below starts at zero; the assertFalse proves
        // the registration that follows comes from the push.
        CallState.initialize().reset();
        assertFalse(SoftphoneWrapper.isRegistered(false));
        push(Map.of("type", "S"));
        waitFor("registered", () -> SoftphoneWrapper.isRegistered(false));
        AmsipTask.getAmsipTask().simulateIncomingCall("0611223344");
        // Exactly one call, in state 2, the state this wait labels ringing.
        waitFor("ringing", () -> CallState.initialize().getCalls().size() == 1 && CallState.initialize().getCalls().get(0).getCallState() == 2);
    }

    @Test
    public void aRealtimePushRefreshesTheScreenItNames() throws Exception {
        MainActivity home = home().get();
        TextView tile = home.findViewById(R.id.ACD_operatorStatus_TextView);
        // The tile must first show the logged-in operator status, so the later change can only
        // come from the push.
        waitFor("tile", () -> tile.getText().toString().equals(home.getString(R.string.acd_operator_status_login)));

        // a pause taken elsewhere (the web portal, with the same session): the server announces it by push only
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().baseUrl() + "/restletrouter/v2/mobile/config/IUser/1001/operatorStartPause").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-application", new Credentials().getSessionCredentials(app()).getApplicationToken());
        assertEquals(200, c.getResponseCode());
        // Runs the main looper for two seconds and checks the tile is unchanged: nothing in that
        // window picks the pause up without a push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.acd_operator_status_login), tile.getText().toString());

        // assertTrue proves the server queued at least one message for the pause.
        assertTrue(deliverPushes("alice"));
        waitFor("tile refreshed", () -> tile.getText().toString().equals(home.getString(R.string.acd_operator_status_pause)));
    }

    @Test
    public void theUpdatePromptShowsWhenTheLoginAsksForIt() {
        // The flag only affects logins made after it is set, so the user logs in again below.
        TestServer.get().setNotifyForUpdate(true);
        Authentication.State before = loggedInState();
        new Credentials().resetCredentials(app());
        app().getAuthentication().loginByUser("alice", "Alice2024", null);
        // The old sticky state already says logged in; waiting for a different State object
        // confirms the second login finished.
        waitFor("logged in again", () -> loggedInState() != null && loggedInState() != before);
        UserProfile.fetch(app(), true);
        waitFor("profile", () -> UserProfile.getCurrent() != null);

        home();
        // Opening the home screen is what shows the prompt, so the latest dialog is the one it
        // raised.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app().getString(R.string.app_update_notification_text), shadowOf(prompt).getMessage().toString());
    }

    /**
     * The system's side, which Robolectric leaves out: the process lifecycle follows this application's screens
     * opened from now on (with none of them shown yet, the app is in the background).
     */
    public static void processLifecycleFollowsTheScreens() throws Exception {
        // ProcessLifecycleOwner counts started and resumed activities; zeroing both counters and
        // marking pause and stop as already sent puts it in the background state, and attach
        // registers it for this application's activity callbacks, all through reflection on its
        // private members.
        Object process = ProcessLifecycleOwner.get();
        for (String counter : new String[]{"mStartedCounter", "mResumedCounter"}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(counter);
            field.setAccessible(true);
            field.setInt(process, 0);
        }
        for (String sent : new String[]{"mPauseSent", "mStopSent"}) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField(sent);
            field.setAccessible(true);
            field.setBoolean(process, true);
        }
        Method attach = ProcessLifecycleOwner.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(process, app());
    }

    @Test
    public void goingToBackgroundAndBackStopsAndRestartsTheChatSync() throws Exception {
        // Called before the home screen is built, so that screen's start and resume are the ones
        // that move the process to the foreground.
        processLifecycleFollowsTheScreens();
        ActivityController<MainActivity> home = home();
        waitFor("chat session", () -> MtrxControl.getInstance().getCurrentSession() != null);
        InMemorySession session = (InMemorySession) MtrxControl.getInstance().getCurrentSession();
        // The chat session must already be syncing before the background step, so the later stop
        // is caused by it.
        waitFor("syncing", session::isSyncing);

        // Pause and stop bring the started counter back to zero; ProcessLifecycleOwner dispatches
        // its stop after a short delay, so the looper is advanced a full second before waiting.
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("sync stopped", () -> !session.isSyncing());

        // Starting and resuming the screen again brings the process to the foreground, which must
        // restart the sync on the same session object.
        home.start().resume();
        waitFor("sync again", session::isSyncing);
    }

    @Test
    public void theServerGoingDownAndUpAgainBringsAResync() {
        home();
        Authentication.State before = loggedInState();
        // With the server unavailable, the forced profile fetch fails and the app marks the server
        // offline.
        TestServer.get().setUnavailable(true);
        UserProfile.fetch(app(), true);
        waitFor("server off", () -> !RestKeepAlive.isServerOnline());

        // back, the server asks the devices to resynchronize
        TestServer.get().setUnavailable(false);
        push(Map.of("type", "RESYNC"));
        // A resync counts as done only when the server is online again and a State different from
        // the pre-outage one is logged in.
        waitFor("resync", () -> RestKeepAlive.isServerOnline() && loggedInState() != null && loggedInState() != before);
    }
}
