/*
 * Lets the user hide their caller ID, choose between presence-driven and manual CLI selection,
 * pick a call CLI from a radio list, and see the SMS CLI. Data arrives through two sticky EventBus
 * events on the main thread, CallerIdsAllowed and UserProfile; each stores its payload in fields
 * and calls updateViews, which draws only after both have arrived and the view exists. A switch
 * change shows a loading popup, locks both switches and sends the change. The next updateViews, or
 * the profile error path, unlocks them. getSelectedCallerIdUri lets other code read the chosen
 * CLI.
 */
package com.galvevik.vera.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.core.models.CallerIdsAllowed;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment allowing to manage Caller Id display options (hide ID, select CLI).
 *  Updates UserProfile if needed.
 */
public class CallerIdManagementFragment extends EventBusSubscriberFragment {

    /**
     * Latest profile from the sticky event; updateViews draws nothing while it is null.
     */
    private UserProfile userProfile;
    private String userId = null;
    /**
     * Starts empty rather than null and is replaced by the event's items, which updateViews checks
     * for null.
     */
    private CallerIdsAllowed.CallerID[] callerIds = {};
    /**
     * When set, a notice replaces both the radio list and the SMS text.
     */
    private boolean hasTooMuchCallerIDs = false;
    /**
     * Set from the tag of the radio button the user checks, and preferred over the profile's
     * stored URI in getSelectedCallerIdUri.
     */
    private CallerIdsAllowed.CallerID selectedCallerId;
    /**
     * Kept in a field so updateViews can detach it while setting the switch from the profile and
     * then reattach it; otherwise that programmatic change would send a new hide request.
     */
    private CompoundButton.OnCheckedChangeListener hideIdSwitchListener;


    /** Constructor */
    public CallerIdManagementFragment() { }

    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_caller_id_management, container, false);
        // Starts a profile fetch when none is held; the switch handlers below still check for a
        // null profile before acting.
        if (UserProfile.getCurrent() == null) {
            UserProfile.fetch(App.getAppContext(), false);
        }

        ((RadioGroup)view.findViewById(R.id.group_caller_cli)).setOnCheckedChangeListener( (radioGroup,checkedId) -> {
            if (getView() != null) {
                // The tag is the CallerID object attached to each radio button in updateViews; the
                // guard covers a callback after the fragment's view is gone.
                selectedCallerId = (CallerIdsAllowed.CallerID) getView().findViewById(checkedId).getTag();
            }
        });
        ((SwitchCompat)view.findViewById(R.id.button_show_hide_caller_id))
                .setOnCheckedChangeListener( hideIdSwitchListener = (buttonView,isChecked) -> {
                    // Locks both switches and shows the popup until updateViews or the error path
                    // below releases them.
                    showLoader(view, true);
                    UserProfile profile = UserProfile.getCurrent();
                    if (profile == null) {
                        // With no profile the switch is flipped back, the lock released and the
                        // whole section replaced by the error view.
                        buttonView.setChecked(!isChecked);
                        showLoader(view, false);
                        showUserProfileError(view);
                        return;
                    }
                    if (profile.customCallerIDs!= null && profile.customCallerIDs.call!= null) {
                        // Flips the cached profile flag so the next updateViews draws the switch
                        // in its new state.
                        profile.customCallerIDs.call.hideCallerID = !profile.customCallerIDs.call.hideCallerID;
                    }

                    FirebaseHandler.logAnalytics(getActivity(), "cli_changes");

                    // userId comes from the UserProfile event and is null until that event
                    // arrives.
                    CallerId.hideCallerId(getContext(), userId, isChecked);
        });
        ((SwitchCompat)view.findViewById(R.id.switch_cli_presence))
                .setOnCheckedChangeListener((buttonView,isChecked) -> {
                    showLoader(view, true);
                    UserProfile profile = UserProfile.getCurrent();
                    if (profile != null) {
                        // The two choice strings match the comparison in
                        // onMessageEvent(UserProfile), which switches between the presence panel
                        // and the manual list.
                        profile.setCustomCallerIDChoice(buttonView.getContext(),
                                isChecked ? "FromPresenceState" : "ManualSetting");
                    }
                    else {
                        buttonView.setChecked(!isChecked);
                        showLoader(view, false);
                        showUserProfileError(view);
                    }
        });
        return view;
    }

    /**
     * For a profile whose isCamel is false, the SMS header and text become INVISIBLE, so they keep
     * their space in the layout.
     */
    public void updateSmsView(UserProfile profile) {
        if (!(profile.isCamel)){
            View view = getView();
            if (view == null) {
                return;
            }
            View headerSmsCli = view.findViewById(R.id.header_sms_cli);
            View smsCallerIdText = view.findViewById(R.id.sms_caller_id_text);
            headerSmsCli.setVisibility(View.INVISIBLE);
            smsCallerIdText.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Update the allowed caller IDs list.
     * @param callerIdsAllowed callerIdsAllowed
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallerIdsAllowed callerIdsAllowed) {
        Logger.in(" callerIdsAllowed " + callerIdsAllowed.hasTooMuch);
        // Only stores the payload; updateViews decides whether it can be drawn yet.
        hasTooMuchCallerIDs = callerIdsAllowed.hasTooMuch;
        callerIds = callerIdsAllowed.items;
        updateViews();
        Logger.out();
    }

    /**
     * Update CLI presence choice
     * @param profile userProfile
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile profile) {
        // Stored before the view check, so a later updateViews can still use a profile that
        // arrived while there was no view.
        this.userProfile = profile;
        userId = profile.userId;

        View view = getView();
        if (view == null) {
            return;
        }
        // Presence mode hides the manual radio list and SMS rows and shows the presence parameters
        // instead.
        boolean isCLIPresence = "FromPresenceState".equals(profile.user.customCallerIDChoice);
        RadioGroup radioGroup = view.findViewById(R.id.group_caller_cli);
        radioGroup.setVisibility(isCLIPresence ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.header_sms_cli).setVisibility(isCLIPresence ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.sms_caller_id_text).setVisibility(isCLIPresence ? View.GONE : View.VISIBLE);
        if (!isCLIPresence) {
            // Manual mode may hide the SMS rows again for a profile whose isCamel is false.
            updateSmsView(profile);
        }

        view.findViewById(R.id.cli_presence_parameters).setVisibility(isCLIPresence ? View.VISIBLE : View.GONE);
        ((SwitchCompat)view.findViewById(R.id.switch_cli_presence)).setChecked(isCLIPresence);
        // Re-enables the presence switch that showLoader disabled while a change was pending.
        view.findViewById(R.id.switch_cli_presence).setEnabled(true);
        updateViews();
    }
    private void showLoader(View view, boolean show) {
        if (show) {
            view.findViewById(R.id.switch_cli_presence).setEnabled(false);
            view.findViewById(R.id.button_show_hide_caller_id).setEnabled(false);
            // The view's context must be an Activity for this cast.
            PopupLoadInProgress.show((Activity)view.getContext());
        }
        else {
            view.findViewById(R.id.switch_cli_presence).setEnabled(true);
            view.findViewById(R.id.button_show_hide_caller_id).setEnabled(true);
            PopupLoadInProgress.hide();
        }
    }
    /**
     * Replaces every control with the error view and shows a warning popup, so the user cannot
     * retry from this screen.
     */
    private void showUserProfileError(View view) {
        view.findViewById(R.id.button_show_hide_caller_id).setVisibility(View.GONE);
        view.findViewById(R.id.switch_cli_presence).setVisibility(View.GONE);

        view.findViewById(R.id.cli_presence_parameters).setVisibility(View.GONE);

        view.findViewById(R.id.group_caller_cli).setVisibility(View.GONE);
        view.findViewById(R.id.header_sms_cli).setVisibility(View.GONE);
        view.findViewById(R.id.sms_caller_id_text).setVisibility(View.GONE);

        view.findViewById(R.id.cli_presence_userprofile_error).setVisibility(View.VISIBLE);

        ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
    }

    private void updateViews() {
        // Draws only after both events have arrived; if the view is gone the popup is still hidden
        // so it does not stay on screen.
        if (callerIds == null) {
            return;
        }
        if (userProfile == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            PopupLoadInProgress.hide();
            return;
        }
        // Releasing the lock here is how a pending switch change ends once fresh data comes in.
        showLoader(view, false);

        RadioGroup radioGroup = view.findViewById(R.id.group_caller_cli);
        // Existing buttons are removed first, so repeated events rebuild the list rather than add
        // duplicates.
        radioGroup.removeAllViews();

        View hasTooMuchView = view.findViewById(R.id.container_callerid_too_much);
        if (hasTooMuchCallerIDs) {
            hasTooMuchView.setVisibility(View.VISIBLE);
        } else {
            hasTooMuchView.setVisibility(View.GONE);

            // Populate choices.
            for (CallerIdsAllowed.CallerID item: callerIds) {
                // The item_cli root must be a RadioButton, which the cast below requires.
                View newItem = getLayoutInflater(null).inflate(R.layout.item_cli, radioGroup, false);
                radioGroup.addView(newItem);
                RadioButton radioButton = (RadioButton) newItem;
                radioButton.setText(item.displayNumber + " " + item.label);
                newItem.setTag(item);

                // The entry whose restUri equals the profile's stored call URI is checked; each
                // item's restUri must be non-null.
                if (userProfile.customCallerIDs != null && userProfile.customCallerIDs.call != null
                        && (item.restUri.equals(userProfile.customCallerIDs.call.restUri))) {
                    radioButton.setChecked(true);
                }
            }

            // Populate SMS choice.
            TextView smsCallerIdText = view.findViewById(R.id.sms_caller_id_text);
            // Defaults to the "same as above" string unless the profile's SMS settings say
            // otherwise.
            String selectedChoice = getString(R.string.cli_same_as_above);
            if (userProfile.customCallerIDs != null && userProfile.customCallerIDs.sms != null) {
                // A customized SMS CLI shows its number and label joined by a space, with a null
                // or literal "null" part replaced by a space; a number with no label therefore
                // ends in two spaces.
                if (userProfile.customCallerIDs.sms.isSmsCLICustomized) {
                    selectedChoice =
                            (((userProfile.customCallerIDs.sms.smsCallerID!= null && !userProfile.customCallerIDs.sms.smsCallerID.equals("null"))
                                    ? userProfile.customCallerIDs.sms.smsCallerID : " ")
                                    + " "
                                    + ((userProfile.customCallerIDs.sms.label!= null && !userProfile.customCallerIDs.sms.label.equals("null"))
                                    ? userProfile.customCallerIDs.sms.label : " "));
                }
                else if (((userProfile.customCallerIDs.call != null && userProfile.customCallerIDs.call.pstnNumber != null)
                            && (userProfile.customCallerIDs.sms.pstnNumber != null) && !userProfile.customCallerIDs.sms.pstnNumber.equals("null"))
                        && ( !userProfile.customCallerIDs.call.pstnNumber.equals(userProfile.customCallerIDs.sms.pstnNumber) )) {
                        selectedChoice = userProfile.customCallerIDs.sms.pstnNumber;
                }
            }
            smsCallerIdText.setText(selectedChoice);
        }

        // Update hiddenID.
        SwitchCompat hidenIdSwitch =  view.findViewById(R.id.button_show_hide_caller_id);
        hidenIdSwitch.setEnabled(true);
        // The listener is detached so that setting the switch from the profile does not trigger a
        // new hide request.
        hidenIdSwitch.setOnCheckedChangeListener(null);
        hidenIdSwitch.setChecked((userProfile.customCallerIDs != null && userProfile.customCallerIDs.call != null
                && userProfile.customCallerIDs.call.hideCallerID));
        hidenIdSwitch.setOnCheckedChangeListener(hideIdSwitchListener);
    }

    /**
     * Returns the user's radio choice, else the profile's stored call URI, else an empty string.
     * userProfile must be set when nothing was chosen, and customCallerIDs.call must be non-null
     * whenever customCallerIDs is.
     */
    public String getSelectedCallerIdUri() {
        if (selectedCallerId != null) {
            return selectedCallerId.restUri;
        }
        else if (userProfile.customCallerIDs != null) {
            return userProfile.customCallerIDs.call.restUri;
        }
        return "";
    }
}
