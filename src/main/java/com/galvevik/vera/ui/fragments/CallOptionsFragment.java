/*
 * Shows the options screen for the host's current call: a header with the remote party or
 * conference, a set of call-action buttons, and an information dialog. onViewCreated reads the
 * call from the host GroupCallControlActivity, reads two capability flags, fills the header and
 * then calls handleCallActions and handleCallInformations, which both depend on those flags. After
 * that, setCallStatusText and updateMembers refresh the header views bound in onViewCreated, and
 * onStop asks the host to show its call control view again. The host must be a
 * GroupCallControlActivity, since every method casts getActivity() to it.
 */
package com.galvevik.vera.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.utils.CallStateToColorConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Fragment class to control active call during InCall state.
 */
public class CallOptionsFragment extends EventBusSubscriberFragment {

    /**
     * Header views are bound partway through onViewCreated and stay null if it returns early, so
     * the later refresh methods check them for null.
     */
    private CircleImageView profileImage;
    private TextView callerName;
    private TextView callerNumber;
    private TextView callerStatus;
    /**
     * Capability flags read in onViewCreated before handleCallActions and handleCallInformations
     * run; both use them to decide whether the add-party and VoIP switch options appear.
     */
    private boolean isAddPartySupported = false;
    private boolean isToggleSupported = false;

    /**
     * Constructor public mandatory.
     */
    public CallOptionsFragment() {
        // Required empty public constructor
    }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout of fragment.
        return inflater.inflate(R.layout.fragment_call_options, container, false);
    }

    /**
     * Returns before binding any views when there is no host or no usable call, leaving the layout
     * in its inflated state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.in();
        // Get parent view.
        final GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if (activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }
        // Get the current call (state 3 means disconnected).
        Call callData = activity.getCurrentCall();
        // A missing or disconnected call ends setup here, so no buttons are configured and the
        // header fields stay unbound.
        if(callData == null || 3 == callData.getCallState()) {
            Logger.w("Call is null or disconnected.!! ");
            return;
        }

        ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(view.getContext());
        isAddPartySupported = applicationCapabilities.isCallPartiesNotificationSupported();
        isToggleSupported = applicationCapabilities.isCallToggleSupported();
        Ui.setToolbarTitle(activity,R.string.callcontrol_text_call_options_title);

        // The conference header is used only when the call is a conference and this side is its
        // master; a conference joined as a plain participant is shown like a single remote party.
        boolean isConference = (callData.isConference() && callData.isConferenceMaster());
        profileImage = view.findViewById(R.id.profile_image);
        callerName = view.findViewById(R.id.caller_name);
        callerNumber = view.findViewById(R.id.caller_number);
        callerStatus = view.findViewById(R.id.caller_status);

        // The conference icon is shown uncropped, while a party photo or placeholder keeps the
        // circular crop.
        profileImage.setDisableCircularTransformation(isConference);
        if(isConference) {
            Call.Party[] participants = callData.getConferencesParties();
            callerName.setText(getResources().getString(R.string.callcontrol_text_conference));
            // The member count is written only for a non-empty party list, for example three
            // parties give the member string formatted with 3; otherwise the number field keeps
            // its layout text.
            if (participants != null && participants.length > 0) {
                callerNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members,participants.length));
            }
            Drawable d = ResourcesCompat.getDrawable(getResources(),R.drawable.conference_button_style,profileImage.getContext().getTheme());
			profileImage.setImageDrawable(d);
        }
        else {
            callerName.setText(Ui.formatDisplayCallRemoteLabel(callData,activity));
            callerNumber.setText(Ui.formatDisplayCallRemoteNumber(callData));
            // Falls back to the placeholder drawable when the call has no photo to display.
            if (callData.displayedPhoto != null) {
                Ui.setImageView(activity, profileImage, callData.displayedPhoto);
            }
            else {
                Drawable d = ResourcesCompat.getDrawable(getResources(),R.drawable.profile_placeholder,profileImage.getContext().getTheme());
                profileImage.setImageDrawable(d);
            }
        }
        // The capability flags are already set at this point, which both calls below rely on.
        handleCallActions(view, callData);
        handleCallInformations(view);

        // State 4 means the call is on hold.
        if (callData.getCallState() == 4) {
            // Only the on-hold state sets status text here; other states wait for
            // setCallStatusText.
            callerStatus.setText(R.string.label_on_hold);
        }
    }
    /**
     * Get call information and set views status.
     *
     * @param view  The fragment view.
     * @param callData The current call to determine call parameters.
     */
    private void handleCallActions(View view, Call callData) {

        // Each button below is shown only when the call reports support for the action code paired
        // with it, and is set to GONE otherwise so it takes no space.
        view.findViewById(R.id.button_answer).setVisibility(callData.isCallSupportAction(402) ? View.VISIBLE : View.GONE);
        // The drop button is shown for every call, with no support check.
        view.findViewById(R.id.button_drop).setVisibility(View.VISIBLE);

        GroupCallControlActivity activity = ((GroupCallControlActivity) getActivity());
        // Returning here leaves every button after answer and drop at its layout default
        // visibility.
        if (activity == null) {
            Logger.w("Unexpected. Group call control is null");
            return;
        }

        Call activeCall = activity.getCurrentCall();

        // A second call exists when the host has both a current and an inactive call.
        boolean hasSecondCall = activeCall != null && activity.getInactiveCall() != null;
        // True when a second call exists and both calls have the same isGSMCall value, so two
        // non-GSM calls also give true; in that case the switch button is hidden.
        boolean hasGSMSecondCall = hasSecondCall
                && activity.getCurrentCall().isGSMCall() == activity.getInactiveCall().isGSMCall();

        // Hold and unhold exclude each other through the on-hold state, so at most one of them is
        // shown.
        view.findViewById(R.id.button_hold).setVisibility(callData.isCallSupportAction(404) && callData.getCallState() != 4 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_unhold).setVisibility(callData.isCallSupportAction(405) && callData.getCallState() == 4 ? View.VISIBLE : View.GONE);
        // Merge and transfer need a second call as well as action support.
        view.findViewById(R.id.button_merge).setVisibility(callData.isCallSupportAction(409) && hasSecondCall ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.button_transfer).setVisibility(callData.isCallSupportAction(408) && hasSecondCall  ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_redirect).setVisibility(callData.isCallSupportAction(406) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_addParty).setVisibility(isAddPartySupported && callData.isCallSupportAction(414) ? View.VISIBLE : View.GONE);

        // Start and stop recording exclude each other through isRecording.
        view.findViewById(R.id.button_start_record).setVisibility(callData.isCallSupportAction(410) && !callData.isRecording ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_stop_record).setVisibility(callData.isCallSupportAction(411) && callData.isRecording ? View.VISIBLE : View.GONE);

        // The switch button needs the toggle capability, no second call of the same kind, and
        // support for either of its two action codes.
        if (isToggleSupported && !hasGSMSecondCall
                && (callData.isCallSupportAction(412) || callData.isCallSupportAction(413))) {
            Button button = view.findViewById(R.id.button_switch_voip);
            // The label names the direction of the switch, chosen from whether the current call is
            // GSM.
            button.setText(callData.isGSMCall()?R.string.callcontrol_text_call_options_toggle_GSMtoVoIP:R.string.callcontrol_text_call_options_toggle_VoIPtoGSM);
            view.findViewById(R.id.button_switch_voip).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.button_switch_voip).setVisibility(View.GONE);
        }
        // New call is offered only when there is no second call and the current call is not
        // secured.
        view.findViewById(R.id.button_new_call).setVisibility(!hasSecondCall && !callData.isSecuredCall() ? View.VISIBLE : View.GONE);
    }

    /**
     * Get information icon and display sum up of the call button options.
     *
     * @param view  The fragment view.
     */
    public void handleCallInformations(View view) {
        // The message is rebuilt on each tap, with entries separated by blank lines; the add-party
        // and VoIP switch entries follow the same capability flags that control their buttons.
        view.findViewById(R.id.information_button).setOnClickListener(v -> {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_answer)).append("\n\n");
            stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_drop)).append("\n\n");
            stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_hold)).append("\n\n");
            stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_merge)).append("\n\n");
            stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_transfer)).append("\n\n");
            stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_new_call)).append("\n\n");
            stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_redirect)).append("\n\n");
            if (isAddPartySupported)
            {
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_addParty)).append("\n\n");
            }
            // The recording entry has no trailing separator, so the separator before the switch
            // entry is added only when that entry is included, and the message never ends in blank
            // lines.
            stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_recording));
            if (isToggleSupported)
            {
                stringBuilder.append( "\n\n");
                stringBuilder.append(getResources().getString(R.string.callcontrol_information_option_switch_voip));
            }
            // OK only dismisses the dialog; nothing else reacts to it.
            new AlertDialog.Builder(v.getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
             .setMessage(stringBuilder.toString())
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .create().show();
        });
    }


    /**
     * Notify about call status event and update the View.
     *
     * @param callId    The associated call id.
     * @param finalText The text status for this event.
     */
    public void setCallStatusText(String callId, String finalText) {
        final GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if (activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }
        Call callData = activity.getCurrentCall();

        // Status events for any call other than the current one are ignored; callId must be
        // non-null because equals is called on it.
        if (callData == null || !callId.equals(callData.getCallId())) {
            Logger.d("WT? call should be same");
            return;
        }

        int state = callData.getCallState();
        boolean isIncoming = callData.isIncoming;
        // callerStatus is still null when onViewCreated returned early, and the update is then
        // skipped.
        if (callerStatus != null) {
            // The text color comes from the call's current state and direction, not from the event
            // text.
            int colorCode = CallStateToColorConverter.getColorResource(activity, state, isIncoming);
            callerStatus.setTextColor(colorCode);
            callerStatus.setText(finalText);
        }
    }

    /**
     * Refreshes only the member count, and only for a call this side leads as a conference; in
     * every other case the text is left as it was, not cleared.
     */
    public void updateMembers(){
        final GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if (activity == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }
        // Get the current call.
        Call callData = activity.getCurrentCall();
        if(callData == null || 3 == callData.getCallState()) {
            Logger.w("Call is null or disconnected.!! ");
            return;
        }
        boolean isConference = (callData.isConference() && callData.isConferenceMaster());
        if(isConference) {
            Call.Party[] participants = callData.getConferencesParties();
            if (callerNumber != null && participants != null && participants.length > 0) {
                callerNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members,participants.length));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.in();
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if (activity != null) {
            // Hands the screen back to the host's call control view whenever this fragment stops.
            activity.showCallControlView(true);
        }
    }
}
