/*
 * Runs a step-by-step wizard that creates, edits, shows or deletes one call forwarding rule.
 * onCreate reads an optional serialized rule from the intent, works out the creation, update and
 * delete flags from that rule and the application capabilities, and then builds either the
 * editable wizard or a read-only summary. In the wizard the user picks a forward type on the main
 * view. That choice sets selectedRuleType and forwardType and decides which ordered list of step
 * layouts the back and next buttons walk through with StepNumbersView. Every step's listeners
 * write straight into workingForwardingRule. formatDialogDetailRuleContent summarizes that working
 * copy in a confirmation overlay, and the copy is then passed to ForwardingRule.create or to
 * update on the existing rule. Typing in any of the three number fields schedules a delayed
 * contact search on a Timer, and the results come back through a greenrobot EventBus subscriber
 * method that refills the autocomplete adapter shared by those fields.
 */
package com.galvevik.vera.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.ForwardingRule;
import com.galvevik.vera.ui.adapters.AutoCompleteContactAdapter;
import com.galvevik.vera.ui.views.StepNumbersView;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ForwardingRuleCreationActivity extends BaseActivity {

    /**
     * Rule type selectors, compared only in the switches of updateView and
     * formatDialogDetailRuleContent, so the values only have to be distinct from each other and
     * from the -1 "nothing chosen" marker.
     */
    private static final int RULE_TYPE_NO_ANSWER = 0;
    private static final int RULE_TYPE_BUSY = 1;
    private static final int RULE_TYPE_UNREACHABLE = 2;
    private static final int RULE_TYPE_ALWAYS = 4;
    private static final int RULE_TYPE_SERVICES = 5;


    /**
     * Stays -1 until a forward type button is used. On the read-only path nothing sets it, so
     * formatDialogDetailRuleContent fills it in from the rule's forwardType.
     */
    private int selectedRuleType = -1;

    /**
     * Each list maps a step number to a step layout id. Index 0 holds a -1 placeholder, so the
     * 1-based step numbers from StepNumbersView index these lists directly. The no-answer list has
     * six entries (five steps, matching displayFirstStep(5)), the busy, unreachable and always
     * lists have five (four steps), and the services list has three.
     */
    private List<Integer> noAnswerViewList = new ArrayList<>(0);
    private List<Integer> busyViewList = new ArrayList<>(0);
    private List<Integer> unreachableViewList = new ArrayList<>(0);
    private List<Integer> alwaysViewList = new ArrayList<>(0);
    private List<Integer> servicesViewList = new ArrayList<>(0);

    /**
     * Holds the current and maximum step. It is only assigned in editable mode, so the step
     * handlers and the layout listener depend on setEditableMode having run.
     */
    private StepNumbersView stepNumbersView;

    /**
     * One adapter is shared by the which-call, destination and excluded-number fields. It starts
     * with no list, and onMessageEvent fills it from search results.
     */
    private AutoCompleteContactAdapter autoCompleteAdapter;

    /**
     * The timer is created lazily by startSearchContact and cancelled in onDestroy. searchTask is
     * the most recently scheduled search, which the next keystroke cancels.
     */
    private Timer timer = null;
    private TimerTask searchTask = null;
    /**
     * Every text change cancels the pending task and schedules a new one, so a search only runs
     * after 800 ms without further typing.
     */
    private static final long SEARCH_QUERY_TIMER = 800; // ms

    /**
     * The rule passed in the intent, or null in creation mode. update and delete are called on
     * this object, not on the working copy.
     */
    private ForwardingRule mForwardingRule = null;
    /**
     * The mutable copy that all wizard listeners write into. It is a fresh working rule in
     * creation mode and a copy of mForwardingRule otherwise.
     */
    private ForwardingRule.WorkingForwardingRule workingForwardingRule = null;
    /**
     * Created only in creation mode. In this class only its label is written, through the name
     * field watcher, and it is what saveForwarding submits for the services rule type.
     */
    private ForwardingRule.WorkingForwardingRule workingServiceForwardingRule = null;

    /**
     * Computed once in onCreate and read by the init methods to choose between prefilling from the
     * rule and applying defaults.
     */
    private boolean isCreationMode = false;
    private boolean isUpdateMode = false;
    private boolean isDeleteMode = false;

    /**
     * Maps stored filter codes to the which-call radio buttons. formatDialogDetailRuleContent also
     * uses it as the set of known filter codes. The "S" entry is only reached when
     * initWhichCallsView turns "A" plus a specific caller into "S".
     */
    private static HashMap<String, Integer> mapFwdFilterToWichRadioButton = new HashMap<>(5);

    static {
        mapFwdFilterToWichRadioButton.put("A", R.id.call_all);
        mapFwdFilterToWichRadioButton.put("X", R.id.call_anonymous);
        mapFwdFilterToWichRadioButton.put("E", R.id.call_external);
        mapFwdFilterToWichRadioButton.put("I", R.id.call_internal);
        mapFwdFilterToWichRadioButton.put("S", R.id.call_specific);
    }

    /**
     * Maps service radio button ids to destination strings that start with "~".
     */
    private static HashMap<Integer, String> mapRadioButtonServicesToDestination = new HashMap<Integer, String>(0);

    static {
        mapRadioButtonServicesToDestination.put(R.id.service_AwayAttendant, "~AwayAttendant");
        mapRadioButtonServicesToDestination.put(R.id.service_AvailabilityAttendant, "~AvailabilityAttendant");
        mapRadioButtonServicesToDestination.put(R.id.service_BossSecretary, "~BossSecretary");
        mapRadioButtonServicesToDestination.put(R.id.service_CallBackOnBusy, "~CallBackOnBusy");
        mapRadioButtonServicesToDestination.put(R.id.service_CallBackOnNoAnswer, "~CallBackOnNoAnswer");
        mapRadioButtonServicesToDestination.put(R.id.service_CallQueuingService, "~CallQueuingService");
        mapRadioButtonServicesToDestination.put(R.id.service_CallScreeningService, "~CallScreeningService");
        mapRadioButtonServicesToDestination.put(R.id.service_PersonalAttendantService, "~PersonalAttendantService");
        mapRadioButtonServicesToDestination.put(R.id.service_RingBackTone, "~RingBackTone");
    }

    /**
     * True when the incoming rule forwards to a service. It forces isUpdateMode to false, so such
     * rules always open read-only.
     */
    private boolean isFwdtoService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById in the mode setup below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forwarding_rule_creation);

        // This activity can be started for creation or update
        Bundle extras = getIntent().getExtras();
        // The presence of the "fwdObject" extra is what distinguishes editing an existing rule
        // from creating a new one.
        if ((extras != null) && (extras.containsKey("fwdObject"))) {
            // This is an update
            mForwardingRule = (ForwardingRule) extras.getSerializable("fwdObject");
            // The null check covers an extra that is present but holds no rule, which leaves
            // isFwdtoService false.
            isFwdtoService = mForwardingRule != null && mForwardingRule.forwardOnService;
        } else {
            mForwardingRule = null;
            isFwdtoService = false;
        }

        // Creation is allowed or not ??
        ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(this);
        boolean isForwardingCRUDSupported = applicationCapabilities.isForwardingCRUDSupported();
        // Creation needs CRUD support. Without it the activity shows a warning and closes. The
        // return stops the mode setup below from running with a null rule.
        if (!isForwardingCRUDSupported && mForwardingRule == null) {
            Logger.w("WT?. Forwarding rule is null and CRUD not allowed. Should never enter to detail.");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            finish();
            return;
        }

        // isUpdateMode needs an existing rule that allows updates, CRUD support, and no service
        // target. The leading !isCreationMode short-circuits before mForwardingRule is
        // dereferenced.
        isCreationMode = (mForwardingRule == null);
        isUpdateMode = !isCreationMode && mForwardingRule.isUpdateAllowed() && isForwardingCRUDSupported && !isFwdtoService;
        // Expanding the negation gives isUpdateMode OR (existing rule AND update allowed AND CRUD
        // supported AND destination is a service). Example: an existing service-destination rule
        // with updates allowed and CRUD supported gets update false and delete true, so it opens
        // read-only with a delete button. isCreationMode comes first inside the negation, so a
        // null rule is never dereferenced.
        isDeleteMode = isUpdateMode || !(
                isCreationMode ||
                        !mForwardingRule.isUpdateAllowed() ||
                        !isForwardingCRUDSupported ||
                        !ForwardingRuleConverter.isDestinationAsService(mForwardingRule.destination));

        Logger.d("FWD C:" + isCreationMode + " U:" + isUpdateMode + " D:" + isDeleteMode + " isService:" + isFwdtoService);

        // The close button is wired in every mode, before the editable or read-only split.
        initCloseButton();
        if (isCreationMode) {
            workingForwardingRule = new ForwardingRule.WorkingForwardingRule();
            workingServiceForwardingRule = new ForwardingRule.WorkingForwardingRule();
            setEditableMode();
        } else {
            // isDeleteMode is always true when isUpdateMode is, so this test equals isUpdateMode.
            // Only an updatable rule gets the editable wizard, and it gets no service working
            // copy.
            if (isUpdateMode && isDeleteMode) {
                workingForwardingRule = mForwardingRule.createWorkingFowardingRule();
                setEditableMode();
            } else {
                workingForwardingRule = mForwardingRule.createWorkingFowardingRule();
                // Every existing rule that cannot be updated ends up here, including service rules
                // and rules with updates disabled.
                setReadOnlyMode(isForwardingCRUDSupported);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops any pending search from running after the activity is gone.
        super.onDestroy();
        destroyTimer();
        mForwardingRule = null;
        workingForwardingRule = null;
    }

    /**
     * The order matters. The view order lists must exist before any step is displayed, and the
     * adapter must be created before the field init methods attach it.
     */
    private void setEditableMode() {
        initViewOrderList();

        // In editable mode this flag equals isUpdateMode, so the button shows only when editing an
        // existing rule.
        findViewById(R.id.forwarding_delete).setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.forwarding_delete).setOnClickListener(v -> confirmDeleteForwardingRule());

        ((TextView) findViewById(R.id.heading_forwarding)).setText(isCreationMode ? R.string.forwarding_activity_title_create : R.string.forwarding_activity_title_update);
        ((TextView) findViewById(R.id.question_new_forwarding)).setText(isCreationMode ? getString(R.string.forwarding_rule_create_description) : getString(R.string.forwarding_rule_edit_description, getLabelSelectedForwardType()));

        // The wizard always opens on the main type-selection view. Step containers appear only
        // after a type is chosen.
        setMainViewVisible(true);

        stepNumbersView = findViewById(R.id.forwarding_step_numbers);
        initMainViewButtons();
        initBackNextButtons();
        initRingTimeView();

        autoCompleteAdapter = new AutoCompleteContactAdapter(this, R.layout.autocomplete_contact_item, null);

        // Each of these reads workingForwardingRule for prefilling, so the working copy must
        // already be set, which onCreate does before calling setEditableMode.
        initWhichCallsView();
        initDestinationView();
        initOptionalSettingsView();
        initSaveRuleView();
    }


    /**
     * Shows the rule name plus either its service destination or the text summary, with no editing
     * controls.
     */
    private void setReadOnlyMode(boolean isForwardingCRUDSupported) {
        // Tell the user the rule exists but cannot be changed
        boolean showNotAllowed = isForwardingCRUDSupported && !isCreationMode && !isUpdateMode && !isDeleteMode;
        findViewById(R.id.not_allowed_text).setVisibility(showNotAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.forwarding_rule_creation_read_only).setVisibility(View.VISIBLE);
        TextView mTextView = findViewById(R.id.forwarding_name);
        mTextView.setText(mForwardingRule.label);
        // For service rules the delete button follows isDeleteMode. For other rules the summary
        // comes from formatDialogDetailRuleContent, which derives the rule type itself because
        // selectedRuleType is still -1 here.
        if (isFwdtoService) {
            findViewById(R.id.forwarding_delete).setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
            findViewById(R.id.forwarding_delete).setOnClickListener(v -> confirmDeleteForwardingRule());
            mTextView = findViewById(R.id.forwarding_services);
            mTextView.setText(ForwardingRuleConverter.getForwardingDestinationLabel(this, mForwardingRule.destination));
        } else {
            mTextView = findViewById(R.id.forwarding_detail);
            mTextView.setText(formatDialogDetailRuleContent());
        }
    }

    /**
     * The delete button that opens this dialog is only visible when isDeleteMode is true, which
     * requires an existing rule, so mForwardingRule is non-null here.
     */
    private void confirmDeleteForwardingRule() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialogBuilder.setMessage(getString(R.string.forwarding_dialog_delete_text, mForwardingRule.label));
        // Only OK deletes the rule and closes the activity. Cancel just dismisses the dialog and
        // keeps the current screen.
        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            mForwardingRule.delete();
            finish();
        });
        dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        dialogBuilder.show();
    }


    /**
     * These calls append rather than replace, so the lists are only correct if this runs once.
     * setEditableMode, its only caller, runs once from onCreate.
     */
    private void initViewOrderList() {
        noAnswerViewList.add(-1);
        noAnswerViewList.add(R.id.forwarding_rule_creation_ring_time);
        noAnswerViewList.add(R.id.forwarding_rule_creation_which_call);
        noAnswerViewList.add(R.id.forwarding_rule_creation_destination);
        noAnswerViewList.add(R.id.forwarding_rule_creation_optional_settings);
        noAnswerViewList.add(R.id.forwarding_rule_creation_name);

        busyViewList.add(-1);
        busyViewList.add(R.id.forwarding_rule_creation_which_call);
        busyViewList.add(R.id.forwarding_rule_creation_destination);
        busyViewList.add(R.id.forwarding_rule_creation_optional_settings);
        busyViewList.add(R.id.forwarding_rule_creation_name);

        unreachableViewList.add(-1);
        unreachableViewList.add(R.id.forwarding_rule_creation_which_call);
        unreachableViewList.add(R.id.forwarding_rule_creation_destination);
        unreachableViewList.add(R.id.forwarding_rule_creation_optional_settings);
        unreachableViewList.add(R.id.forwarding_rule_creation_name);

        alwaysViewList.add(-1);
        alwaysViewList.add(R.id.forwarding_rule_creation_which_call);
        alwaysViewList.add(R.id.forwarding_rule_creation_destination);
        alwaysViewList.add(R.id.forwarding_rule_creation_optional_settings);
        alwaysViewList.add(R.id.forwarding_rule_creation_name);

        servicesViewList.add(-1);
        servicesViewList.add(R.id.forwarding_rule_creation_services);
        servicesViewList.add(R.id.forwarding_rule_creation_name);
    }

    private void initCloseButton() {
        // Closing discards the working copy. Nothing is saved without the confirmation overlay.
        findViewById(R.id.forwarding_new_close).setOnClickListener(v -> finish());
    }


    // ====> FirstView


    private void unSelectAllButton() {
        // Clears the highlight on all four type buttons before the main view is hidden.
        // initMainSelectedForwardType re-highlights the current type when the user comes back.
        findViewById(R.id.no_answer).setSelected(false);
        findViewById(R.id.busy).setSelected(false);
        findViewById(R.id.unreachable).setSelected(false);
        findViewById(R.id.always).setSelected(false);
    }

    private void initMainSelectedForwardType() {
        // Only update mode has a stored type to highlight. Creation mode, or an unknown
        // forwardType code, leaves every button unselected.
        if (isUpdateMode) {
            if ("NA".equals(workingForwardingRule.forwardType)) {
                findViewById(R.id.no_answer).setSelected(true);
            } else if ("OB".equals(workingForwardingRule.forwardType)) {
                findViewById(R.id.busy).setSelected(true);
            } else if ("UR".equals(workingForwardingRule.forwardType)) {
                findViewById(R.id.unreachable).setSelected(true);
            } else if ("AL".equals(workingForwardingRule.forwardType)) {
                findViewById(R.id.always).setSelected(true);
            }
        }
    }

    private String getLabelSelectedForwardType() {
        // Returns the button label of the stored forward type, or "" in creation mode or for an
        // unrecognized code.
        if (isUpdateMode) {
            if ("NA".equals(workingForwardingRule.forwardType)) {
                return getString(R.string.forwarding_rule_not_answer_button);
            } else if ("OB".equals(workingForwardingRule.forwardType)) {
                return getString(R.string.forwarding_rule_busy_button);
            } else if ("UR".equals(workingForwardingRule.forwardType)) {
                return getString(R.string.forwarding_rule_unreachable_button);
            } else if ("AL".equals(workingForwardingRule.forwardType)) {
                return getString(R.string.forwarding_rule_always_button);
            }
        }
        return "";
    }

    private void initMainViewButtons() {
        initMainSelectedForwardType();
        // Each type button starts the wizard for that type and overwrites forwardType on the
        // working copy, so in update mode the user can change the rule's type.
        findViewById(R.id.no_answer).setOnClickListener(view -> setNoAnswerAction());

        findViewById(R.id.busy).setOnClickListener(view -> setBusyAction());

        findViewById(R.id.unreachable).setOnClickListener(view -> setUnreachableAction());

        findViewById(R.id.always).setOnClickListener(view -> setAlwaysAction());

        // The next button appears only in update mode. It lets the user continue with the stored
        // type without choosing it again. If forwardType matches none of the four codes, clicking
        // it does nothing.
        findViewById(R.id.forwarding_main_next).setVisibility(isUpdateMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.forwarding_main_next).setOnClickListener(view -> {
            if ("NA".equals(workingForwardingRule.forwardType)) {
                setNoAnswerAction();
            } else if ("OB".equals(workingForwardingRule.forwardType)) {
                setBusyAction();
            } else if ("UR".equals(workingForwardingRule.forwardType)) {
                setUnreachableAction();
            } else if ("AL".equals(workingForwardingRule.forwardType)) {
                setAlwaysAction();
            }
        });
    }

    // From the 4 buttons
    private void setNoAnswerAction() {
        // forwardType and selectedRuleType are both set before displayFirstStep, because
        // updateView picks the step list from selectedRuleType. No-answer uses five steps because
        // it has the extra ring-time step at index 1 of its list.
        workingForwardingRule.forwardType = "NA";
        unSelectAllButton();
        selectedRuleType = RULE_TYPE_NO_ANSWER;
        setStepTitle(R.string.forwarding_rule_not_answer_button);
        displayFirstStep(5);
    }

    private void setBusyAction() {
        workingForwardingRule.forwardType = "OB";
        unSelectAllButton();
        selectedRuleType = RULE_TYPE_BUSY;
        setStepTitle(R.string.forwarding_rule_busy_button);
        // Busy has no ring-time step, so four steps: which call, destination, optional settings,
        // name.
        displayFirstStep(4);
    }

    private void setUnreachableAction() {
        workingForwardingRule.forwardType = "UR";
        unSelectAllButton();
        selectedRuleType = RULE_TYPE_UNREACHABLE;
        setStepTitle(R.string.forwarding_rule_unreachable_button);
        displayFirstStep(4);
    }

    private void setAlwaysAction() {
        workingForwardingRule.forwardType = "AL";
        unSelectAllButton();
        selectedRuleType = RULE_TYPE_ALWAYS;
        setStepTitle(R.string.forwarding_rule_always_button);
        displayFirstStep(4);
    }

    // ==> Step

    private void displayFirstStep(int maxStep) {
        // The step indicator is reset and given its new maximum before it is redrawn, so switching
        // types after going back restarts at step 1 with the right count.
        stepNumbersView.resetStepView();
        stepNumbersView.setMaxStep(maxStep);
        stepNumbersView.drawStepNumbers();
        setMainViewVisible(false);
        setStepViewVisible(true);
        setBackNextViewVisible(true);
        // Shows step 1, which is the ring-time view for no-answer and the which-call view for the
        // other three types.
        updateView(1);
    }

    private void updateView(int currentStep) {
        // Rejects -1 and steps past the maximum, leaving the current view unchanged.
        if (currentStep == -1 || currentStep > stepNumbersView.getMaxStep()) {
            return;
        }

        // All step containers are hidden first so exactly one step shows after the switch below.
        hideAllStep();

        // On the last step the back/save bar replaces the back/next bar. Example: no-answer at
        // step 5 shows the name view with the save bar.
        setBackNextViewVisible(!(currentStep == stepNumbersView.getMaxStep()));
        setBackSaveViewVisible((currentStep == stepNumbersView.getMaxStep()));
        // With no rule type chosen, the default branch shows no step.
        switch (selectedRuleType) {
            case RULE_TYPE_NO_ANSWER:
                findViewById(noAnswerViewList.get(currentStep)).setVisibility(View.VISIBLE);
                break;
            case RULE_TYPE_BUSY:
                findViewById(busyViewList.get(currentStep)).setVisibility(View.VISIBLE);
                break;
            case RULE_TYPE_UNREACHABLE:
                findViewById(unreachableViewList.get(currentStep)).setVisibility(View.VISIBLE);
                break;
            case RULE_TYPE_ALWAYS:
                findViewById(alwaysViewList.get(currentStep)).setVisibility(View.VISIBLE);
                break;
            case RULE_TYPE_SERVICES:
                findViewById(servicesViewList.get(currentStep)).setVisibility(View.VISIBLE);
                break;
            default:
        }

    }

    private void hideAllStep() {
        // Includes the services container, which appears in no type list except servicesViewList,
        // so it stays hidden for the four call types.
        findViewById(R.id.forwarding_rule_creation_ring_time).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_which_call).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_destination).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_optional_settings).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_services).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rule_creation_name).setVisibility(View.GONE);
    }

    // ===> Main View

    private void setMainViewVisible(boolean isVisible) {
        findViewById(R.id.forwarding_rule_creation_main).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    // ==> Step

    private void setStepViewVisible(boolean isVisible) {
        findViewById(R.id.step_container).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setStepTitle(int title) {
        ((TextView) findViewById(R.id.step_description)).setText(title);
    }

    /**
     * Checks whichever number field is visible and shows a popup on failure. The pattern accepts
     * only digits and the literal characters + ( * ? ), but it also matches an empty string, hence
     * the separate emptiness checks. Example: "+33 1" fails because of the space.
     */
    private boolean isValidPhoneNumber() {
        boolean isValid;
        AutoCompleteTextView autoCompleteTextView = findViewById(R.id.edit_text_exclude_number);
        // The excluded-number field counts as invalid only when both its step and the field are
        // visible and its text is empty or fails the pattern.
        isValid = !(findViewById(R.id.forwarding_rule_creation_optional_settings).getVisibility() == View.VISIBLE &&
                autoCompleteTextView.getVisibility() == View.VISIBLE &&
                (!autoCompleteTextView.getText().toString().matches("^[+(*?)0-9]*$") ||
                TextUtils.isEmpty(autoCompleteTextView.getText().toString())));

        // A visible caller or destination field decides the result on its own
        autoCompleteTextView = findViewById(R.id.edit_text_which_call_number);
        // When the which-call step shows its number field, this result replaces the earlier one.
        // updateView shows a single step container, so normally only one of the three checks
        // applies.
        if (findViewById(R.id.forwarding_rule_creation_which_call).getVisibility() == View.VISIBLE &&
                findViewById(R.id.layout_which_call_number).getVisibility() == View.VISIBLE) {
            isValid = autoCompleteTextView.getText().toString().matches("^[+(*?)0-9]*$") &&
                    !TextUtils.isEmpty(autoCompleteTextView.getText().toString());
        }

        autoCompleteTextView = findViewById(R.id.edit_text_where_other_contact);
        // The destination field is checked the same way, but only when the "other contact" number
        // layout is visible, so voicemail and receptionist skip validation.
        if (findViewById(R.id.forwarding_rule_creation_destination).getVisibility() == View.VISIBLE &&
                findViewById(R.id.layout_where_other_contact).getVisibility() == View.VISIBLE) {
            isValid = autoCompleteTextView.getText().toString().matches("^[+(*?)0-9]*$") &&
                    !TextUtils.isEmpty(autoCompleteTextView.getText().toString());
        }

        if (!isValid) {
            ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_rule_error_invalid_phone_number, "", ErrorManager.ErrorLevel.WARNING);
        }

        return isValid;
    }

    private void initBackNextButtons() {

        // The keyboard is hidden first so it does not stay over the next view.
        findViewById(R.id.forwarding_step_back).setOnClickListener(view -> {
            Ui.hideSoftKeyboard(findViewById(R.id.forwarding_scrollview));

            int currentStep = stepNumbersView.getCurrentStep();
            // Going back from step 1 leaves the wizard, returns to the type buttons and restores
            // the highlight of the stored type.
            if (currentStep == 1) {
                hideAllStep();
                setBackNextViewVisible(false);
                setStepViewVisible(false);
                setMainViewVisible(true);
                initMainSelectedForwardType();
            } else {
                stepNumbersView.stepBack();
                updateView(stepNumbersView.getCurrentStep());
            }

        });

        // Next advances only when the visible number field is valid. Otherwise the user stays on
        // the current step with the popup.
        findViewById(R.id.forwarding_step_next).setOnClickListener(view -> {
            Ui.hideSoftKeyboard(findViewById(R.id.forwarding_scrollview));

            if (!isValidPhoneNumber()) {
                return;
            }

            // The next bar is hidden on the last step, and updateView ignores steps past the
            // maximum.
            stepNumbersView.stepNext();
            updateView(stepNumbersView.getCurrentStep());
        });

    }

    private void setBackNextViewVisible(boolean isVisible) {
        findViewById(R.id.bottom_back_next).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setBackSaveViewVisible(boolean isVisible) {
        findViewById(R.id.bottom_back_save).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    //  Ring view
    private void initRingTimeView() {

        // In update mode the box matching the stored delay in milliseconds is pre-checked. Any
        // other value leaves all six unchecked, and the summary then formats it with
        // convertToMinSec.
        if (isUpdateMode) {
            uncheckAllDurations();
            switch (workingForwardingRule.noAnswerForwardingDelay) {
                case 15000: // 15s No Answer
                    ((CheckBox) findViewById(R.id.ring_duration_15)).setChecked(true);
                    break;
                case 30000: // 30s No Answer
                    ((CheckBox) findViewById(R.id.ring_duration_30)).setChecked(true);
                    break;
                case 45000: // 45s No Answer
                    ((CheckBox) findViewById(R.id.ring_duration_45)).setChecked(true);
                    break;
                case 60000: // 60s No Answer
                    ((CheckBox) findViewById(R.id.ring_duration_60)).setChecked(true);
                    break;
                case 90000: // 90s No Answer
                    ((CheckBox) findViewById(R.id.ring_duration_90)).setChecked(true);
                    break;
                case 120000: // 120s No Answer
                    ((CheckBox) findViewById(R.id.ring_duration_120)).setChecked(true);
                    break;
                default:
                    // Leave all durations unchecked
            }
        }

        // The listeners are attached after the pre-check, so prefilling does not call
        // setNoAnswerDelay.
        initCheckboxDuration();
    }

    private void initCheckboxDuration() {

        ((CheckBox) findViewById(R.id.ring_duration_15)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView, isChecked, 15000));

        ((CheckBox) findViewById(R.id.ring_duration_30)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView, isChecked, 30000));

        ((CheckBox) findViewById(R.id.ring_duration_45)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView, isChecked, 45000));

        ((CheckBox) findViewById(R.id.ring_duration_60)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView, isChecked, 60000));

        ((CheckBox) findViewById(R.id.ring_duration_90)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView, isChecked, 90000));

        ((CheckBox) findViewById(R.id.ring_duration_120)).setOnCheckedChangeListener((buttonView, isChecked) -> setNoAnswerDelay(buttonView, isChecked, 120000));

    }

    /**
     * Makes the six checkboxes behave as single choice. Checking one stores its delay and clears
     * the others, and the last line sets each box to whether its delay is the stored one. Example:
     * with 30000 stored, tapping the checked 30 s box again calls this with false, but the stored
     * value still equals 30000, so the box is re-checked.
     */
    private void setNoAnswerDelay(CompoundButton buttonView, boolean isChecked, int ruleDelay) {

        if (isChecked) {
            workingForwardingRule.noAnswerForwardingDelay = ruleDelay;
            uncheckAllDurations();
        }
        buttonView.setChecked(workingForwardingRule.noAnswerForwardingDelay == ruleDelay);

    }

    private void uncheckAllDurations() {
        ((CheckBox) findViewById(R.id.ring_duration_15)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_30)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_45)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_60)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_90)).setChecked(false);
        ((CheckBox) findViewById(R.id.ring_duration_120)).setChecked(false);
    }

    /**
     * The field's autocomplete starts from the first character and draws suggestions from the
     * shared adapter.
     */
    private void initWhichCallsView() {

        // Which call
        AutoCompleteTextView editTextWhichCall = findViewById(R.id.edit_text_which_call_number);
        editTextWhichCall.setThreshold(1); // will start working from first character
        editTextWhichCall.setAdapter(autoCompleteAdapter); // setting the adapter data into the AutoCompleteTextView

        // Update mode restores the stored filter. An unknown filter code leaves the group with
        // nothing checked.
        if (isUpdateMode) {
            RadioGroup radioGroup = findViewById(R.id.radiogroup_which_call);
            if (mapFwdFilterToWichRadioButton.containsKey(workingForwardingRule.filter)) {
                // "A" with a specific caller is shown as the specific caller choice
                String fwdFilter = (TextUtils.isEmpty(workingForwardingRule.fromASpecificCaller) || !"A".equals(workingForwardingRule.filter)) ? workingForwardingRule.filter : "S";
                int radioButtonIdCheck = mapFwdFilterToWichRadioButton.get(fwdFilter);
                radioGroup.check(radioButtonIdCheck);
                if (radioButtonIdCheck == R.id.call_specific) {
                    findViewById(R.id.layout_which_call_number).setVisibility(View.VISIBLE);
                    // This text is set before the TextWatcher is added, so prefilling does not
                    // rewrite the working copy.
                    editTextWhichCall.setText(workingForwardingRule.fromASpecificCaller);
                }
            }
        } else {
            ((RadioButton) findViewById(R.id.call_all)).setChecked(true);
            // Creation defaults to all calls, with no specific caller.
            workingForwardingRule.filter = "A";
            workingForwardingRule.fromASpecificCaller = "";
        }

        ((RadioGroup) findViewById(R.id.radiogroup_which_call)).setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            switch (checkedId) {
                case R.id.call_all:
                    workingForwardingRule.filter = "A";
                    workingForwardingRule.fromASpecificCaller = "";
                    findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);
                    break;
                case R.id.call_anonymous:
                    workingForwardingRule.filter = "X";
                    workingForwardingRule.fromASpecificCaller = "";
                    findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);
                    break;
                case R.id.call_external:
                    workingForwardingRule.filter = "E";
                    workingForwardingRule.fromASpecificCaller = "";
                    findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);
                    break;
                case R.id.call_internal:
                    workingForwardingRule.filter = "I";
                    workingForwardingRule.fromASpecificCaller = "";
                    findViewById(R.id.layout_which_call_number).setVisibility(View.GONE);
                    break;
                case R.id.call_specific:
                    workingForwardingRule.filter = "A";
                    // Clearing the text goes through the TextWatcher below, which resets
                    // fromASpecificCaller to "" until the user types a number.
                    editTextWhichCall.setText("");
                    findViewById(R.id.layout_which_call_number).setVisibility(View.VISIBLE);
                    break;
                default:
            }
        });

        editTextWhichCall.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The previous pending search is always cancelled. A new one is scheduled only for
                // non-empty text, so clearing the field just cancels.
                String enteredText = editTextWhichCall.getText().toString().toLowerCase(Locale.getDefault());
                stopSearchContact();
                if (enteredText.length() > 0) {
                    startSearchContact(enteredText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit stores the raw text as the specific caller and resets the filter to
                // "A".
                workingForwardingRule.filter = "A";
                workingForwardingRule.fromASpecificCaller = s.toString();
            }
        });

    }

    private void initDestinationView() {

        // Where call
        AutoCompleteTextView editTextWhereContact = (AutoCompleteTextView) findViewById(R.id.edit_text_where_other_contact);
        editTextWhereContact.setThreshold(1); // will start working from first character
        editTextWhereContact.setAdapter(autoCompleteAdapter); // setting the adapter data into the AutoCompleteTextView

        // Update mode maps "ENT_RCPT" to receptionist and "ENT_VM" to voicemail. Any other
        // destination that is not a service is treated as a number and shown in the contact field.
        // A service destination checks no radio.
        if (isUpdateMode) {
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup_where_call);
            switch (workingForwardingRule.destination) {
                case "ENT_RCPT":
                    radioGroup.check(R.id.receptionist);
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    break;
                case "ENT_VM":
                    radioGroup.check(R.id.voicemail);
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    break;
                default:
                    if (!ForwardingRuleConverter.isDestinationAsService(workingForwardingRule.destination)) {
                        radioGroup.check(R.id.other_contact);
                        editTextWhereContact.setText(workingForwardingRule.destination);
                        findViewById(R.id.layout_where_other_contact).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    }
            }
        } else {
            ((RadioButton) findViewById(R.id.voicemail)).setChecked(true);
            // New rules default to voicemail.
            workingForwardingRule.destination = "ENT_VM";
        }

        ((RadioGroup) findViewById(R.id.radiogroup_where_call)).setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.other_contact:
                    // Choosing "other contact" clears the field, and through onTextChanged also
                    // sets destination to "", until a number is typed. Receptionist and voicemail
                    // write their fixed codes instead.
                    editTextWhereContact.setText("");
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.VISIBLE);
                    break;
                case R.id.receptionist:
                    workingForwardingRule.destination = "ENT_RCPT";
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    break;
                case R.id.voicemail:
                    workingForwardingRule.destination = "ENT_VM";
                    findViewById(R.id.layout_where_other_contact).setVisibility(View.GONE);
                    break;
                default:
            }
        });

        // This will fire when text is entered into the AutoCompleteTextView
        editTextWhereContact.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String enteredText = editTextWhereContact.getText().toString().toLowerCase(Locale.getDefault());
                stopSearchContact();
                if (enteredText.length() > 0) {
                    startSearchContact(enteredText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit overwrites destination with the raw field text, replacing any fixed
                // code chosen earlier.
                workingForwardingRule.destination = s.toString();
            }
        });
    }

    /**
     * Sets up three optional filters: one excluded caller number, called-number types and presence
     * states. Each has a switch whose off state clears its value in the working copy.
     */
    private void initOptionalSettingsView() {

        //Do not forward if the call originates from number below
        AutoCompleteTextView autoCompleteTextView = findViewById(R.id.edit_text_exclude_number);
        autoCompleteTextView.setThreshold(1); // will start working from first character
        autoCompleteTextView.setAdapter(autoCompleteAdapter); // setting the adapter data into the AutoCompleteTextView
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String enteredText = autoCompleteTextView.getText().toString().toLowerCase(Locale.getDefault());
                stopSearchContact();
                if (enteredText.length() > 0) {
                    startSearchContact(enteredText);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The excluded number is written only when the field loses focus, and only when it is
        // non-empty. Turning the switch off is what clears it.
        autoCompleteTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!TextUtils.isEmpty(autoCompleteTextView.getText().toString())) {
                    workingForwardingRule.excludedNumbers = autoCompleteTextView.getText().toString();
                }
            }
        });
        String excludedNumber = workingForwardingRule.excludedNumbers;

        // The text is set before the switch listener exists. Setting the switch afterwards lets
        // the listener reveal the field when a stored number is present.
        autoCompleteTextView.setText(excludedNumber);

        ((SwitchCompat) findViewById(R.id.option_exclude_number)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            autoCompleteTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            // Turning the switch off empties both the field and the stored value, so a hidden
            // number is never saved.
            if (!isChecked) {
                autoCompleteTextView.setText("");
                workingForwardingRule.excludedNumbers = "";
            }
        });

        ((SwitchCompat) findViewById(R.id.option_exclude_number)).setChecked(!TextUtils.isEmpty(excludedNumber));

        // Specific numbers


        resetSpecificNumber();
        if (workingForwardingRule.filtersOnTargetNumber != null && workingForwardingRule.filtersOnTargetNumber.length > 0) {
            for (String filter : workingForwardingRule.filtersOnTargetNumber) {
                switch (filter) {
                    case "PLMN":
                        ((CheckBox) findViewById(R.id.specific_PLMN)).setChecked(true);
                        break;
                    case "EXT":
                        ((CheckBox) findViewById(R.id.specific_extension)).setChecked(true);
                        break;
                    case "PSTN":
                        ((CheckBox) findViewById(R.id.specific_PSTN)).setChecked(true);
                        break;
                    default:
                        // No match
                        break;
                }
            }
        }

        // Click listeners are used rather than checked-change listeners, so programmatic resets do
        // not rebuild the array. Each click rebuilds the whole array from the three boxes in the
        // fixed order EXT, PSTN, PLMN, whatever order they were clicked in.
        View.OnClickListener onClickListener = v -> {
            workingForwardingRule.filtersOnTargetNumber = null;
            List<String> specificNumberList = new ArrayList<>(0);
            if (((CheckBox) findViewById(R.id.specific_extension)).isChecked()) {
                specificNumberList.add("EXT");
            }
            if (((CheckBox) findViewById(R.id.specific_PSTN)).isChecked()) {
                specificNumberList.add("PSTN");
            }
            if (((CheckBox) findViewById(R.id.specific_PLMN)).isChecked()) {
                specificNumberList.add("PLMN");
            }
            workingForwardingRule.filtersOnTargetNumber = specificNumberList.toArray(new String[0]);
        };

        findViewById(R.id.specific_extension).setOnClickListener(onClickListener);
        findViewById(R.id.specific_PSTN).setOnClickListener(onClickListener);
        findViewById(R.id.specific_PLMN).setOnClickListener(onClickListener);


        ((SwitchCompat) findViewById(R.id.option_specific_number)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            findViewById(R.id.container_option_specific_number).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (!isChecked) {
                resetSpecificNumber();
                // Switching off stores an empty array rather than null. Both mean "no filter" to
                // the summary and to the switch's initial state.
                workingForwardingRule.filtersOnTargetNumber = new String[0];
            }

        });

        ((SwitchCompat) findViewById(R.id.option_specific_number)).setChecked(workingForwardingRule.filtersOnTargetNumber != null && workingForwardingRule.filtersOnTargetNumber.length > 0);

        // Specific presence
        initPresenceStateOptions();

        ((SwitchCompat) findViewById(R.id.option_specific_presence)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            findViewById(R.id.container_presence_state).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (!isChecked) {
                // Unchecking the boxes fires their listeners, which remove entries. The list is
                // then replaced with a new empty one anyway.
                unCheckAllPresences();
                workingForwardingRule.presenceStateFilter = new ArrayList<String>(0);
            }
        });

        ((SwitchCompat) findViewById(R.id.option_specific_presence)).setChecked(!(workingForwardingRule.presenceStateFilter == null || workingForwardingRule.presenceStateFilter.size() <= 0));

    }

    private void resetSpecificNumber() {
        ((CheckBox) findViewById(R.id.specific_extension)).setChecked(false);
        ((CheckBox) findViewById(R.id.specific_PSTN)).setChecked(false);
        ((CheckBox) findViewById(R.id.specific_PLMN)).setChecked(false);
    }

    private void initPresenceStateOptions() {
        // Prefilling happens only in update mode and before the listeners are attached, so it does
        // not change presenceStateFilter.
        if (isUpdateMode) {
            unCheckAllPresences();

            for (String presence : workingForwardingRule.presenceStateFilter) {

                // The group values "$professionalActivity" and "$personalActivity" check every box
                // in their group. Any other value is looked up as a single box, and an id of -1
                // means no box matches.
                if ("$professionalActivity".equals(presence)) {
                    ((CheckBox) findViewById(R.id.state_available)).setChecked(true);
                    ((CheckBox) findViewById(R.id.state_working)).setChecked(true);
                    ((CheckBox) findViewById(R.id.state_meeting)).setChecked(true);
                    ((CheckBox) findViewById(R.id.state_training)).setChecked(true);
                    ((CheckBox) findViewById(R.id.state_travelling)).setChecked(true);
                    ((CheckBox) findViewById(R.id.state_lunch)).setChecked(true);
                } else if ("$personalActivity".equals(presence)) {
                    ((CheckBox) findViewById(R.id.state_away)).setChecked(true);
                    ((CheckBox) findViewById(R.id.state_sick)).setChecked(true);
                    ((CheckBox) findViewById(R.id.state_vacation)).setChecked(true);
                }
                int id = ForwardingRuleConverter.getResourceId(presence);
                if (id != -1) {
                    ((CheckBox) findViewById(id)).setChecked(true);
                }

            }
        }

        ((CheckBox) findViewById(R.id.state_available)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$professionalActivity$atDesk$available"));

        ((CheckBox) findViewById(R.id.state_working)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$professionalActivity$atDesk$working"));

        ((CheckBox) findViewById(R.id.state_meeting)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$professionalActivity$notAtDesk$meeting$customerMeeting"));

        ((CheckBox) findViewById(R.id.state_training)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$professionalActivity$notAtDesk$meeting$courseTraining"));

        ((CheckBox) findViewById(R.id.state_travelling)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$professionalActivity$notAtDesk$travelling"));

        ((CheckBox) findViewById(R.id.state_lunch)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$professionalActivity$notAtDesk$lunch"));

        ((CheckBox) findViewById(R.id.state_away)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$personalActivity$away"));

        ((CheckBox) findViewById(R.id.state_sick)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$personalActivity$sick"));

        ((CheckBox) findViewById(R.id.state_vacation)).setOnCheckedChangeListener((buttonView, isChecked) -> updatePresenceStateFilter(isChecked, "$personalActivity$holidays"));
    }

    /**
     * Adds or removes one presence path and keeps the list free of duplicates. Example: checking
     * "available" when it is already listed finds index 0 or more and adds nothing.
     */
    private void updatePresenceStateFilter(boolean check, String presenceState) {
        int index = workingForwardingRule.presenceStateFilter.indexOf(presenceState);
        if (check && index == -1) {
            // Add
            workingForwardingRule.presenceStateFilter.add(presenceState);
        }
        if (!check && index != -1) {
            // Remove
            workingForwardingRule.presenceStateFilter.remove(index);
        }
    }

    private void unCheckAllPresences() {
        ((CheckBox) findViewById(R.id.state_available)).setChecked(false);
        ((CheckBox) findViewById(R.id.state_working)).setChecked(false);
        ((CheckBox) findViewById(R.id.state_meeting)).setChecked(false);
        ((CheckBox) findViewById(R.id.state_training)).setChecked(false);
        ((CheckBox) findViewById(R.id.state_travelling)).setChecked(false);
        ((CheckBox) findViewById(R.id.state_lunch)).setChecked(false);
        // Personal
        ((CheckBox) findViewById(R.id.state_away)).setChecked(false);
        ((CheckBox) findViewById(R.id.state_sick)).setChecked(false);
        ((CheckBox) findViewById(R.id.state_vacation)).setChecked(false);
    }

    // ==== > Save rule
    private void initSaveRuleView() {

        // The clear button empties the name field through clearForwardingName.
        findViewById(R.id.button_clear_forwarding_name).setOnClickListener(this::clearForwardingName);

        // Update mode shows the rule's label, or its displayLabel when the label is null. The text
        // is set before the watcher is added, so the working label keeps the value copied from the
        // rule.
        if (isUpdateMode) {
            ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText(mForwardingRule.label == null ? mForwardingRule.displayLabel : mForwardingRule.label);
        } else {
            ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText("");
        }

        ((EditText) findViewById(R.id.edit_text_forwarding_name)).addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the field has text. In creation mode the name
                // is mirrored into the service working copy so either save path carries it.
                findViewById(R.id.button_clear_forwarding_name).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                workingForwardingRule.label = s.toString();
                if (isCreationMode) {
                    workingServiceForwardingRule.label = s.toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A one-element array lets the lambda write the value. Keyboard height is the root view
        // height minus the visible frame height, in pixels. Example: root 1920 and visible 1100
        // give 820, above 250, so the keyboard counts as open.
        final int[] keyboardHeight = {0};
        findViewById(R.id.forwarding_scrollview).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect outRect = new Rect();
            findViewById(R.id.forwarding_scrollview).getWindowVisibleDisplayFrame(outRect);

            keyboardHeight[0] = findViewById(R.id.forwarding_scrollview).getRootView().getHeight() - (outRect.bottom - outRect.top);

            // The spacer is toggled only on the last step, the name step, where the keyboard would
            // otherwise cover the field.
            if (stepNumbersView.getCurrentStep() == stepNumbersView.getMaxStep()) {
                findViewById(R.id.fix_scroll_small_screen).setVisibility(keyboardHeight[0] > 250 ? View.VISIBLE : View.GONE);
            }
            // Scrolling to the bottom keeps the name field and save bar visible while the keyboard
            // is open.
            if (keyboardHeight[0] > 250) {
                // To fix issue on small screen i force the scroll at the bottom of the view
                ((ScrollView) findViewById(R.id.forwarding_scrollview)).smoothScrollTo(0, findViewById(R.id.forwarding_scrollview).getBottom());
            }
        });


        // Back from the name step hides the spacer, because the layout listener only toggles it on
        // the last step.
        findViewById(R.id.forwarding_name_back).setOnClickListener(v -> {
            Ui.hideSoftKeyboard(findViewById(R.id.forwarding_scrollview));
            findViewById(R.id.fix_scroll_small_screen).setVisibility(View.GONE);
            stepNumbersView.stepBack();
            updateView(stepNumbersView.getCurrentStep());
        });

        findViewById(R.id.forwarding_save).setOnClickListener(v -> {
            Ui.hideSoftKeyboard(findViewById(R.id.forwarding_scrollview));
            // A name that is empty after trimming is rejected. Clearing the field goes through the
            // watcher, so the working label becomes "".
            if (TextUtils.isEmpty(workingForwardingRule.label.trim())) {
                ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText("");
                ErrorManager.showPopup(App.getAppContext(), R.string.forwarding_activity_error_label, "", ErrorManager.ErrorLevel.WARNING);
            } else {
                // The overlay is filled before it is shown, so it always reflects the current
                // working copy.
                populateConfirmRuleCreation();
                showConfirmRuleCreation(true);
            }
        });

        findViewById(R.id.dialog_create_rule_cancel).setOnClickListener(v -> showConfirmRuleCreation(false));
        findViewById(R.id.dialog_create_rule_close).setOnClickListener(v -> showConfirmRuleCreation(false));
        // Only this overlay button actually saves. Cancel and close just hide the overlay.
        findViewById(R.id.dialog_create_rule_save).setOnClickListener(v -> saveForwarding());
    }

    /**
     * The overlay and the dialog are always shown and hidden together.
     */
    private void showConfirmRuleCreation(boolean b) {
        findViewById(R.id.overlay_dialog_create_rule).setVisibility(b ? View.VISIBLE : View.GONE);
        findViewById(R.id.dialog_create_rule).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void populateConfirmRuleCreation() {

        ((TextView) findViewById(R.id.dialog_create_rule_title)).setText(isCreationMode ? R.string.forwarding_rule_dialog_create_title : R.string.forwarding_rule_dialog_update_title);
        ((TextView) findViewById(R.id.dialog_create_rule_description)).setText(getString(isCreationMode ? R.string.forwarding_rule_dialog_create_description_title : R.string.forwarding_rule_dialog_update_description_title, workingForwardingRule.label));
        ((Button) findViewById(R.id.dialog_create_rule_save)).setText(isCreationMode ? R.string.forwarding_rule_dialog_create_button : R.string.forwarding_rule_dialog_update_button);


        // For the services type the description is replaced with the service destination label,
        // and the detail text is left unchanged.
        if (selectedRuleType == RULE_TYPE_SERVICES) {
            ((TextView) findViewById(R.id.dialog_create_rule_description)).setText(ForwardingRuleConverter.getForwardingDestinationLabel(this, workingForwardingRule.destination));
        } else {
            ((TextView) findViewById(R.id.dialog_create_rule_detail)).setText(formatDialogDetailRuleContent());
        }
    }

    /**
     * Builds a multi-line summary of the working copy, one line per set field, each ending with a
     * newline. Fields that are empty or null add nothing.
     */
    private String formatDialogDetailRuleContent() {
        String msg = "";

        // On the read-only path no button has set selectedRuleType, so it is derived here from
        // forwardType. This also changes the field for later use.
        if (selectedRuleType == -1 && !TextUtils.isEmpty(workingForwardingRule.forwardType)) {
            // Derive the rule type from the forward type of an existing rule
            if ("NA".equals(workingForwardingRule.forwardType)) {
                selectedRuleType = RULE_TYPE_NO_ANSWER;
            } else if ("OB".equals(workingForwardingRule.forwardType)) {
                selectedRuleType = RULE_TYPE_BUSY;
            } else if ("UR".equals(workingForwardingRule.forwardType)) {
                selectedRuleType = RULE_TYPE_UNREACHABLE;
            } else if ("AL".equals(workingForwardingRule.forwardType)) {
                selectedRuleType = RULE_TYPE_ALWAYS;
            }
        }

        switch (selectedRuleType) {
            case RULE_TYPE_NO_ANSWER:
                msg += getString(R.string.forwarding_rule_not_answer_button);
                msg += " ";
                // The six standard delays use fixed strings. Any other value in milliseconds is
                // converted to seconds and formatted. Example: 20000 becomes 20, shown as "20 s".
                switch (workingForwardingRule.noAnswerForwardingDelay) {
                    case 15000: // 15s No Answer
                        msg += getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_15));
                        break;
                    case 30000: // 30s No Answer
                        msg += getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_30));
                        break;
                    case 45000: // 45s No Answer
                        msg += getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_45));
                        break;
                    case 60000: // 60s No Answer
                        msg += getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_60));
                        break;
                    case 90000: // 90s No Answer
                        msg += getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_90));
                        break;
                    case 120000: // 120s No Answer
                        msg += getString(R.string.forwarding_rule_dialog_no_answering, getString(R.string.forwarding_when_NA_delay_120));
                        break;
                    default:
                        msg += getString(R.string.forwarding_rule_dialog_no_answering, convertToMinSec(workingForwardingRule.noAnswerForwardingDelay / 1000));
                        break;
                }
                msg += "\n";
                break;
            case RULE_TYPE_BUSY:
                msg += getString(R.string.forwarding_rule_busy_button);
                msg += "\n";
                break;
            case RULE_TYPE_UNREACHABLE:
                msg += getString(R.string.forwarding_rule_unreachable_button);
                msg += "\n";
                break;
            case RULE_TYPE_ALWAYS:
                msg += getString(R.string.forwarding_rule_always_button);
                msg += "\n";
                break;
            // The services type and an unset type produce no type line.
            default:

        }

        // Only known filter codes produce a line. "A" with a caller, and "S", match no branch here
        // because the caller gets its own line below.
        if (!TextUtils.isEmpty(workingForwardingRule.filter) && mapFwdFilterToWichRadioButton.containsKey(workingForwardingRule.filter)) {
            String displayableFilter = "";
            if ("A".equals(workingForwardingRule.filter) && TextUtils.isEmpty(workingForwardingRule.fromASpecificCaller)) {
                displayableFilter = getString(R.string.forwarding_which_A_text);
            } else if ("X".equals(workingForwardingRule.filter)) {
                displayableFilter = getString(R.string.forwarding_which_X_text);
            } else if ("E".equals(workingForwardingRule.filter)) {
                displayableFilter = getString(R.string.forwarding_which_E_text);
            } else if ("I".equals(workingForwardingRule.filter)) {
                displayableFilter = getString(R.string.forwarding_which_I_text);
            }
            if (!TextUtils.isEmpty(displayableFilter)) {
                msg += getString(R.string.forwarding_rule_dialog_wich_calls_forwarded, displayableFilter);
                msg += "\n";
            }
        }

        // The specific caller reuses the which-calls string with the number as its argument.
        if (!TextUtils.isEmpty(workingForwardingRule.fromASpecificCaller)) {
            msg += getString(R.string.forwarding_rule_dialog_wich_calls_forwarded, workingForwardingRule.fromASpecificCaller);
            msg += "\n";
        }
        if (!TextUtils.isEmpty(workingForwardingRule.destination)) {
            // The destination is shown through the converter's label, so fixed codes such as
            // voicemail appear as readable text.
            msg += getString(R.string.forwarding_rule_dialog_where_calls_forwarded, ForwardingRuleConverter.getForwardingDestinationLabel(this, workingForwardingRule.destination));
            msg += "\n";
        }

        // Presences
        if (workingForwardingRule.presenceStateFilter != null && workingForwardingRule.presenceStateFilter.size() > 0) {
            // Each presence value becomes one or more labels, each followed by ", ". Group values
            // expand to every state in the group, and anything else goes through
            // getDisplayableLabel.
            StringBuilder presenceStateAsString = new StringBuilder();

            for (String presence : workingForwardingRule.presenceStateFilter) {
                if ("$professionalActivity".equals(presence)) {
                    presenceStateAsString.append(getString(R.string.text_presenceState_AVAILABLE)).append(", ");
                    presenceStateAsString.append(getString(R.string.text_presenceState_WORKING)).append(", ");
                    presenceStateAsString.append(getString(R.string.text_presenceState_CUSTOMER_MEETING)).append(", ");
                    presenceStateAsString.append(getString(R.string.text_presenceState_COURSE_TRAINING)).append(", ");
                    presenceStateAsString.append(getString(R.string.text_presenceState_TRAVELLING)).append(", ");
                    presenceStateAsString.append(getString(R.string.text_presenceState_LUNCH)).append(", ");
                } else if ("$personalActivity".equals(presence)) {
                    // Personal
                    presenceStateAsString.append(getString(R.string.text_presenceState_AWAY)).append(", ");
                    presenceStateAsString.append(getString(R.string.text_presenceState_SICK)).append(", ");
                    presenceStateAsString.append(getString(R.string.text_presenceState_HOLIDAYS)).append(", ");
                } else {
                    presenceStateAsString.append(ForwardingRuleConverter.getDisplayableLabel(this, presence)).append(", ");
                }

            }

            if (!TextUtils.isEmpty(presenceStateAsString.toString())) {
                // The trailing separator is removed in two steps: the space, then the comma.
                // Example: "Away, Sick, " becomes "Away, Sick," and then "Away, Sick".
                presenceStateAsString = presenceStateAsString.toString().endsWith(" ") ? new StringBuilder(presenceStateAsString.substring(0, presenceStateAsString.length() - 1)) : presenceStateAsString;
                msg += getString(R.string.forwarding_rule_dialog_presence_calls_forwarded, (presenceStateAsString.toString().endsWith(",") ? new StringBuilder(presenceStateAsString.substring(0, presenceStateAsString.length() - 1)) : presenceStateAsString).toString());
                msg += "\n";
            }
        }


        // Filter on called number
        if (workingForwardingRule.filtersOnTargetNumber != null && workingForwardingRule.filtersOnTargetNumber.length > 0) {
            // Target number codes are listed in stored order. Unknown codes add nothing, so the
            // builder can end up empty and the line is then skipped.
            StringBuilder filtersOnTargetNumberAsString = new StringBuilder();
            for (String filtersOnTargetNumber : workingForwardingRule.filtersOnTargetNumber) {
                switch (filtersOnTargetNumber) {
                    case "EXT":
                        filtersOnTargetNumberAsString.append(getString(R.string.forwarding_rule_SPECIFIC_EXTENSION)).append(", ");
                        break;
                    case "PSTN":
                        filtersOnTargetNumberAsString.append(getString(R.string.forwarding_rule_SPECIFIC_PSTN)).append(", ");
                        break;
                    case "PLMN":
                        filtersOnTargetNumberAsString.append(getString(R.string.forwarding_rule_SPECIFIC_PLMN)).append(", ");
                        break;
                    default:
                        // No match
                }
            }

            if (!TextUtils.isEmpty(filtersOnTargetNumberAsString.toString())) {
                // The same two-step trim of the trailing ", " as for presences.
                filtersOnTargetNumberAsString = filtersOnTargetNumberAsString.toString().endsWith(" ") ? new StringBuilder(filtersOnTargetNumberAsString.substring(0, filtersOnTargetNumberAsString.length() - 1)) : filtersOnTargetNumberAsString;
                msg += getString(R.string.forwarding_rule_dialog_oncalledype_only, (filtersOnTargetNumberAsString.toString().endsWith(",") ? new StringBuilder(filtersOnTargetNumberAsString.substring(0, filtersOnTargetNumberAsString.length() - 1)) : filtersOnTargetNumberAsString).toString());
                msg += "\n";
            }

        }

        // Shows the excluded number as stored, which the exclude field writes on focus loss.
        if (!TextUtils.isEmpty(workingForwardingRule.excludedNumbers)) {
            msg += getString(R.string.forwarding_rule_dialog_exclude_calls_forwarded, workingForwardingRule.excludedNumbers);
            msg += "\n";
        }

        return msg;

    }

    /**
     * Services submit the separate service working copy. Otherwise creation mode calls create and
     * update mode calls update on the original rule. Both paths close the activity right after the
     * call.
     */
    private void saveForwarding() {
        if (selectedRuleType == RULE_TYPE_SERVICES) {
            ForwardingRule.create(workingServiceForwardingRule);
            finish();
        } else {
            if (isCreationMode) {
                ForwardingRule.create(workingForwardingRule);
            } else {
                mForwardingRule.update(workingForwardingRule);
            }
            finish();
        }
    }

    /**
     * Setting empty text goes through the name watcher, which resets the working label and hides
     * the clear button again.
     */
    private void clearForwardingName(View view) {
        ((EditText) findViewById(R.id.edit_text_forwarding_name)).setText("");
        findViewById(R.id.edit_text_forwarding_name).clearFocus();
        findViewById(R.id.button_clear_forwarding_name).setVisibility(View.GONE);
        Ui.hideSoftKeyboard(findViewById(R.id.edit_text_forwarding_name));
    }


    // Delayed search feature


    private void startSearchContact(String query) {
        // The context is captured here because the task runs on the Timer's background thread.
        final Context context = getBaseContext();
        // One Timer is created and reused for all fields. Each call schedules one new single-use
        // task 800 ms out. Example: typing "a" then "b" quickly cancels the "a" task, and only
        // "ab" is fetched.
        if (timer == null) {
            timer = new Timer("FwdRuleActivitySearchTimer");
        }

        searchTask = new TimerTask() {
            @Override
            public void run() {
                // The fetch result is not returned here. It arrives as a Contacts event in
                // onMessageEvent.
                Contacts.fetchSearchNoRealtime(context, query);
            }
        };

        timer.schedule(searchTask, SEARCH_QUERY_TIMER);
    }

    /**
     * Cancelling only prevents a task that has not started yet. It is a no-op when nothing is
     * pending.
     */
    private void stopSearchContact() {
        if (searchTask == null) {
            return;
        }
        // Stop old task
        searchTask.cancel();
        searchTask = null;
    }

    /**
     * Delivery on the main thread is needed because this method updates views and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(Contacts contactsEvent) {
        if (contactsEvent == null) {
            return;
        }

        // Failed fetches and empty results leave the current suggestions unchanged.
        if (!contactsEvent.failedFetch && (contactsEvent.items != null) && (contactsEvent.items.length > 0)) {
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.edit_text_which_call_number);
            AutoCompleteTextView autoCompleteTextViewWdere = (AutoCompleteTextView) findViewById(R.id.edit_text_where_other_contact);
            String enteredText = "";
            // The filter text comes from whichever of the two fields has focus. If neither has
            // focus, including when the excluded-number field is being edited, the adapter is
            // filtered with "".
            if (autoCompleteTextView.hasFocus()) {
                enteredText = autoCompleteTextView.getText().toString();
            } else if (autoCompleteTextViewWdere.hasFocus()) {
                enteredText = autoCompleteTextViewWdere.getText().toString();
            }

            // The list is replaced first, then filtered, so suggestions reflect the newest results
            // for the text now in the field.
            autoCompleteAdapter.updateList(new ArrayList<>(Arrays.asList(contactsEvent.items)));
            autoCompleteAdapter.getFilter().filter(enteredText, null);
        }
    }

    private void destroyTimer() {
        if (timer == null) {
            return;
        }
        // Timer.cancel discards all scheduled tasks. Setting the field to null means a later
        // search would create a fresh Timer.
        timer.cancel();
        timer = null;
    }

    /**
     * Formats a duration given in seconds. Both parts are below 60, so the byte casts keep them
     * intact, and minutes are taken modulo 60. Examples: 20 gives "20 s", 120 gives "2 min", 75
     * gives "1 min 15 s".
     */
    private static String convertToMinSec(int duration) {
        byte sec = (byte) (duration % 60);
        byte min = (byte) ((duration / 60) % 60);
        if (min == 0) {
            return sec + " s";
        } else if (min >= 1 && sec == 0) {
            return min + " min";
        } else {
            return min + " min " + sec + " s";
        }

    }
}
