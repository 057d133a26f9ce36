package com.galvevik.vera.core.domain.calls;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.calls.CallRest;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PreCallFloatingShower;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The call control. It keeps two kinds of calls and posts each change of one as a sticky Call
 * event (CallState keeps the current ones):
 * <ul>
 * <li>the calls of the app's softphone (CallLocal), which SoftphoneWrapper hands over as the SIP
 * stack reports them;</li>
 * <li>the calls the server reports on the user's lines (CallRest, the CallLine resource): GSM calls
 * and calls of the user's other terminals. They are fetched on login and on every server
 * notification about them (EventControl).</li>
 * </ul>
 * The call actions go to the softphone for a softphone call, and to the call line's action on the
 * server (POST {call line}/{action}) for a server call.
 */
public class PhoneControls {

    private static final String CALL_LINES = "CallLines";

    private static PhoneControls instance = null;

    /**
     * Softphone calls by id. Only calls not terminated are kept.
     */
    private final Map<String, CallLocal> callLocals = new LinkedHashMap<>();
    /**
     * Server calls by line id, as the last fetch gave them.
     */
    private final Map<String, CallRest> callRests = new LinkedHashMap<>();
    private volatile boolean isLoggedIn = false;
    /**
     * The softphone calls whose call screen was already opened.
     */
    private final Set<String> callScreensStarted = new HashSet<>();
    /**
     * The last directory contact found for the number of a call placed without one, until a call
     * takes it: the answer may come before the softphone reports the call.
     */
    private Contacts.EventContactByNumberFound contactFound;

    /**
     * EventBus event that drives the call control:
     * <ul>
     * <li>"PCSLogIn": the user is logged in; server calls are followed from now on;</li>
     * <li>"PCSLogOff": the user logged off; every call is dropped and the softphone stopped;</li>
     * <li>"PCSSync", "PCS_REFRESH_CALL" (a call line changed), "PCS_GSM_INFO" (a GSM call started
     * or changed): the server calls are fetched again.</li>
     * </ul>
     */
    public static class EventControl {
        public final String type;
        public final String callId;
        public boolean callIsIncoming = false;
        public boolean isAboutCallParties = false;

        public EventControl(String type, String callId) {
            this.type = type;
            this.callId = callId;
        }

        @Override
        public String toString() {
            return "EventControl " + type + " call " + callId + " incoming " + callIsIncoming + " parties " + isAboutCallParties;
        }
    }

    /**
     * The CallLine answer: { "count": n, "results": [call line, ...] }; only the lines are read.
     */
    private static class CallLines {
        CallRest[] results;
    }

    private PhoneControls() {
    }

    /**
     * Never null. The instance subscribes to EventControl on first use.
     */
    public static synchronized PhoneControls getInstance() {
        if (instance == null) {
            instance = new PhoneControls();
        }
        if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventControl event) {
        if (event == null || event.type == null) {
            return;
        }
        Logger.d("RCV " + event);
        switch (event.type) {
            case "PCSLogIn":
                isLoggedIn = true;
                followCallLines();
                break;
            case "PCSLogOff":
                isLoggedIn = false;
                resetCallRest();
                resetCallLocal();
                new Handler(Looper.getMainLooper()).post(SoftphoneWrapper::stopPhone);
                break;
            case "PCSSync":
            case "PCS_REFRESH_CALL":
            case "PCS_GSM_INFO":
                fetchCallLines();
                break;
            default:
                Logger.w("EventControl not handled: " + event.type);
                break;
        }
    }

    /**
     * The directory contact of a number that CallMaker looked up for a call placed without one:
     * the softphone call of that number still without a contact takes it and is posted again (one
     * call: the contact found is then cleared).
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(Contacts.EventContactByNumberFound event) {
        CallLocal taken = null;
        synchronized (this) {
            contactFound = event;
            for (CallLocal call : callLocals.values()) {
                if (takesContactFound(call)) {
                    taken = call;
                    break;
                }
            }
        }
        if (taken != null) {
            handleCallLocal(taken.getCallId(), taken);
        }
    }

    /**
     * An outgoing call without contact takes the contact found when its number is the one looked
     * up or one of the contact's (the softphone call has the number as dialed, E164 maybe).
     */
    private synchronized boolean takesContactFound(CallLocal call) {
        if (contactFound == null || call.getContact() != null || call.isIncoming) {
            return false;
        }
        boolean ofNumber = contactFound.phoneNumber.equals(call.displayedNumber);
        for (Contact.PhoneNumber number : contactFound.contactFound.getPhoneNumbers()) {
            ofNumber |= number.number.equals(call.displayedNumber);
        }
        if (ofNumber) {
            call.setContact(contactFound.contactFound);
            contactFound = null;
        }
        return ofNumber;
    }

    // ------------------------------------------------------------------ queries

    public synchronized boolean hasSecuredCalls() {
        for (CallLocal call : callLocals.values()) {
            if (call.isSecuredCall()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasGsmCalls() {
        for (CallRest call : callRests.values()) {
            if (call.isGSMCall() && call.getCallState() != 3) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasLocalCalls() {
        return !callLocals.isEmpty();
    }

    public synchronized CallLocal getCallLocal(String callId) {
        return callId != null ? callLocals.get(callId) : null;
    }

    // ------------------------------------------------------------------ softphone calls

    /**
     * Keeps the softphone call (a terminated one is dropped) and posts it.
     */
    public void handleCallLocal(String callId, CallLocal call) {
        if (callId == null || call == null) {
            Logger.w("handleCallLocal without call. Discard.");
            return;
        }
        synchronized (this) {
            if (call.getCallState() == 3) {
                callLocals.remove(callId);
            } else {
                takesContactFound(call);
                callLocals.put(callId, call);
            }
        }
        EventBus.getDefault().postSticky(call);
        showCallScreens(call);
    }

    /**
     * Drops every softphone call; each is posted as terminated.
     */
    public void resetCallLocal() {
        List<CallLocal> calls;
        synchronized (this) {
            calls = new ArrayList<>(callLocals.values());
            callLocals.clear();
        }
        for (CallLocal call : calls) {
            call.setCallState(3);
            EventBus.getDefault().postSticky(call);
            showCallScreens(call);
        }
    }

    // ------------------------------------------------------------------ server calls

    private void followCallLines() {
        RealtimeListeners realtimeListeners = ((App) App.getAppContext()).getRealtimeListeners();
        realtimeListeners.addListener(CALL_LINES, new RealtimeListeners.RTCallback() {
            @Override
            public void realtimeSuccess(String name) {
                fetchCallLines();
            }

            @Override
            public void realtimeFailed(String name, String message) {
                Logger.w("Cannot follow the call lines: " + message);
                fetchCallLines();
            }
        }, true);
    }

    private void fetchCallLines() {
        if (!isLoggedIn) {
            Logger.d("Not logged in. Call lines not fetched.");
            return;
        }
        Map<String, String> query = new HashMap<>();
        query.put("listenerName", CALL_LINES);
        RestClient.getInstance().executeGet(App.getAppContext(), ConstsRest.V2_BASE_CALL_CONTROL + "CallLine", query, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                CallLines lines = null;
                try {
                    lines = new Gson().fromJson(reader, CallLines.class);
                } catch (JsonParseException e) {
                    Logger.w("Cannot read the call lines: " + e.getMessage());
                }
                if (lines != null) {
                    handleCallRests(lines.results != null ? lines.results : new CallRest[0]);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the call lines: " + e.getMessage());
            }
        });
    }

    /**
     * Replaces the server calls by the fetched ones. A call line that is the server's side of a
     * softphone call is left out (the softphone reports it); a call gone from the list is posted
     * as terminated.
     */
    private void handleCallRests(CallRest[] fetched) {
        List<Call> toPost = new ArrayList<>();
        synchronized (this) {
            Map<String, CallRest> previous = new LinkedHashMap<>(callRests);
            callRests.clear();
            for (CallRest call : fetched) {
                if (call == null || call.lineId == null || call.state == null) {
                    continue;
                }
                call.sanitizeToCall();
                if (isLinkedToCallLocal(call.getCallId())) {
                    continue;
                }
                previous.remove(call.getCallId());
                if (call.getCallState() != 3) {
                    callRests.put(call.getCallId(), call);
                }
                toPost.add(call);
            }
            for (CallRest gone : previous.values()) {
                gone.callState = 3;
                toPost.add(gone);
            }
        }
        for (Call call : toPost) {
            EventBus.getDefault().postSticky(call);
            showCallScreens(call);
        }
    }

    private boolean isLinkedToCallLocal(String lineId) {
        for (CallLocal call : callLocals.values()) {
            if (lineId.equals(call.getIstraLinkCallID())) {
                return true;
            }
        }
        return false;
    }

    private void resetCallRest() {
        List<CallRest> calls;
        synchronized (this) {
            calls = new ArrayList<>(callRests.values());
            callRests.clear();
        }
        for (CallRest call : calls) {
            call.callState = 3;
            EventBus.getDefault().postSticky(call);
            showCallScreens(call);
        }
    }

    /**
     * POST /restletrouter/{call line}/{action}, then the call lines are fetched again.
     */
    private void callLineAction(String restUri, String action, String body) {
        if (TextUtils.isEmpty(restUri)) {
            Logger.w("No call line for " + action + ". Discard.");
            return;
        }
        String path = ConstsRest.BASE_PATH + restUri + "/" + action;
        RestClient.getInstance().executePost(App.getAppContext(), path, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Call line action " + action + " done");
                fetchCallLines();
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Call line action " + action + " failed: " + e.getMessage());
                fetchCallLines();
            }
        });
    }

    /**
     * The body of an action about two lines: the other line, and the number of its other party.
     */
    private static String withCallLine(Call other) {
        JsonObject body = new JsonObject();
        body.addProperty("callLine", other.restUri);
        body.addProperty("destination", remoteNumber(other));
        return body.toString();
    }

    /**
     * The number of the other party of a call: its displayed number, else the number of its first
     * party that is not the user.
     */
    private static String remoteNumber(Call call) {
        if (!TextUtils.isEmpty(call.displayedNumber)) {
            return call.displayedNumber;
        }
        String myself = call instanceof CallRest ? ((CallRest) call).party : null;
        for (Call.Party party : call.getConferencesParties()) {
            if (!party.isMyself && (myself == null || !myself.equals(party.restUri)) && !TextUtils.isEmpty(party.number)) {
                return party.number;
            }
        }
        return null;
    }

    private boolean isLocal(Call call) {
        return call instanceof CallLocal || getCallLocal(call.getCallId()) != null;
    }

    // ------------------------------------------------------------------ screens

    /**
     * Asks CallControlUIHelper for the screens of a call change:
     * <ul>
     * <li>a softphone call placed from the app opens the call screen ("ccui");</li>
     * <li>a softphone call ringing in shows the incoming-call notification with answer / decline
     * ("ccnni10");</li>
     * <li>a softphone call in conversation replaces it by the ongoing-call notification ("ccnni10"
     * off, then "ccln");</li>
     * <li>a GSM call ringing in shows the pre-call overlay when the user set it up;</li>
     * <li>when no call is left, notifications and proximity sensor are reset ("ccnni10" off,
     * "ccsanitize").</li>
     * </ul>
     */
    private void showCallScreens(Call call) {
        boolean local = call instanceof CallLocal;
        String callId = call.getCallId();
        if (local && callId != null) {
            switch (call.getCallState()) {
                case 2:
                    if (call.isIncoming) {
                        CallControlUIHelper.EventCallControlUI incoming = new CallControlUIHelper.EventCallControlUI(CallControlUIHelper.SHOW_INCOMING_VOIP_NOTIFICATION_ANDROID10, true);
                        incoming.bodyMessage = remoteName(call);
                        incoming.callId = callId;
                        incoming.isIncoming = true;
                        EventBus.getDefault().post(incoming);
                    } else if (markCallScreenStarted(callId)) {
                        EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI(CallControlUIHelper.START_UI, true));
                    }
                    break;
                case 1:
                    markCallScreenStarted(callId);
                    EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI(CallControlUIHelper.SHOW_INCOMING_VOIP_NOTIFICATION_ANDROID10, false));
                    CallControlUIHelper.EventCallControlUI ongoing = new CallControlUIHelper.EventCallControlUI(CallControlUIHelper.SHOW_LOCAL_NOTIFICATION, true);
                    ongoing.bodyMessage = remoteName(call);
                    ongoing.callId = callId;
                    EventBus.getDefault().post(ongoing);
                    break;
                case 3:
                    synchronized (this) {
                        callScreensStarted.remove(callId);
                    }
                    break;
                default:
                    break;
            }
        } else if (!local && call.isGSMCall() && call.isIncoming && call.getCallState() == 2
                && Settings.isPreCallService(App.getAppContext())) {
            new Handler(Looper.getMainLooper()).post(() -> PreCallFloatingShower.executeShow(call));
        }
        if (call.getCallState() == 3 && !hasCalls()) {
            EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI(CallControlUIHelper.SHOW_INCOMING_VOIP_NOTIFICATION_ANDROID10, false));
            EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI(CallControlUIHelper.RESET, false));
        }
    }

    /**
     * @return true the first time for the call
     */
    private synchronized boolean markCallScreenStarted(String callId) {
        return callScreensStarted.add(callId);
    }

    private synchronized boolean hasCalls() {
        return !callLocals.isEmpty() || !callRests.isEmpty();
    }

    private static String remoteName(Call call) {
        return !TextUtils.isEmpty(call.displayedLabel) ? call.displayedLabel
                : !TextUtils.isEmpty(call.displayedNumber) ? call.displayedNumber : "";
    }

    // ------------------------------------------------------------------ actions

    /**
     * A server call is answered through its line when the line offers it (a call placed by the
     * server rings the user's mobile first); otherwise it rings on its own terminal.
     */
    public void answerCall(Call call) {
        if (isLocal(call)) {
            SoftphoneWrapper.answerCall(call.getCallId());
        } else if (call instanceof CallRest && hasAction((CallRest) call, "answer")) {
            callLineAction(call.restUri, "answer", null);
        } else {
            Logger.w("Call not answered here: it rings on its own terminal. " + call);
        }
    }

    public void disconnect(Call call) {
        if (isLocal(call)) {
            SoftphoneWrapper.disconnect(call.getCallId());
        } else {
            callLineAction(call.restUri, call instanceof CallRest && hasAction((CallRest) call, "leave") ? "leave" : "disconnect", null);
        }
    }

    /**
     * Sends the call to another number: a softphone call with a SIP redirect, a server call
     * through its line ({"destination": number}).
     */
    public void redirect(Call call, String number) {
        if (isLocal(call)) {
            SoftphoneWrapper.redirectCall(call.getCallId(), number);
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("destination", number);
            callLineAction(call.restUri, "redirect", body.toString());
        }
    }

    /**
     * Brings another number into a server call, which becomes a conference. The softphone offers
     * no conference.
     */
    public void addParty(Call call, String number) {
        if (isLocal(call)) {
            Logger.w("Add party not available for softphone calls.");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("destination", number);
        callLineAction(call.restUri, "addParty", body.toString());
    }

    /**
     * Drops one party of a conference (its restUri, from Call.Party): POST {conference
     * line}/disconnectParty with {"party": restUri}.
     */
    public void disconnectParty(String partyRestUri) {
        CallRest conference = null;
        synchronized (this) {
            for (CallRest call : callRests.values()) {
                for (Call.Party party : call.getConferencesParties()) {
                    if (partyRestUri != null && partyRestUri.equals(party.restUri)) {
                        conference = call;
                    }
                }
            }
        }
        if (conference == null) {
            Logger.w("No conference with the party " + partyRestUri);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("party", partyRestUri);
        callLineAction(conference.restUri, "disconnectParty", body.toString());
    }

    /**
     * A server call is held by toggling to the other established call.
     */
    public void holdCall(Call call) {
        if (isLocal(call)) {
            SoftphoneWrapper.holdCall(call.getCallId());
        } else {
            callLineAction(call.restUri, "toggleEstablished", null);
        }
    }

    public void unholdCall(Call call) {
        if (isLocal(call)) {
            SoftphoneWrapper.unholdCall(call.getCallId());
        } else {
            callLineAction(call.restUri, "toggleEstablished", null);
        }
    }

    /**
     * DTMF goes only through the softphone; a GSM call sends its tones from the phone's dialer.
     */
    public void sendDTMF(Call call, String dtmf) {
        if (isLocal(call)) {
            SoftphoneWrapper.sendDTMF(call.getCallId(), dtmf);
        } else {
            Logger.w("DTMF not sent: not a softphone call. " + call);
        }
    }

    /**
     * Merges two server calls into a conference. The softphone offers no merge.
     */
    public void merge(Call call, Call other) {
        if (other == null) {
            Logger.w("Merge needs two calls.");
            return;
        }
        if (isLocal(call) || isLocal(other)) {
            Logger.w("Merge not available for softphone calls.");
            return;
        }
        callLineAction(call.restUri, "merge", withCallLine(other));
    }

    /**
     * Connects the two parties of two calls together (attended transfer); the user leaves both.
     */
    public void transfer(Call call, Call other) {
        if (other == null) {
            Logger.w("Transfer needs two calls.");
            return;
        }
        boolean local = isLocal(call);
        if (local != isLocal(other)) {
            Logger.w("Transfer between a softphone call and a server call not available.");
            return;
        }
        if (local) {
            SoftphoneWrapper.transferCall(call.getCallId(), other.getCallId());
        } else {
            callLineAction(call.restUri, "transfer", withCallLine(other));
        }
    }

    public void startRecording(Call call) {
        callLineAction(call.restUri, "startRecord", null);
    }

    public void stopRecording(Call call) {
        callLineAction(call.restUri, "stopRecord", null);
    }

    /**
     * Moves a server call between the user's terminals (the mobile and the other one).
     */
    public void toggleTermninal(Call call) {
        callLineAction(call.restUri, "toggleTerminalMobile", null);
    }

    private static boolean hasAction(CallRest call, String action) {
        if (call.actions != null) {
            for (String a : call.actions) {
                if (action.equals(a)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ audio of the softphone

    public void mute() {
        SoftphoneWrapper.mute();
    }

    public void unMute() {
        SoftphoneWrapper.unMute();
    }

    public boolean isMuted() {
        return SoftphoneWrapper.isMuted();
    }

    public void switchLoudspeaker() {
        SoftphoneWrapper.switchLoudspeaker();
    }

    public boolean isSpeakerEnabled() {
        return SoftphoneWrapper.isSpeakerEnabled();
    }

    public void stopRinger() {
        SoftphoneWrapper.stopRinger();
    }
}
