package com.galvevik.vera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galvevik.vera.core.domain.calls.SoftphoneTest.calls;
import static com.galvevik.vera.core.domain.calls.SoftphoneTest.placeAnsweredCall;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.amsip.AmsipTask;
import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.domain.calls.SoftphoneTest;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.ui.activities.DialActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.utils.notifications.NotificationsIncomingCallAndroid10Service;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.Reader;
import java.util.List;

/**
 * The call screens (issue 11): the keypad, the in-call screen and the incoming-call notification,
 * with the SIP stand-in playing the network and the REST stand-in the server's call lines.
 */
public class CallScreensTest extends AppTest {

    @Before
    public void loggedInAndRegistered() {
        // the device is on Wi-Fi, where the app calls through the softphone
        android.net.ConnectivityManager network = app().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        TestServer.fresh();
        SoftphoneTest.registerAlice();
    }

    @After
    public void stop() {
        SoftphoneWrapper.stopPhone();
    }

    private static GroupCallControlActivity callScreen(Intent intent) {
        return Robolectric.buildActivity(GroupCallControlActivity.class, intent).setup().get();
    }

    private GroupCallControlActivity callScreen() {
        return callScreen(new Intent(app(), GroupCallControlActivity.class));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean showsDuration(GroupCallControlActivity screen) {
        return text(screen, R.id.caller_status).matches("\\d\\d:\\d\\d");
    }

    @Test
    public void numberTypedOnTheKeypadIsCalledAndShownConnected() {
        UserProfile.fetch(app(), true);
        waitFor("profile", () -> EventBus.getDefault().getStickyEvent(UserProfile.class) != null);
        DialActivity dial = Robolectric.buildActivity(DialActivity.class).setup().get();
        for (int id : new int[]{R.id.item_1, R.id.item_0, R.id.item_0, R.id.item_3}) {
            dial.findViewById(id).performClick();
        }
        assertEquals("1003", text(dial, R.id.dial_field));

        dial.findViewById(R.id.item_call).performClick();
        Intent[] started = new Intent[1];
        waitFor("call screen", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && GroupCallControlActivity.class.getName().equals(started[0].getComponent().getClassName()));
        GroupCallControlActivity screen = callScreen(started[0]);
        waitFor("connected", () -> calls().size() == 1 && calls().get(0).getCallState() == 1 && showsDuration(screen));
        assertTrue(text(screen, R.id.caller_number).contains("1003"));
    }

    @Test
    public void muteAndSpeakerFromTheCallScreen() {
        placeAnsweredCall("0102030405");
        GroupCallControlActivity screen = callScreen();

        screen.findViewById(R.id.microphone_button).performClick();
        assertTrue(SoftphoneWrapper.isMuted());
        screen.findViewById(R.id.microphone_button).performClick();
        assertFalse(SoftphoneWrapper.isMuted());

        boolean speaker = SoftphoneWrapper.isSpeakerEnabled();
        screen.findViewById(R.id.audioOutput_button).performClick();
        assertNotEquals(speaker, SoftphoneWrapper.isSpeakerEnabled());
    }

    @Test
    public void holdAndResumeFromTheCallOptions() {
        String id = placeAnsweredCall("0102030405").getCallId();
        GroupCallControlActivity screen = callScreen();

        screen.onOptionsClicked(screen.findViewById(R.id.options_layout));
        waitFor("options", () -> screen.findViewById(R.id.button_hold) != null);
        screen.findViewById(R.id.button_hold).performClick();
        waitFor("held", () -> CallState.initialize().getCall(id).getCallState() == 4
                && screen.getString(R.string.label_on_hold).equals(text(screen, R.id.caller_status)));

        screen.onOptionsClicked(screen.findViewById(R.id.options_layout));
        waitFor("options", () -> screen.findViewById(R.id.button_unhold) != null);
        screen.findViewById(R.id.button_unhold).performClick();
        waitFor("resumed", () -> CallState.initialize().getCall(id).getCallState() == 1 && showsDuration(screen));
    }

    @Test
    public void digitsTypedInTheDialPanelGoOutAsDtmf() {
        placeAnsweredCall("0102030405");
        GroupCallControlActivity screen = callScreen();
        String before = AmsipTask.getAmsipTask().getReceivedDtmf();

        screen.onDialClicked(screen.findViewById(R.id.dial_layout));
        EditText panel = screen.findViewById(R.id.toolbar_dial_value);
        panel.append("4");
        panel.append("2");
        waitFor("dtmf", () -> AmsipTask.getAmsipTask().getReceivedDtmf().equals(before + "42"));
    }

    @Test
    public void transferJoinsTheCallToTheContactCalledSecond() {
        placeAnsweredCall("0102030405");
        placeAnsweredCall("1003");
        GroupCallControlActivity screen = callScreen();
        waitFor("two calls shown", () -> screen.getInactiveCall() != null);

        screen.onOptionsClicked(screen.findViewById(R.id.options_layout));
        waitFor("options", () -> screen.findViewById(R.id.button_transfer) != null);
        screen.findViewById(R.id.button_transfer).performClick();
        waitFor("both gone and screen closed", () -> calls().isEmpty() && screen.isFinishing());
    }

    @Test
    public void hangUpEndsTheCallAndClosesTheScreen() {
        placeAnsweredCall("0102030405");
        GroupCallControlActivity screen = callScreen();

        screen.findViewById(R.id.hang_up_layout).performClick();
        waitFor("hung up", () -> calls().isEmpty() && screen.isFinishing());
    }

    @Test
    public void incomingCallIsAnsweredFromItsNotificationAndAnotherDeclined() {
        // the system's side of bindService: the app binds to its notification service
        NotificationsIncomingCallAndroid10Service service = Robolectric.setupService(NotificationsIncomingCallAndroid10Service.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), NotificationsIncomingCallAndroid10Service.class), service.onBind(null));
        AmsipTask.getAmsipTask().simulateIncomingCall("0611223344");
        Notification ringing = waitForCallNotification();
        assertEquals(2, ringing.actions.length);
        String callId = calls().get(0).getCallId();

        callScreen(actionIntent(ringing.actions[0].actionIntent));
        waitFor("answered", () -> calls().size() == 1 && calls().get(0).getCallState() == 1);
        SoftphoneWrapper.disconnect(callId);
        waitFor("ended", () -> calls().isEmpty());

        SoftphoneWrapper.startRegister(false);
        waitFor("registered", () -> SoftphoneWrapper.isRegistered(false));
        AmsipTask.getAmsipTask().simulateIncomingCall("0699887766");
        Notification second = waitForCallNotification();
        GroupCallControlActivity declined = callScreen(actionIntent(second.actions[1].actionIntent));
        assertTrue(declined.isFinishing());
        waitFor("declined", () -> calls().isEmpty());
    }

    private Notification waitForCallNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("ringing", () -> calls().size() == 1 && calls().get(0).getCallState() == 2);
        waitFor("notification", () -> shadowOf(manager).getNotification(992) != null
                && shadowOf(manager).getNotification(992).actions != null);
        Notification n = shadowOf(manager).getNotification(992);
        manager.cancelAll();
        return n;
    }

    /** The intent a notification action starts: the last of its task stack. */
    private static Intent actionIntent(PendingIntent pendingIntent) {
        Intent[] intents = shadowOf(pendingIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void twoServerCallsAreMergedAndTheConferenceMembersShow() {
        placeServerCall("1003");
        placeServerCall("1004");
        waitFor("two lines", () -> calls().size() == 2);
        for (Call call : calls()) {
            PhoneControls.getInstance().answerCall(call);
        }
        waitFor("both talking", () -> calls().size() == 2
                && calls().get(0).getCallState() == 1 && calls().get(1).getCallState() == 1);
        GroupCallControlActivity screen = callScreen();
        waitFor("two calls shown", () -> screen.getInactiveCall() != null);

        screen.onOptionsClicked(screen.findViewById(R.id.options_layout));
        waitFor("options", () -> screen.findViewById(R.id.button_merge) != null);
        screen.findViewById(R.id.button_merge).performClick();
        waitFor("conference", () -> calls().size() == 1 && calls().get(0).isConference()
                && screen.getCurrentCall() != null && screen.getCurrentCall().isConference());

        screen.findViewById(R.id.profile_image).performClick();
        waitFor("members", () -> {
            RecyclerView list = screen.findViewById(R.id.conference_members_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
        });

        PhoneControls.getInstance().disconnect(calls().get(0));
        waitFor("ended", () -> calls().isEmpty());
    }

    /** A call the server places on the user's lines (POST placeCall), as the call-back mode does. */
    private void placeServerCall(String number) {
        RestClient.getInstance().executePost(app(), ConstsRest.V2_BASE_CALL_CONTROL + "CallLine/placeCall", null,
                "{\"destination\":\"" + number + "\"}", new RestCallback() {
                    @Override
                    public void onSuccess(Reader reader) {
                        EventBus.getDefault().post(new PhoneControls.EventControl("PCS_REFRESH_CALL", null));
                    }
                });
    }

    @Test
    public void emptyNumberIsNotCalledAndTheAppSaysSo() {
        DialActivity dial = Robolectric.buildActivity(DialActivity.class).setup().get();
        dial.findViewById(R.id.item_call).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(calls().isEmpty());

        CallMaker.getInstance().makeCall(CallLocal.createOutgoingCall("", 511, null, false));
        waitFor("popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app().getString(R.string.error_dialog_500) + "\nInvalid number",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(calls().isEmpty());
    }
}
