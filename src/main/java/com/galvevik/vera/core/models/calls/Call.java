package com.galvevik.vera.core.models.calls;

import com.galvevik.vera.core.models.Contact;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A call as the app shows and controls it: a softphone call (CallLocal) or a call the server
 * reports on one of the user's lines (CallRest). Posted as a sticky EventBus event on each change;
 * CallState keeps the current ones.
 * <p>
 * callState: 1 talking, 2 ringing or prompting, 3 terminated, 4 held, 6 idle. callType: -1 not
 * known yet, 301 GSM, 302 other. actionsList holds the codes of the actions the call allows
 * (401 hang up, 402 answer, 403 drop, 404 hold, 405 resume, 406 redirect, 407 DTMF, 408 transfer,
 * 409 merge, 410 / 411 start / stop recording, 412 / 413 toggles, 414 add a party).
 */
public class Call implements Serializable {

    /**
     * A party of a conference call.
     */
    public static class Party implements Serializable {
        public String partyId;
        public String restUri;
        public String number;
        public String label;
        public String urlPhoto;
        public boolean isMyself;

        @Override
        public String toString() {
            return "Party " + partyId + " " + number + " " + label + (isMyself ? " (myself)" : "");
        }
    }

    public int callType = -1;
    public String callId;
    public int callState = 6;
    public boolean isPrompting = false;
    public List<Integer> actionsList;
    public boolean conference = false;
    public boolean conferenceMaster = false;
    public Party[] callParties;
    public String restUri;
    public boolean isIncoming = false;
    public boolean isRecording = false;
    public String displayedNumber;
    public String displayedLabel;
    public String displayedPhoto;

    /**
     * The directory contact of the other party, when known.
     */
    protected Contact contact;
    protected String istraLinkCallID;
    protected boolean isSecuredCall = false;
    /**
     * When the call was answered (System.currentTimeMillis()), 0 before.
     */
    protected long talkingTime = 0;

    public boolean isGSMCall() {
        return callType == 301;
    }

    public int getCallState() {
        return callState;
    }

    public String getCallId() {
        return callId;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * The id of the server's call line this call belongs to (for a softphone call, the CallLineID
     * the server sent in the SIP signalling); null when not known.
     */
    public String getIstraLinkCallID() {
        return istraLinkCallID;
    }

    public boolean isConference() {
        return conference;
    }

    public boolean isConferenceMaster() {
        return conferenceMaster;
    }

    /**
     * Never null: a call without parties gives an empty array.
     */
    public Party[] getConferencesParties() {
        return callParties != null ? callParties : new Party[0];
    }

    public boolean isCallSupportAction(int action) {
        return actionsList != null && actionsList.contains(action);
    }

    public boolean isSecuredCall() {
        return isSecuredCall;
    }

    public long getTalkingTime() {
        return talkingTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id " + callId + " state " + callState + " type " + callType
                + (isIncoming ? " incoming" : " outgoing") + " number " + displayedNumber + " label " + displayedLabel
                + " link " + istraLinkCallID + " secured " + isSecuredCall + " actions " + actionsList
                + (conference ? " conference " + Arrays.toString(callParties) : "") + "]";
    }
}
