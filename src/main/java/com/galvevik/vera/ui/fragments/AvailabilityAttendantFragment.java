/*
 * Shows and edits the user's attendant availability settings: which calls are forwarded, whether a
 * message also plays in an extra language, what happens after the message, and an on/off switch.
 * onStart shows a loader, registers with EventBus, then asks AttendantAvailability and Contact to
 * fetch. The first AttendantAvailability event after onStart is cloned into mAttendantAvailability
 * and fills every section through the format methods. Each user action edits that held copy and
 * passes it, in most handlers as a clone, to AttendantAvailability.update. The Contact event fills
 * in the substitute's name. The subscription and the held copy only last from onStart to onStop.
 */
package com.galvevik.vera.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.AttendantAvailability;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.PresenceStateActivity;
import com.galvevik.vera.ui.views.DotLoader;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AvailabilityAttendantFragment extends Fragment {
    /**
     * Language code compared with the user's current language in formatPlayMessage; when they
     * match, the extra-language section is hidden.
     */
    private static final String ADDITIONAL_LANG = "en";
    /**
     * Length in milliseconds of the arrow rotation in showHideBody.
     */
    private static final long duration = 300;

    private LinearLayout layoutCall;
    private LinearLayout layoutCallEnds;
    private DotLoader dotLoader;
    private LinearLayout layoutAdditionalTextBusinessCalls;
    private LinearLayout layoutAdditionalTextAllCalls;

    private LinearLayout layoutLanguage;
    private TextView textInformationMessage;
    private TextView labelCurrentLanguage;
    private CheckBox checkBoxAdditionalLanguage;
    private CheckBox checkBoxBusiness;
    private CheckBox checkBoxAllCalls;
    private TextView callsTitleText;
    private CheckBox checkBoxCallEndAfter;
    private CheckBox checkBoxOpenIvrPropertiesMenu;

    private TextView labelAfter;
    private LinearLayout layoutMenuRedirect;
    private TextView labelSubstitute;
    private CheckBox checkBoxRedirectSubstitute;
    private CheckBox checkBoxRedirectVoicemail;
    private CheckBox checkBoxRedirectMobile;
    private CheckBox checkBoxRedirectSwitchboard;

    private SwitchCompat switchAttendant;
    private TextView switchAttendant_explanation;

    /**
     * Working copy of the availability, null until the first event after onStart. Being non-null
     * also makes onMessageEvent ignore later events, so the screen is filled only once per start.
     */
    private AttendantAvailability mAttendantAvailability = null;
    /**
     * True for convergent or camel profiles; when false, the call-category and language sections
     * stay hidden. Stays false if no profile is loaded.
     */
    private boolean isConvergentMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.in();

        View rootView = inflater.inflate(R.layout.fragment_availability_attendant, container, false);
        // The cast requires the host activity to be a PresenceStateActivity; any other host throws
        // ClassCastException here.
        Ui.setupToolBar((PresenceStateActivity) getActivity(), R.id.toolbar_subpage);
        Ui.setToolbarTitle((PresenceStateActivity) getActivity(), R.string.availability_attendant_title);

        // Loader
        dotLoader = rootView.findViewById(R.id.dot_loader);
        layoutCall = rootView.findViewById(R.id.layout_call);

        layoutCallEnds = rootView.findViewById(R.id.away_header_after);
        layoutAdditionalTextAllCalls = rootView.findViewById(R.id.layout_information_apply);
        layoutAdditionalTextBusinessCalls = rootView.findViewById(R.id.layout_warning_apply);

        callsTitleText = rootView.findViewById(R.id.calls_title);
        checkBoxBusiness = rootView.findViewById(R.id.checkbox_business_apply);
        checkBoxAllCalls = rootView.findViewById(R.id.checkbox_all_calls_apply);
        // Checked means forward business calls only.
        checkBoxBusiness.setOnClickListener(v -> {
            CheckBox checkBox = (CheckBox)v;
            checkBox.isChecked();
            updateFilterOnCallCategory(checkBox.isChecked());
        });
        // Inverse of the business box, so the two act as a radio pair. Example: unticking All
        // calls gives isChecked false, which passes true and selects Business in
        // formatRoutageCalls.
        checkBoxAllCalls.setOnClickListener(v -> {
            CheckBox checkBox = (CheckBox)v;
            checkBox.isChecked();
            updateFilterOnCallCategory(!checkBox.isChecked());
        });

        // Wires the collapsible section headers.
        setupOpenBoxes(rootView);

        layoutLanguage = rootView.findViewById(R.id.layout_language);
        textInformationMessage = rootView.findViewById(R.id.text_information_message);
        labelCurrentLanguage = rootView.findViewById(R.id.label_current_language);
        checkBoxAdditionalLanguage = rootView.findViewById(R.id.select_default_language);

        labelAfter = rootView.findViewById(R.id.label_after);

        layoutMenuRedirect = rootView.findViewById(R.id.layout_menu_redirect);
        checkBoxCallEndAfter = rootView.findViewById(R.id.ivrProperties_checkbox_call_ends);
        // These two boxes form another radio pair: a tap sets ExitAfterReason to a fixed value
        // whatever the new checked state is, and formatMenuIVR then re-ticks both boxes.
        checkBoxCallEndAfter.setOnClickListener(v -> setIvrPropertiesCallEnds(true));
        checkBoxOpenIvrPropertiesMenu = rootView.findViewById(R.id.ivrProperties_checkbox_open_menu);
        checkBoxOpenIvrPropertiesMenu.setOnClickListener(v -> setIvrPropertiesCallEnds(false));

        labelSubstitute = rootView.findViewById(R.id.label_substitute);
        checkBoxRedirectSubstitute = rootView.findViewById(R.id.ivr_menu_checkbox_substitute);
        checkBoxRedirectVoicemail = rootView.findViewById(R.id.ivr_menu_checkbox_voicemail);
        checkBoxRedirectMobile = rootView.findViewById(R.id.ivr_menu_checkbox_mobile);
        checkBoxRedirectSwitchboard = rootView.findViewById(R.id.ivr_menu_checkbox_receptionist);

        // One shared listener tells the four redirect boxes apart by view id.
        checkBoxRedirectSubstitute.setOnClickListener(propertyListener);
        checkBoxRedirectVoicemail.setOnClickListener(propertyListener);
        checkBoxRedirectMobile.setOnClickListener(propertyListener);
        checkBoxRedirectSwitchboard.setOnClickListener(propertyListener);

        // The switch starts hidden and disabled until availability data arrives.
        setupSwitchAttendant(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.in();

        // The loader stays up until the first availability event. Resetting the copy lets that
        // event be accepted again after a restart.
        displayLoading(true);
        mAttendantAvailability = null;
        // Register to get the availability and the substitute display name
        EventBus.getDefault().register(this);

        // Registration comes before the fetch so the resulting event is not posted before this
        // fragment is listening.
        AttendantAvailability.fetch(getActivity(), true);

        UserProfile profile = UserProfile.getCurrent();
        if (null != profile) {
            // The Contact event carries the substitute list used by the Contact handler below.
            Contact.fetch(getActivity(), profile.restUriContact, false);
            // Configuring the view depending of the availability
            isConvergentMode = profile.isConvergent || profile.isCamel;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Clearing the copy means the next onStart rebuilds the screen from fresh data.
        mAttendantAvailability = null;
    }

    /**
     * Swaps the loader and the main scroll content. Does nothing when the view does not exist yet.
     */
    private void displayLoading(boolean v) {
        View rootView = getView();
        if(null != rootView) {
            rootView.findViewById(R.id.dot_loader).setVisibility(v ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.scroll_away_main).setVisibility(v ? View.GONE : View.VISIBLE);
        }
    }

    private void setupSwitchAttendant(View rootView) {
        switchAttendant = rootView.findViewById(R.id.switchAttendant);
        switchAttendant_explanation = rootView.findViewById(R.id.switchAttendant_explanation);

        // default
        switchAttendant.setEnabled(false);
        switchAttendant.setVisibility(View.GONE);
        switchAttendant_explanation.setVisibility(View.GONE);

        switchAttendant.setOnClickListener(v -> {
            // Without data yet, a tap shows a warning popup instead of sending a change.
            if(mAttendantAvailability == null) {
                Logger.w("Availability attendant is null. This is not expected");
                ErrorManager.showPopup(
                        v.getContext().getApplicationContext(),
                        R.string.error_dialog_500,
                        "", ErrorManager.ErrorLevel.WARNING);
                return;
            }
            // The held copy is changed in place, and a clone of it goes to update.
            mAttendantAvailability.serviceFwd.activated = ((SwitchCompat)v).isChecked();
            AttendantAvailability.update(App.getAppContext(), mAttendantAvailability.clone());
        });
    }

    private void setupOpenBoxes(View rootView) {
        // Each header toggles its own body and arrow. The after-message header is also
        // layoutCallEnds, which formatMenuIVR makes visible.
        final LinearLayout applyOption = rootView.findViewById(R.id.away_body_apply);
        final LinearLayout messageOption = rootView.findViewById(R.id.away_body_message);
        final LinearLayout afterOption = rootView.findViewById(R.id.away_body_after);
        final ImageView arrowApply = rootView.findViewById(R.id.arrow_apply);
        final ImageView arrowMessage = rootView.findViewById(R.id.arrow_message);
        final ImageView arrowAfter = rootView.findViewById(R.id.arrow_after);

        rootView.findViewById(R.id.away_header_apply).setOnClickListener(v -> showHideBody(applyOption, arrowApply));
        rootView.findViewById(R.id.away_header_message).setOnClickListener(v -> showHideBody(messageOption, arrowMessage));
        rootView.findViewById(R.id.away_header_after).setOnClickListener(v -> showHideBody(afterOption, arrowAfter));
    }

    private void showHideBody(LinearLayout body, ImageView arrow) {
        if (body == null) {
            return;
        }
        // The rotation adds 180 degrees on each tap (0, 180, 360), so the arrow flips every time
        // without being reset.
        float endDegree = arrow.getRotation() + 180f;
        arrow.animate().rotation(endDegree).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        // The body toggles at once and does not wait for the animation.
        body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the whole section outside convergent mode. Otherwise it ticks exactly one box and sets
     * the title. All calls shows the business-calls hint and hides the all-calls hint; Business
     * does the opposite.
     */
    private void formatRoutageCalls(boolean businesCalls) {
        if (!isConvergentMode) {
            layoutCall.setVisibility(View.GONE);
            return;
        }

        if (!businesCalls) {
            checkBoxAllCalls.setChecked(true);
            checkBoxBusiness.setChecked(false);
            callsTitleText.setText(R.string.availibility_attendant_title_allcalls);
            layoutAdditionalTextAllCalls.setVisibility(View.GONE);
            layoutAdditionalTextBusinessCalls.setVisibility(View.VISIBLE);
        } else {
            checkBoxAllCalls.setChecked(false);
            checkBoxBusiness.setChecked(true);
            callsTitleText.setText(R.string.availibility_attendant_title_buisinesscalls);
            layoutAdditionalTextAllCalls.setVisibility(View.VISIBLE);
            layoutAdditionalTextBusinessCalls.setVisibility(View.GONE);
        }
        layoutCall.setVisibility(View.VISIBLE);
    }

    private void formatPlayMessage(boolean additionalLanguageEnabled) {
        // Hides the section when the profile or its user is not loaded.
        UserProfile profile = UserProfile.getCurrent();
        if (profile == null || profile.user == null) {
            Logger.w("UserProfile not ready. This is unexpected");
            layoutLanguage.setVisibility(View.GONE);
            return;
        }

        // specificLanguage wins when non-empty, then language, else empty. Example:
        // specificLanguage empty and language "fr" gives "fr". The section is then shown with "FR"
        // in the message, and the box follows UseEnglishLanguage.
        String currentLang = "";
        if (TextUtils.isEmpty(profile.user.specificLanguage)) {
            if (profile.user.language != null) {
                currentLang = profile.user.language;
            }
        } else {
            currentLang = profile.user.specificLanguage;
        }

        // Hidden outside convergent mode, or when the current language is already the extra one.
        if (!isConvergentMode || ADDITIONAL_LANG.equals(currentLang)) {
            layoutLanguage.setVisibility(View.GONE);
            return;
        }

        layoutLanguage.setVisibility(View.VISIBLE);
        textInformationMessage.setText(String.format(getResources().getString(R.string.availability_attendant_message_text), currentLang.toUpperCase()));

        labelCurrentLanguage.setText(currentLang);
        checkBoxAdditionalLanguage.setChecked(additionalLanguageEnabled);
        // The listener is attached here each time the section is formatted, replacing any earlier
        // one.
        checkBoxAdditionalLanguage.setOnClickListener(v -> updatePlayMessageEnglish(((CheckBox) v).isChecked()));
    }

    /**
     * Mirrors IvrProperties into the boxes. ExitAfterReason true hides the redirect menu and uses
     * the "call ends" title. Runs on the first event and again after each
     * setIvrPropertiesCallEnds.
     */
    private void formatMenuIVR(AttendantAvailability.IvrProperties ivrProp) {
        Logger.in("exitAfterReason " + ivrProp.ExitAfterReason);

        checkBoxRedirectSubstitute.setChecked(ivrProp.ActivateSubstitute);
        checkBoxRedirectVoicemail.setChecked(ivrProp.ActivateVM);
        checkBoxRedirectMobile.setChecked(ivrProp.ActivateMobile);
        checkBoxRedirectSwitchboard.setChecked(ivrProp.ActivateReceptionist);

        checkBoxCallEndAfter.setChecked(ivrProp.ExitAfterReason);
        checkBoxOpenIvrPropertiesMenu.setChecked(!ivrProp.ExitAfterReason);

        layoutMenuRedirect.setVisibility(ivrProp.ExitAfterReason ? View.GONE : View.VISIBLE);
        // Reads the box that was just set, so the title follows ExitAfterReason.
        labelAfter.setText(checkBoxCallEndAfter.isChecked() ? R.string.availability_attendant_aftermessage_ends_title : R.string.availability_attendant_aftermessages_menu_title);
        layoutCallEnds.setVisibility(View.VISIBLE);
    }

    /**
     * The switch is shown and enabled only once data has arrived.
     */
    private void formatSwitchAttendant(boolean activated) {
        switchAttendant.setChecked(activated);
        switchAttendant.setEnabled(true);
        switchAttendant.setVisibility(View.VISIBLE);
        switchAttendant_explanation.setVisibility(View.VISIBLE);
    }

    /**
     * Example: value true sets ExitAfterReason and clears all four redirect flags, so the hidden
     * menu offers nothing. A clone is then sent and the UI redrawn from the held copy. Value false
     * leaves the flags as they were.
     */
    private void setIvrPropertiesCallEnds(boolean value) {
        Logger.d("Set ExitAfterReason " + value);
        // update attendant availability
        mAttendantAvailability.ivrProperties.ExitAfterReason = value;
        Logger.d("Set ExitAfterReason 1 " + mAttendantAvailability.ivrProperties.ExitAfterReason);

        if (value) {
            mAttendantAvailability.ivrProperties.ActivateMobile = false;
            mAttendantAvailability.ivrProperties.ActivateReceptionist = false;
            mAttendantAvailability.ivrProperties.ActivateSubstitute = false;
            mAttendantAvailability.ivrProperties.ActivateVM = false;
        }
        AttendantAvailability.update(getActivity(), mAttendantAvailability.clone());
        Logger.d("Set ExitAfterReason 2 " + mAttendantAvailability.ivrProperties.ExitAfterReason);

        formatMenuIVR(mAttendantAvailability.ivrProperties);
    }

    private void updateFilterOnCallCategory(boolean filterBusinessCallsOnly) {
        // The UI is updated even with no data held; the change is only stored and sent when a copy
        // exists.
        formatRoutageCalls(filterBusinessCallsOnly);
        if (mAttendantAvailability != null) {
            mAttendantAvailability.serviceFwd.filterBusinessCallsOnly = filterBusinessCallsOnly;
            AttendantAvailability.update(getActivity(), mAttendantAvailability.clone());
        }
        Logger.d("Set fwd type business call ?  " + filterBusinessCallsOnly);
    }

    private void updatePlayMessageEnglish(boolean selectEnglish) {
        // Stores the extra-language choice in the held copy and passes that object to update.
        mAttendantAvailability.ivrProperties.UseEnglishLanguage = selectEnglish;
        AttendantAvailability.update(getActivity(), mAttendantAvailability);
    }

    private void updateMenuIvrProperties(int id, boolean isChecked) {
        // Maps the clicked box's id to its redirect flag. An unknown id logs a warning, but the
        // update is still sent.
        switch (id) {
            case R.id.ivr_menu_checkbox_mobile:
                mAttendantAvailability.ivrProperties.ActivateMobile = isChecked;
                break;
            case R.id.ivr_menu_checkbox_receptionist:
                mAttendantAvailability.ivrProperties.ActivateReceptionist = isChecked;
                break;
            case R.id.ivr_menu_checkbox_substitute:
                mAttendantAvailability.ivrProperties.ActivateSubstitute = isChecked;
                break;
            case R.id.ivr_menu_checkbox_voicemail:
                mAttendantAvailability.ivrProperties.ActivateVM = isChecked;
                break;
            default:
                Logger.w("Property menu ivr not handled. This is unexpected. ");
                break;
        }
        AttendantAvailability.update(getActivity(), mAttendantAvailability.clone());
    }

    /**
     * Shared by the four redirect boxes.
     */
    public View.OnClickListener propertyListener = v -> {
        boolean isChecked = ((CheckBox)v).isChecked();
        int id = v.getId();
        updateMenuIvrProperties(id,isChecked);
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AttendantAvailability availability) {
        if(mAttendantAvailability == null) {
            mAttendantAvailability = availability.clone();
            formatRoutageCalls(availability.serviceFwd.filterBusinessCallsOnly);
            formatPlayMessage(availability.ivrProperties.UseEnglishLanguage);
            formatMenuIVR(availability.ivrProperties);
            formatSwitchAttendant(availability.serviceFwd.activated);
            displayLoading(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact substitute) {
        // Shows the first substitute's display name. A null link anywhere in the chain or an empty
        // array disables the substitute box and shows a placeholder text.
        if (substitute != null && substitute.publicInfo != null && substitute.publicInfo.relations != null && substitute.publicInfo.relations.substitutes != null
                && substitute.publicInfo.relations.substitutes.length > 0) {
            labelSubstitute.setText(substitute.publicInfo.relations.substitutes[0].displayName);
        } else {
            checkBoxRedirectSubstitute.setEnabled(false);
            labelSubstitute.setText(R.string.availability_attendant_no_substitute_text);
        }
    }
}
