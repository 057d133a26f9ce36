/*
 * Dial pad screen: keypad buttons and a paste button fill one edit field, and the call button's
 * click listener is rebuilt from that text on every edit and every CallState event. When launched
 * with an extras bundle whose PICKABLE_CONTACT is true, the typed number adds a party to,
 * redirects, or starts a new call alongside the call named by PICKABLE_CALLID. Otherwise it starts
 * a call, or, when the first ongoing call supports action 406, posts a ShowCallDialogMessage that
 * this activity itself shows. A chooser dialog picks a caller ID; setCallerId pushes it before
 * dialing when it differs from the profile snapshot in savedOriginalCallerId, and resetCallerId
 * restores that snapshot after EXPIRATION_CALLERID_MILLIS. The snapshot only exists once
 * displayCallerIDFromProfile has run, so setCallerId returns false before then.
 */
package com.galvevik.vera.ui.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.ui.views.AppBottomView;
import com.galvevik.vera.ui.views.CallDialog;
import com.galvevik.vera.ui.views.CallerIdChooserDialogFragment;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialActivity extends BaseActivity {

    private static final String TAG_FRAGMENT_CALLER_ID_CHOOSER = "callerIdChooser";
    /**
     * 15 * 1000 = 15000 ms, the delay before resetCallerId restores the profile's caller ID after
     * a call made with a changed one.
     */
    private static final long EXPIRATION_CALLERID_MILLIS = 15 * 1000;
    /**
     * Non-null only when the launch extras had PICKABLE_CONTACT true; onMessageEvent sets it back
     * to null once the referenced call no longer exists, switching the screen to plain dialing.
     */
    public Bundle pickableBundle = null;
    /**
     * Latest call list from a CallState event; stays null until the first event with a non-null
     * state arrives.
     */
    private List<Call> mCallsOngoing = null;
    // Caller ID last picked in the chooser dialog.
    private CallerId.Call mSelectedCallerId = null;
    /**
     * Created lazily by showDialog and reused across showings; its selection and isCanceled flag
     * are read on window focus and again before dialing.
     */
    private CallerIdChooserDialogFragment callerIdChooserDialogFragment;
    /**
     * Snapshot of the profile's restUri and hideCallerID taken by displayCallerIDFromProfile;
     * setCallerId compares the chooser selection against it and resetCallerId writes it back.
     */
    private CallerId.Call savedOriginalCallerId = null;
    private ClipboardManager clipboard;
    /**
     * True when the profile's customCallerIDChoice is "FromPresenceState"; it fills empty display
     * fields from the profile and makes resetCallerId send a null restUri and reapply that choice.
     */
    boolean basedOnPresenceState = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSelectedCallerId = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserProfile.fetch(this, false);
        setContentView(R.layout.activity_dial);
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        initializePasteButton();
        initializeDialField();
        initializeKeypad();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A bundle without PICKABLE_CONTACT true is dropped, so pickableBundle stays null and
            // the screen behaves as a plain dialer.
            if (!bundle.getBoolean("PICKABLE_CONTACT", false)) {
                bundle = null;
            }
            pickableBundle = bundle;
            if (bundle != null) {
                // updateTitle reads pickableBundle, so it must run after the assignment above.
                updateTitle();
                ((AppBottomView) findViewById(R.id.keypad_bottom_view)).setPickableBundle(bundle);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.dial_field).clearFocus();
    }

    private void updateTitle() {
        TextView mTextView = findViewById(R.id.dial_title);
        String string;
        // "new_call" shows PICKABLE_DATA as given; a missing or unknown PICKABLE_ACTION falls back
        // to the keypad explanation text.
        switch (pickableBundle.getString("PICKABLE_ACTION", "")) {
            case "addParty":
                string = getResources().getString(R.string.dialpad_title_addParty);
                break;
            case "redirect":
                string = getResources().getString(R.string.dialpad_title_redirect);
                break;
            case "new_call":
                string = pickableBundle.getString("PICKABLE_DATA");
                break;
            default:
                string = getResources().getString(R.string.explanation_icon_keypad);
                break;
        }
        mTextView.setText(string);
    }

    private void initializeDialField() {
        EditText dialField = ((EditText) findViewById(R.id.dial_field));
        dialField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The call button is shown at half opacity while the field is empty, and the paste
                // icon only appears while the field is empty and the clipboard holds a clip.
                findViewById(R.id.item_call).setAlpha(charSequence.length() > 0 ? 1.0f : 0.5f);
                findViewById(R.id.icon_paste).setVisibility(charSequence.length() <= 0 && clipboard.hasPrimaryClip() ? View.VISIBLE : View.GONE);
                // Keypad and paste input replace the whole text through setText, so the cursor is
                // moved back to the end after each change.
                dialField.setSelection(dialField.getText().length());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each listener captures the number as it was when built, so it is rebuilt after
                // every edit; without this the button would dial a stale number.
                setCallButtonClickListener();
            }
        });
        // The system keyboard does not open on focus, so input comes only from the on-screen
        // keypad and the paste button.
        dialField.setShowSoftInputOnFocus(false);
    }

    private void initializeKeypad() {
        findViewById(R.id.item_1).setOnClickListener(view -> addText("1"));
        findViewById(R.id.item_2).setOnClickListener(view -> addText("2"));
        findViewById(R.id.item_3).setOnClickListener(view -> addText("3"));
        findViewById(R.id.item_4).setOnClickListener(view -> addText("4"));
        findViewById(R.id.item_5).setOnClickListener(view -> addText("5"));
        findViewById(R.id.item_6).setOnClickListener(view -> addText("6"));
        findViewById(R.id.item_7).setOnClickListener(view -> addText("7"));
        findViewById(R.id.item_8).setOnClickListener(view -> addText("8"));
        findViewById(R.id.item_9).setOnClickListener(view -> addText("9"));
        findViewById(R.id.item_star).setOnClickListener(view -> addText("*"));
        findViewById(R.id.item_0).setOnClickListener(view -> addText("0"));
        findViewById(R.id.item_sharp).setOnClickListener(view -> addText("#"));
        // Long presses add secondary symbols: star gives ",", zero gives "+", sharp gives ";".
        // Returning true consumes the event so the normal click does not also add its character.
        findViewById(R.id.item_star).setOnLongClickListener(view -> {
            addText(",");
            return true;
        });
        findViewById(R.id.item_0).setOnLongClickListener(view -> {
            addText("+");
            return true;
        });
        findViewById(R.id.item_sharp).setOnLongClickListener(view -> {
            addText(";");
            return true;
        });
        // A tap deletes the last character; a long press empties the field.
        findViewById(R.id.item_delete).setOnClickListener(view -> removeText());
        findViewById(R.id.item_delete).setOnLongClickListener(view -> {
            clearText();
            return true;
        });
    }

    private void initializePasteButton() {
        findViewById(R.id.icon_paste).setOnClickListener((view) -> {
            // Paste only acts on an empty field; otherwise the tap does nothing.
            if (((EditText) findViewById(R.id.dial_field)).getText().length() == 0) {
                ClipData clipboardData = clipboard.getPrimaryClip();
                // A clip with no first item or no text in it is ignored and the field stays empty.
                if (clipboardData == null || clipboardData.getItemAt(0) == null || clipboardData.getItemAt(0).getText() == null) {
                    return;
                }
                ((EditText) findViewById(R.id.dial_field)).setText(normalizePhoneNumber(clipboardData.getItemAt(0).getText().toString()));
                findViewById(R.id.icon_paste).setVisibility(View.GONE);
            }
        });
        // Initial paste icon visibility is set 100 ms later on the main thread, from whether the
        // clipboard holds a clip then; later updates come from the text watcher.
        new Handler(Looper.getMainLooper()).postDelayed(() -> findViewById(R.id.icon_paste).setVisibility(clipboard.hasPrimaryClip() ? View.VISIBLE : View.GONE), 100);
    }

    /**
     * setText fires the text watcher, which rebuilds the call button listener with the new number.
     */
    private void addText(String _newValuePart) {
        String newText = ((EditText) findViewById(R.id.dial_field)).getText().toString() + _newValuePart;
        ((EditText) findViewById(R.id.dial_field)).setText(newText);
    }

    private void removeText() {
        String oldText = ((EditText) findViewById(R.id.dial_field)).getText().toString();
        // Deleting on an empty field is a no-op; otherwise one character is dropped, e.g. "123"
        // becomes "12".
        if (oldText.length() == 0) {
            return;
        }
        String newText = oldText.substring(0, oldText.length() - 1);
        ((EditText) findViewById(R.id.dial_field)).setText(newText);
    }

    private void clearText() {
        ((EditText) findViewById(R.id.dial_field)).setText("");
    }

    /**
     * Sticky, so the most recent CallState is delivered as soon as this subscriber is registered;
     * MAIN thread mode keeps the view access below on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState _calls) {
        if (pickableBundle != null) {
            String pickableCallId = pickableBundle.getString("PICKABLE_CALLID");
            // The target call is looked up through CallState.initialize(), not the event argument.
            // If it has ended, the screen leaves pickable mode; clearing the field then triggers
            // the watcher, which rebuilds the listener for plain dialing.
            Call pickableCall = CallState.initialize().getCall(pickableCallId);
            if (pickableCall == null) {
                pickableBundle = null;
                ((EditText) findViewById(R.id.dial_field)).setText("");
                ((TextView) findViewById(R.id.dial_title)).setText(getResources().getString(R.string.explanation_icon_keypad));
            }
        }

        // A null event keeps the previous call list and listener.
        if (_calls != null) {
            mCallsOngoing = _calls.getCalls();
            setCallButtonClickListener();
        }
    }

    /**
     * Picks one of three listeners: pickable mode, ongoing calls whose first entry supports action
     * 406, or a plain new call. The typed number is read once here and captured by whichever
     * lambda is installed.
     */
    private void setCallButtonClickListener() {
        EditText dialField = ((EditText) findViewById(R.id.dial_field));
        String phoneNumberToCall = (dialField != null && dialField.getText() != null) ? dialField.getText().toString() : "";
        View drawerContainer = findViewById(R.id.dial_container);
        if (pickableBundle != null) {
            String callId = pickableBundle.getString("PICKABLE_CALLID", null);
            Call pickableCall = CallState.initialize().getCall(callId);
            // When the target call is gone the previous listener is left in place.
            if (pickableCall == null) {
                Logger.w("Unexpected. No call to handle. ");
                return;
            }
            boolean isRedirect = "redirect".equals(pickableBundle.getString("PICKABLE_ACTION", ""));
            if (isRedirect) {
                // In redirect mode the dimming rule from the text watcher is applied again on each
                // rebuild.
                findViewById(R.id.item_call).setAlpha(dialField != null && dialField.getText().toString().length() > 0 ? 1.0f : 0.5f);
            }
            findViewById(R.id.item_call).setOnClickListener((view) -> {
                FirebaseHandler.logAnalytics(view.getContext(), "dial_view_click_call");
                if (pickableCall == null) {
                    Logger.w("Unexpected. No call to handle. ");
                    return;
                }
                if (phoneNumberToCall.isEmpty()) {
                    return;
                }

                // Typing the target call's own displayed number opens group call control instead
                // of running the action.
                if (phoneNumberToCall.equals(pickableCall.displayedNumber)) {
                    NavigateTo.groupCallControlActivity(this);
                    Ui.blockButtonInputTemporarily(view);
                    return;
                }

                // An unrecognised PICKABLE_ACTION makes the click do nothing beyond the analytics
                // log.
                switch (pickableBundle.getString("PICKABLE_ACTION", "")) {
                    case "addParty":
                        CallsUtils.makeAddParty(drawerContainer, pickableCall, phoneNumberToCall);
                        break;
                    case "redirect":
                        CallsUtils.makeRedirect(drawerContainer, pickableCall, phoneNumberToCall);
                        break;
                    case "new_call":
                        // Only "new_call" goes through startANewCall and its caller ID handling;
                        // add-party and redirect use the number directly.
                        startANewCall(drawerContainer, phoneNumberToCall);
                        break;
                }
            });
            return;
        }

        if (mCallsOngoing != null && mCallsOngoing.size() > 0) {
            // Only the first ongoing call's support for action 406 decides this branch.
            if (mCallsOngoing.get(0).isCallSupportAction(406)) {
                boolean contactCalled = false;
                // If any ongoing call already shows the typed number, the button opens group call
                // control instead of dialing it again.
                for (Call call : mCallsOngoing) {
                    if (call != null && call.displayedNumber != null && call.displayedNumber.equals(phoneNumberToCall)) {
                        contactCalled = true;
                    }
                }

                if (contactCalled) {
                    findViewById(R.id.item_call).setOnClickListener(view -> {
                        NavigateTo.groupCallControlActivity(this);
                        Ui.blockButtonInputTemporarily(view);
                    });
                } else {
                    String finalPhoneNumberToCall = phoneNumberToCall;
                    findViewById(R.id.item_call).setOnClickListener(view -> {
                        if (finalPhoneNumberToCall.isEmpty()) {
                            return;
                        }
                        // The chosen caller ID is pushed before the dialog message is posted;
                        // onMessageEvent(ShowCallDialogMessage) below receives it and shows
                        // CallDialog. A changed caller ID is restored 15000 ms later.
                        CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);
                        boolean hasCallerId = setCallerId();
                        EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(finalPhoneNumberToCall, callDisplay.callToHandle, false, callDisplay.hasNewCallAllowed, callDisplay.hasRedirectAllowed));
                        Ui.blockButtonInputTemporarily(view);
                        if (hasCallerId) {
                            new Handler(Looper.getMainLooper()).postDelayed(this::resetCallerId, EXPIRATION_CALLERID_MILLIS);
                        }
                    });
                }
                return;
            }
        }

        // Fallback when there are no ongoing calls or the first one lacks action 406: an empty
        // number is ignored, otherwise a new call starts.
        String finalPhoneNumberToCall1 = phoneNumberToCall;
        findViewById(R.id.item_call).setOnClickListener(view -> {
            if (finalPhoneNumberToCall1.isEmpty()) {
                return;
            }

            startANewCall(view, finalPhoneNumberToCall1);
        });
    }

    /**
     * Receives the message posted by the ongoing-calls branch of setCallButtonClickListener on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.ShowCallDialogMessage infos) {
        CallDialog.showCallDialog(this, infos);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, such as after the chooser closes, mSelectedCallerId is overwritten
        // from the chooser, possibly with null. The selection is shown only when it exists and the
        // chooser was not cancelled; otherwise the profile values are shown and the snapshot is
        // retaken.
        if (hasFocus) {
            if (callerIdChooserDialogFragment != null) {
                mSelectedCallerId = callerIdChooserDialogFragment.getSelectionCallerId();
            }

            if (mSelectedCallerId != null && callerIdChooserDialogFragment != null && !callerIdChooserDialogFragment.isCanceled) {
                displayCallerIDFromSelection();
            } else {
                displayCallerIDFromProfile();
            }
        }
    }

    private void showDialog() {
        // Adding a fragment that is already added is skipped. Reusing the instance keeps its
        // previous selection, and setCancelable(false) keeps it from being dismissed by back or
        // outside taps.
        if (callerIdChooserDialogFragment != null && callerIdChooserDialogFragment.isAdded()) {
            Logger.d("Fragment already added. Discard show.");
            return;
        }
        if (callerIdChooserDialogFragment == null) {
            callerIdChooserDialogFragment = new CallerIdChooserDialogFragment();
            callerIdChooserDialogFragment.setCancelable(false);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(callerIdChooserDialogFragment, TAG_FRAGMENT_CALLER_ID_CHOOSER);
        // commitAllowingStateLoss lets the dialog be added even after the activity's state is
        // saved, instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    private void displayCallerID(boolean hideCallerID, boolean basedOnPresence, String label, String callerID) {
        findViewById(R.id.caller_id_chooser_container).setVisibility(View.VISIBLE);
        // A hidden caller ID shows a red border, the "number hidden" text and no label.
        if (hideCallerID) {
            findViewById(R.id.caller_id_chooser_container).setBackgroundResource(R.drawable.layout_background_red_border_style);
            ((TextView) findViewById(R.id.caller_id_chooser_phone_number)).setText(R.string.number_hidden);
            ((TextView) findViewById(R.id.caller_id_chooser_username)).setText("");
        } else {
            findViewById(R.id.caller_id_chooser_container).setBackgroundResource(R.drawable.layout_background_style);
            ((TextView) findViewById(R.id.caller_id_chooser_phone_number)).setText(callerID);
            ((TextView) findViewById(R.id.caller_id_chooser_username)).setText(label);
            // In presence mode, an empty number falls back to the profile's number and an empty
            // label to the presence-state text.
            if (basedOnPresence) {
                if (TextUtils.isEmpty(callerID)) {
                    ((TextView) findViewById(R.id.caller_id_chooser_phone_number)).setText(getCustomerPhoneNumber());
                }
                if (TextUtils.isEmpty(label)) {
                    ((TextView) findViewById(R.id.caller_id_chooser_username)).setText(R.string.caller_id_chooser_from_presence_state);
                }
            }
        }
    }

    private void disableDisplayCallerId() {
        // INVISIBLE keeps the container's space in the layout, so the keypad does not shift.
        findViewById(R.id.caller_id_chooser_container).setVisibility(View.INVISIBLE);
    }

    private void displayCallerIDFromSelection() {
        // Relies on mSelectedCallerId being non-null, which onWindowFocusChanged checks; the
        // selection's pstnNumber is shown, not its callerID.
        displayCallerID(mSelectedCallerId.hideCallerID, basedOnPresenceState, mSelectedCallerId.label, mSelectedCallerId.pstnNumber);
    }

    private void displayCallerIDFromProfile() {
        Logger.d("Display callerId from profile");
        // The chooser click listener is only installed on this path, so with no profile the
        // container is hidden and never opens the chooser.
        String callerID = "";
        String label = "";
        boolean hideCallerID = false;

        UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null) {
            Logger.i("UserProfile null. That's Unexpected.");
            disableDisplayCallerId();
            return;
        }
        basedOnPresenceState = "FromPresenceState".equals(userProfile.user.customCallerIDChoice);
        // The snapshot is rebuilt on each call; without a custom call ID it keeps a null restUri
        // and hideCallerID false.
        savedOriginalCallerId = new CallerId.Call();
        if (userProfile.customCallerIDs.call != null) {
            // A null label becomes "", and any other label is kept as is.
            label = userProfile.customCallerIDs.call.label != null ? userProfile.customCallerIDs.call.label.equals(userProfile.userName) ? userProfile.userName : userProfile.customCallerIDs.call.label : "";
            // callerID is preferred, then pstnNumber, then "".
            callerID = userProfile.customCallerIDs.call.callerID != null ? userProfile.customCallerIDs.call.callerID :
                    userProfile.customCallerIDs.call.pstnNumber != null ? userProfile.customCallerIDs.call.pstnNumber : "";
            hideCallerID = userProfile.customCallerIDs.call.hideCallerID;
            savedOriginalCallerId.restUri = userProfile.customCallerIDs.call.restUri;
            savedOriginalCallerId.hideCallerID = hideCallerID;
        }
        boolean finalHideCallerID = hideCallerID;
        findViewById(R.id.caller_id_chooser_container).setOnClickListener(v -> showDialog());
        displayCallerID(finalHideCallerID, basedOnPresenceState, label, callerID);
    }

    private String getCustomerPhoneNumber() {
        UserProfile userProfile = UserProfile.getCurrent();
        // Same fallback order as displayCallerIDFromProfile: callerID, then pstnNumber, then ""
        // when both or the custom call entry are missing.
        return (userProfile.customCallerIDs.call != null) ?
                (userProfile.customCallerIDs.call.callerID != null) ? userProfile.customCallerIDs.call.callerID :
                        (userProfile.customCallerIDs.call.pstnNumber != null) ? userProfile.customCallerIDs.call.pstnNumber : "" : "";
    }

    /**
     * @return true if the caller ID was changed, false otherwise
     */
    private boolean setCallerId() {
        // True only when the chooser has an uncancelled selection, the snapshot and profile exist,
        // and hideCallerID or restUri differ. E.g. saved restUri "a", hidden false; selection
        // restUri "a", hidden true: the update is sent and true returned.
        CallerId.Call callerIdModified;
        if (callerIdChooserDialogFragment != null && callerIdChooserDialogFragment.getSelectionCallerId() != null && !callerIdChooserDialogFragment.isCanceled) {
            if (savedOriginalCallerId == null) {
                return false;
            }
            UserProfile userProfile = UserProfile.getCurrent();
            if (userProfile == null) {
                return false;
            }

            callerIdModified = callerIdChooserDialogFragment.getSelectionCallerId();
            if (callerIdModified.hideCallerID != savedOriginalCallerId.hideCallerID || !TextUtils.equals(savedOriginalCallerId.restUri, callerIdModified.restUri)) {
                CallerId.updateCallerID(this, callerIdModified.hideCallerID, callerIdModified.restUri, userProfile.userId);
                return true;
            }
        }
        return false;
    }

    private void resetCallerId() {
        // Only scheduled after setCallerId returned true, which required savedOriginalCallerId to
        // be non-null.
        UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null) {
            return;
        }
        // In presence mode the update sends a null restUri and then reapplies the
        // "FromPresenceState" choice; otherwise the saved restUri is written back.
        if (basedOnPresenceState) {
            CallerId.updateCallerID(this, savedOriginalCallerId.hideCallerID, null, userProfile.userId);
            userProfile.setCustomCallerIDChoice(this, "FromPresenceState");
        } else {
            CallerId.updateCallerID(this, savedOriginalCallerId.hideCallerID, savedOriginalCallerId.restUri, userProfile.userId);
        }
    }

    private void startANewCall(View _view, String _phoneNumber) {
        // With a changed caller ID the call starts 2000 ms after the update is sent, and the
        // caller ID is restored 15000 ms after that point; unchanged, the call starts at once.
        boolean hasSetCallerId = setCallerId();
        Logger.d("CallerId has been set ? " + hasSetCallerId);
        if (hasSetCallerId) {
            animateCallButton();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                CallsUtils.makeCall(_view, _phoneNumber, null, false);
            }, 2000);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                resetCallerId();
            }, EXPIRATION_CALLERID_MILLIS);
        } else {
            CallsUtils.makeCall(_view, _phoneNumber, null, false);
        }
    }

    private void animateCallButton() {
        findViewById(R.id.item_call).setVisibility(View.INVISIBLE);
        findViewById(R.id.dot_loader_item_call).setVisibility(View.VISIBLE);
        // The loader shows for 2300 ms, longer than the 2000 ms call delay in startANewCall, so
        // the button returns after the call has started.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            findViewById(R.id.dot_loader_item_call).setVisibility(View.GONE);
            findViewById(R.id.item_call).setVisibility(View.VISIBLE);
        }, 2300);
    }

    /**
     * Letters map to the keypad digit of their letter group, and digits and + ( ) , * # ; are
     * kept; everything else is dropped. E.g. "+1 (800) FLOWERS" becomes "+1(800)3569377".
     */
    private String normalizePhoneNumber(String phoneNumber) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < phoneNumber.length(); i++) {
            String charApproximation = "";
            char character = phoneNumber.toUpperCase().charAt(i);
            // A letter outside A-Z matches no case and contributes nothing.
            if (Character.isLetter(character)) {
                switch (character) {
                    case 'A':
                    case 'B':
                    case 'C':
                        charApproximation = "2";
                        break;
                    case 'D':
                    case 'E':
                    case 'F':
                        charApproximation = "3";
                        break;
                    case 'G':
                    case 'H':
                    case 'I':
                        charApproximation = "4";

                        break;
                    case 'J':
                    case 'K':
                    case 'L':
                        charApproximation = "5";
                        break;
                    case 'M':
                    case 'N':
                    case 'O':
                        charApproximation = "6";
                        break;
                    case 'P':
                    case 'Q':
                    case 'R':
                    case 'S':
                        charApproximation = "7";
                        break;
                    case 'T':
                    case 'U':
                    case 'V':
                        charApproximation = "8";
                        break;

                    case 'W':
                    case 'X':
                    case 'Y':
                    case 'Z':
                        charApproximation = "9";
                        break;
                }
            } else if (Character.isDigit(character)) {
                charApproximation = Character.toString(character);
            } else if (character == '#' || character == ';') {
                charApproximation = Character.toString(character);
            } else if (character == '+' || character == '(' || character == ')' || character == ',' || character == '*') {
                charApproximation = Character.toString(character);
            }
            builder.append(charApproximation);
        }

        Logger.d(phoneNumber + " -> " + builder);
        return builder.toString();
    }
}
