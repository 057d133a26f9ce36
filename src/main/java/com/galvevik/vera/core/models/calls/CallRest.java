/*
 * Holds a call as delivered by the REST service and maps its raw text fields onto the fields of
 * the Call base class. sanitizeToCall must run after deserialisation. It copies lineId into callId
 * and turns loadCallType into a numeric callType, the state text into callState and the action
 * names into numeric codes, some of them gated by application capabilities. It then picks the
 * party to display and flags the user's own entry in a conference. Until callType is set,
 * isGSMCall reads loadCallType directly.
 */
package com.galvevik.vera.core.models.calls;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.softphone.amsip.SoftphoneConstants;
import com.galvevik.vera.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public class CallRest extends Call implements Serializable {

    // object retrieved from rest way

    public String party;
    public String lineId;
    public String terminal;
    /**
     * A null value, or "GSM" in any letter case, is treated as a GSM call.
     */
    public String loadCallType = null;
    public String state;
    public String stateCause;

    /**
     * Raw action names from the server. Null is tolerated and becomes an empty array in
     * sanitizeToCall.
     */
    public String[] actions;
    /**
     * When the line was answered (ms since the epoch), 0 before.
     */
    public long answered;


    /**
     * While callType is -1 the answer comes from loadCallType, with null counting as GSM.
     * Otherwise the base class decides.
     */
    @Override
    public boolean isGSMCall() {
        // specific to rest call !  as content of loadCallType value can be GSM !
        return callType == -1 ?  loadCallType==null || loadCallType.equalsIgnoreCase("GSM") : super.isGSMCall();
    }

    public void sanitizeToCall() {
        callId = lineId;

        // For example, loadCallType "gsm" or null gives 301, and any other text gives 302.
        callType = loadCallType == null || loadCallType.equalsIgnoreCase("GSM") ? 301
                : 302;

        // Sanitize state
        switch (state) {
            case "ringing":
                callState = 2;
                break;
            case "talking":
                callState = 1;
                break;
            case "held":
                callState = 4;
                break;
            case "idle":
                callState = 6;
                break;
            case "dropped":
                callState = 3;
                break;
            // "prompting" shares callState 2 with "ringing" and differs only by the isPrompting
            // flag.
            case "prompting":
                callState = 2;
                isPrompting = true;
                break;
            // An unrecognised state leaves callState at its previous value.
            default:
                Logger.w("GSM State not handled : " + state + "current Call state " + callState);
        }


        // Rebuilt from scratch on each call, so running sanitizeToCall twice does not duplicate
        // codes.
        actionsList = new ArrayList<>();
        if (actions == null) {
            // A null array is replaced with an empty one so the loop simply adds nothing.
            actions = new String[0];
        }
        for (String action : actions) {
            switch (action) {
                // Both names map to the same disconnect code.
                case "disconnect":
                case "leave":
                    actionsList.add(SoftphoneConstants.DISCONNECT);
                    break;
                case "startRecord":
                    actionsList.add(410);
                    break;
                case "stopRecord":
                    actionsList.add(411);
                    break;
                case "addParty":
                    // Capabilities are checked each time such an action appears. When the feature
                    // is unsupported the action is dropped silently.
                    if (new ApplicationCapabilities(App.getAppContext()).isCallPartiesNotificationSupported()) {
                        actionsList.add(414);
                    }
                    break;
                case "merge":
                    actionsList.add(409);
                    break;
                case "redirect":
                    actionsList.add(SoftphoneConstants.REDIRECT);
                    break;
                case "transfer":
                    actionsList.add(SoftphoneConstants.TRANSFER);
                    break;
                case "toggleEstablished":
                    if (new ApplicationCapabilities(App.getAppContext()).isCallToggleSupported()) {
                        actionsList.add(413);
                    }
                    break;
                case "toggleTerminalMobile":
                    if (new ApplicationCapabilities(App.getAppContext()).isCallToggleSupported()) {
                        actionsList.add(412);
                    }
                    break;
                default:
                    // Unknown action names are logged and skipped, never added.
                    Logger.d("action GSM call discarded. " + action);
            }

        }

        // The other party of the line (the first that is not the user) is the one shown; the time
        // shown runs from the answer.
        talkingTime = answered;
        if (callParties != null) {
            for (Party oParty : callParties) {
                // A party with a null restUri also counts as the other party, and the first match
                // wins. If every party equals the user, the displayed fields keep their prior
                // values.
                if (oParty.restUri == null || !oParty.restUri.equals(party)) {
                    displayedNumber = oParty.number;
                    displayedLabel = oParty.label;
                    displayedPhoto = oParty.urlPhoto;
                    break;
                }
            }
        }

        // Conference ?
        if (conference && conferenceMaster && callParties != null) {
            // Runs only for the conference master. Entries without a restUri keep whatever
            // isMyself they already had.
            for (Party oSubCall : callParties) {
                if (oSubCall.restUri != null) {
                    // Check if it's myself
                    oSubCall.isMyself = oSubCall.restUri.equals(party);
                }
            }
        }
    }

    public String getRestUri() {
        return restUri;
    }
}
