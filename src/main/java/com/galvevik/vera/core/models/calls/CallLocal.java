package com.galvevik.vera.core.models.calls;

import com.galvevik.vera.core.models.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of the app's own softphone, or a call the app is about to place. Its id is the decimal
 * string of the softphone's call id, once the softphone has one.
 * <p>
 * typeDestination tells what the number was taken from: 511 a number or contact, 512 a voicemail's
 * call-back number, 513 the voicemail service.
 */
public class CallLocal extends Call {

    /**
     * The number to dial. CallMaker may rewrite it (E164 form, voicemail access).
     */
    public String dialedNumber;
    public boolean doSecureCall = false;
    public int typeDestination;
    /**
     * The SIP code that ended the call, Integer.MIN_VALUE when none.
     */
    private int sipCode = Integer.MIN_VALUE;

    private CallLocal() {
        actionsList = new ArrayList<>();
    }

    /**
     * A call the user asks for, not placed yet: it has no id until the softphone has created it.
     */
    public static CallLocal createOutgoingCall(String number, int typeDestination, Contact contact, boolean secure) {
        CallLocal call = new CallLocal();
        call.dialedNumber = number;
        call.displayedNumber = number;
        call.typeDestination = typeDestination;
        call.doSecureCall = secure;
        call.isIncoming = false;
        call.callState = 2;
        call.setContact(contact);
        return call;
    }

    /**
     * The directory contact of the other party, with the label and photo shown for it.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
        if (contact != null) {
            displayedLabel = contact.displayName;
            if (contact.publicInfo != null) {
                displayedPhoto = contact.publicInfo.urlPhoto;
            }
        }
    }

    /**
     * A call the softphone received.
     *
     * @param destUri the address the caller called, null when not known
     */
    public static CallLocal createIncomingCall(String callId, String destUri, String remoteNumber, String remoteDisplay) {
        CallLocal call = new CallLocal();
        call.callId = callId;
        call.restUri = destUri;
        call.dialedNumber = remoteNumber;
        call.displayedNumber = remoteNumber;
        call.displayedLabel = remoteDisplay == null || remoteDisplay.isEmpty() ? null : remoteDisplay;
        call.isIncoming = true;
        call.callState = 2;
        return call;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public void setCallState(int callState, int sipCode) {
        this.callState = callState;
        this.sipCode = sipCode;
    }

    /**
     * A null list (no action known) gives an empty one.
     */
    public void setActionsList(List<Integer> actionsList) {
        this.actionsList = actionsList != null ? new ArrayList<>(actionsList) : new ArrayList<>();
    }

    public void setSecuredCall(boolean securedCall) {
        this.isSecuredCall = securedCall;
    }

    public void setIstraLinkCallID(String istraLinkCallID) {
        this.istraLinkCallID = istraLinkCallID;
    }

    /**
     * Called when the call is answered; a held call resumed keeps its first time.
     */
    public void startTalkingTime() {
        if (talkingTime == 0) {
            talkingTime = System.currentTimeMillis();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " dialed " + dialedNumber + " destination " + typeDestination
                + (sipCode != Integer.MIN_VALUE ? " sip " + sipCode : "");
    }
}
