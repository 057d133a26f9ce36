package com.galvevik.vera.utils;

import android.view.View;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.softphone.amsip.SoftphoneConstants;

import java.util.List;

/**
 * Helpers about the current calls (CallState.getCalls()).
 */
public class CallsUtils {

    /**
     * The call to put forward among the current ones: an incoming call still ringing (it waits for
     * an answer), else a call in conversation, else the first one.
     *
     * @return its index in calls, -1 when there is no call
     */
    public static int getActiveCallIndex(List<Call> calls) {
        if (calls == null || calls.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < calls.size(); i++) {
            Call call = calls.get(i);
            if (call != null && call.getCallState() == 2 && call.isIncoming) {
                return i;
            }
        }
        for (int i = 0; i < calls.size(); i++) {
            Call call = calls.get(i);
            if (call != null && call.getCallState() == 1) {
                return i;
            }
        }
        return 0;
    }

    /**
     * What a call button may do while calls are going on: the call it acts on (the one
     * getActiveCallIndex puts forward, null without calls), whether a new call may start beside
     * it (fewer than two calls and none secured) and whether it may be redirected (action 406).
     */
    public static class CallDisplay {
        public final Call callToHandle;
        public final boolean hasNewCallAllowed;
        public final boolean hasRedirectAllowed;

        CallDisplay(Call callToHandle, boolean hasNewCallAllowed, boolean hasRedirectAllowed) {
            this.callToHandle = callToHandle;
            this.hasNewCallAllowed = hasNewCallAllowed;
            this.hasRedirectAllowed = hasRedirectAllowed;
        }

        @Override
        public String toString() {
            return "CallDisplay " + callToHandle + " newCall " + hasNewCallAllowed + " redirect " + hasRedirectAllowed;
        }
    }

    public static CallDisplay getCallToHandle(List<Call> calls) {
        int index = getActiveCallIndex(calls);
        Call call = index < 0 ? null : calls.get(index);
        boolean newCall = (calls == null || calls.size() < 2) && (call == null || !call.isSecuredCall());
        boolean redirect = call != null && call.isCallSupportAction(SoftphoneConstants.REDIRECT);
        return new CallDisplay(call, newCall, redirect);
    }

    /**
     * How the call button of a contact shows its telephonic state: the button drawable, a tint
     * (a color resource, -1 for none) and the label under the button.
     */
    public static class TelephonicStateProperties {
        public final int drawableId;
        public final int colorTint;
        public final int stringId;

        TelephonicStateProperties(int drawableId, int colorTint, int stringId) {
            this.drawableId = drawableId;
            this.colorTint = colorTint;
            this.stringId = stringId;
        }
    }

    /**
     * The call button of a contact. Only a directory user (alias IUser) has a telephonic state;
     * any other contact, or one without public info, shows as available.
     */
    public static TelephonicStateProperties getLayoutTelephonicState(String alias, Contact.PublicInfo publicInfo) {
        String state = "IUser".equals(alias) && publicInfo != null && publicInfo.telephonicState != null
                ? publicInfo.telephonicState : Contact.CONTACT_CALL_STATE_AVAILABLE;
        switch (state) {
            case Contact.CONTACT_CALL_STATE_BUSY:
                return new TelephonicStateProperties(R.drawable.call_button_style, R.color.orange, R.string.contact_telephonic_state_busy);
            case Contact.CONTACT_CALL_STATE_RINGING:
                return new TelephonicStateProperties(R.drawable.call_button_style, R.color.orange, R.string.contact_telephonic_state_ringing);
            case Contact.CONTACT_CALL_STATE_DO_NOT_DISTURB:
                return new TelephonicStateProperties(R.drawable.call_button_style, R.color.red, R.string.contact_telephonic_state_dnd);
            case Contact.CONTACT_CALL_STATE_FORWARDED:
                return new TelephonicStateProperties(R.drawable.call_button_style, R.color.blue, R.string.contact_telephonic_state_forwarded);
            case Contact.CONTACT_CALL_STATE_UNAVAILABLE:
                return new TelephonicStateProperties(R.drawable.call_button_style, R.color.grey, R.string.contact_telephonic_state_unavailable);
            default:
                return new TelephonicStateProperties(R.drawable.call_button_style, -1, R.string.contact_telephonic_state_available);
        }
    }

    /**
     * Places a call to the number (origin 511: a number or a contact) through CallMaker.
     */
    public static void makeCall(View view, String number, Contact contact, boolean secure) {
        Ui.blockButtonInputTemporarily(view);
        CallMaker.getInstance().makeCall(CallLocal.createOutgoingCall(number, 511, contact, secure));
    }

    /**
     * Sends the call to the number; the call leaves this phone.
     */
    public static void makeRedirect(View view, Call call, String number) {
        Ui.blockButtonInputTemporarily(view);
        if (call == null) {
            Logger.w("No call to redirect.");
            return;
        }
        PhoneControls.getInstance().redirect(call, number);
    }

    /**
     * Brings the number into the call, then shows the call screen again.
     */
    public static void makeAddParty(View view, Call call, String number) {
        Ui.blockButtonInputTemporarily(view);
        if (call == null) {
            Logger.w("No call to add a party to.");
            return;
        }
        PhoneControls.getInstance().addParty(call, number);
        if (view != null) {
            NavigateTo.groupCallControlActivity(view.getContext());
        }
    }
}
