/*
 * Each test logs alice in through Authentication, resets CallState, registers the softphone
 * through SoftphoneWrapper, and stops the phone afterwards. Outgoing calls go through CallMaker,
 * and incoming ones are injected through AmsipTask. Progress is observed by polling CallState's
 * call list and each call's getCallState value. The waits expect 1 once a call is answered or
 * resumed, 4 once it is held, and 2 for a new incoming call. The static helpers let the whole
 * setup and an answered call be reached in one step.
 */
package com.galvevik.vera.core.domain.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.beldanix.amsip.AmsipTask;
import com.galvevik.vera.AppTest;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** The softphone through SoftphoneWrapper and CallMaker, with the SIP stand-in playing the network. */
public class SoftphoneTest extends AppTest {

    @Before
    public void loggedInAndRegistered() {
        registerAlice();
    }

    /** Alice logged in through the app's own login, with the softphone registered. */
    public static void registerAlice() {
        // Clears any stored session so the login below is a fresh one.
        new Credentials().resetCredentials(app());
        app().getAuthentication().loginByUser("alice", "Alice2024", null);
        waitFor("logged in", () -> {
            Authentication.State s = EventBus.getDefault().getStickyEvent(Authentication.State.class);
            return s != null && s.getState() == Authentication.State.STATE_LOGGED_IN;
        });
        // Reset before registering, so the counts and indices in the waits see only this test's
        // calls.
        CallState.initialize().reset();
        SoftphoneWrapper.startRegister(false);
        waitFor("registered", () -> SoftphoneWrapper.isRegistered(false));
    }

    @After
    public void stop() {
        // Runs after every test, so the next registerAlice starts from a stopped phone.
        SoftphoneWrapper.stopPhone();
    }

    public static List<Call> calls() {
        return CallState.initialize().getCalls();
    }

    public static Call placeAnsweredCall(String number) {
        // The size is taken first so the wait can recognise the new call as the one appended at
        // the end. For example, with one held call already present, before is 1, and the wait
        // needs a size of 2 with the last call in state 1.
        int before = calls().size();
        CallMaker.getInstance().makeSoftphoneCall(CallLocal.createOutgoingCall(number, 511, null, false));
        waitFor("answered", () -> calls().size() == before + 1 && calls().get(calls().size() - 1).getCallState() == 1);
        return calls().get(calls().size() - 1);
    }

    @Test
    public void outgoingCallIsAnsweredThenHoldResumeDtmfMuteSpeakerAndHangUp() {
        String id = placeAnsweredCall("0102030405").getCallId();

        SoftphoneWrapper.holdCall(id);
        waitFor("held", () -> CallState.initialize().getCall(id).getCallState() == 4);
        SoftphoneWrapper.unholdCall(id);
        waitFor("resumed", () -> CallState.initialize().getCall(id).getCallState() == 1);

        SoftphoneWrapper.sendDTMF(id, "1");
        // AmsipTask keeps the digits it received as a string, so endsWith checks that the digit
        // just sent arrived.
        waitFor("dtmf", () -> AmsipTask.getAmsipTask().getReceivedDtmf().endsWith("1"));

        SoftphoneWrapper.mute();
        // Mute is checked at once, with no wait. The speaker is compared with its previous value
        // because its starting state is not fixed.
        assertTrue(SoftphoneWrapper.isMuted());
        SoftphoneWrapper.unMute();
        boolean speaker = SoftphoneWrapper.isSpeakerEnabled();
        SoftphoneWrapper.switchLoudspeaker();
        assertNotEquals(speaker, SoftphoneWrapper.isSpeakerEnabled());

        SoftphoneWrapper.disconnect(id);
        waitFor("hung up", () -> calls().isEmpty());
    }

    @Test
    public void transferJoinsTwoCallsAndBothLeave() {
        String first = placeAnsweredCall("0102030405").getCallId();
        String second = placeAnsweredCall("0607080910").getCallId();
        // Placing the second call puts the first on hold; the transfer needs both calls present.
        waitFor("first on hold", () -> CallState.initialize().getCall(first).getCallState() == 4);

        SoftphoneWrapper.transferCall(first, second);
        // After the transfer, neither call stays in CallState.
        waitFor("both gone", () -> calls().isEmpty());
    }

    @Test
    public void incomingCallCanBeAnsweredOrDeclined() {
        AmsipTask.getAmsipTask().simulateIncomingCall("0611223344");
        waitFor("ringing", () -> calls().size() == 1 && calls().get(0).getCallState() == 2);
        Call incoming = calls().get(0);
        assertTrue(incoming.isIncoming);
        SoftphoneWrapper.answerCall(incoming.getCallId());
        waitFor("answered", () -> calls().get(0).getCallState() == 1);
        SoftphoneWrapper.disconnect(incoming.getCallId());
        waitFor("ended", () -> calls().isEmpty());

        // Registers again and waits before injecting the second incoming call.
        SoftphoneWrapper.startRegister(false);
        waitFor("registered", () -> SoftphoneWrapper.isRegistered(false));
        AmsipTask.getAmsipTask().simulateIncomingCall("0699887766");
        waitFor("ringing", () -> calls().size() == 1);
        // Disconnecting a call that was never answered is the decline here.
        SoftphoneWrapper.disconnect(calls().get(0).getCallId());
        waitFor("declined", () -> calls().isEmpty());
        assertEquals(0, calls().size());
    }
}
