/*
 * Drives the login screen from authentication events. On a rooted device it shows a blocking
 * layout and does not register on the EventBus, so no events are handled. Otherwise, sticky
 * Authentication.State events on the main thread do the work: they show a loading spinner, leave
 * for the restricted main screen, onboarding or the main screen after login, or show an error
 * popup and restart the one-step LoginFragment flow after logoff. Two-step states pick the SMS,
 * USSD or input-field mode of the fragment. Helpers also map an activation code to a stored domain
 * and let the user choose a phone number in a modal before retrying login.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.ApplicationRestricted;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Sspr;
import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.ui.fragments.LoginFragment;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {
    /**
     * A token inside the comma list of allowed phones. It is displayed as a localised label but
     * submitted as the raw token.
     */
    static final String SOFTPHONE_ONLY = "SOFTPHONE_ONLY";

    /**
     * Copied once from App in onCreate; it decides both the blocking layout and whether events are
     * handled.
     */
    boolean rooted = false;
    private Biometric.Credentials biometricCredentials = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.in();
        super.onCreate(savedInstanceState);
        rooted = ((App) getApplication()).isRooted;
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onStart() {
        Logger.in();
        super.onStart();
        // A rooted device never registers, so no auth events reach this activity; onMessageEvent
        // also checks the flag.
        if (rooted) {
            Logger.i("This Device is detected as Rooted!");
            findViewById(R.id.rootedLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rootedLayout).setVisibility(View.GONE);
            // Registering in onStart makes the latest sticky auth state arrive at once.
            EventBus.getDefault().register(this);
        }
    }


    private void hookActivationCode() {
        final View okButton = findViewById(R.id.activationCode_button);
        final EditText activationCode = findViewById(R.id.activationCode);

        // A non-empty code found in RestTarget.ACTIVATION_CODES_LIST stores its domain, hides the
        // keyboard and posts ActivationSuccessMessage. An empty or unknown code falls through to
        // the warning popup.
        okButton.setOnClickListener(view -> {
            String activationCodeValue = activationCode.getText().toString();
            if (!TextUtils.isEmpty(activationCodeValue)) {
                String domain = RestTarget.ACTIVATION_CODES_LIST.get(activationCodeValue);
                if (domain != null) {
                    Domain.storeDomain(getApplicationContext(), domain);
                    Ui.hideSoftKeyboard(view);
                    EventBus.getDefault().post(new ActivationSuccessMessage());
                    return;
                }
            }
            ErrorManager.showPopup(getApplicationContext(), R.string.prelogin_activationcode_error, "", ErrorManager.ErrorLevel.WARNING);
        });
        // The keyboard's send action triggers the same click handler; returning false leaves the
        // default editor handling in place.
        activationCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                okButton.callOnClick();
            }
            return false;
        });
        findViewById(R.id.activationCodeLayout).setVisibility(View.VISIBLE);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActivationSuccessMessage msg) {
        findViewById(R.id.activationCodeLayout).setVisibility(View.GONE);
        displayLoginFragment();
    }

    /**
     * Sticky and on the main thread, so the current auth state is handled as soon as the activity
     * registers.
     */
    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Authentication.State msg) {
        Logger.in("auth state " + msg);
        if (rooted) {
            Logger.i("Device detected rooted!.");
            return;
        }
        Logger.d("RCV authentication.state " + msg.getState() + " " + msg.codeError);

        int state = msg.getState();
        // Checked before the state branches, so a login refused by the user deletes the stored
        // biometric credentials in any state.
        if (msg.codeError == Authentication.State.CODE_ERROR_LOGINBYUSER_REFUSED) {
            Biometric.deleteUserCredentials();
        }
        // The spinner shows only while loading with a data connection; loading without a
        // connection changes nothing here.
        if (state == Authentication.State.STATE_LOADING && ConnectivityReceiver.isDataNetworkConnected()) {
            findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
        } else if (state == Authentication.State.STATE_LOGGED_IN) {
            // Credentials captured from the form are saved only once login succeeds. They are then
            // cleared, so each submission is saved at most once.
            if (biometricCredentials != null) {
                Biometric.saveUserCredentials(biometricCredentials);
                biometricCredentials = null;
            }
            if(ApplicationRestricted.isApplicationRestricted(this)) {
                NavigateTo.mainRestrictedActivity(this);
                FirebaseHandler.logAnalytics(this, "loginRestrictedApp");
            }
            else {
                FirebaseHandler.logAnalytics(this,"login");
                displayApplicationOrOnBoarding();
            }
        } else if (state == Authentication.State.STATE_LOGGED_OFF) {
            findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
            Logger.d("User logged off. display login ");
            // Display a message if the state is not a normal state
            boolean displayPopup = false;
            int resourceLabel = getTextErrorFromCodeError(msg);
            // A popup needs both a mapped message and a previous state. Code 40106 after an
            // earlier state shows the locked-account message, while the same code on a first state
            // shows nothing.
            if (resourceLabel != -1 && msg.hasAPreviousState) {
                displayPopup = true;
            }
            // This popup does not depend on displayPopup, so it can appear together with the
            // mapped one.
            if (msg.codeError == Authentication.State.CODE_ERROR_NO_FIREBSASE_TOKEN) {
                ErrorManager.showPopup(App.getAppContext(), R.string.toast_login_failed_noFirebaseToken, "", ErrorManager.ErrorLevel.ERROR);
            }

            final int codeError = msg.codeError;
            if (displayPopup)
                ErrorManager.showPopup(App.getAppContext(), resourceLabel, "", ErrorManager.ErrorLevel.INFO);

            displayLoginFragment();

        }

        // A separate check from the chain above; the two-step mode selects the SMS entry, the USSD
        // entry, or the plain input field for any other mode.
        if (state == Authentication.State.STATE_2STEPS) {
            int twoFAMode = msg.getTwoStepMode();

            if (twoFAMode == Authentication.State.TWO_STEP_MODE_SMS) {
                ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsSMS();
            } else if (twoFAMode == Authentication.State.TWO_STEP_MODE_USSD) {
                ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsUSSD();
            } else {
                ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start2StepsInputField();
            }
        }
    }

    /**
     * The credentials of the login sent from the form, stored for the biometric login once that
     * login succeeds.
     */
    public void setBiometricCredentials(Biometric.Credentials credentials) {
        biometricCredentials = credentials;
    }

    private void displayLoginFragment() {
        // Sspr.fetch starts before the fragment resets to its first step. runOnUiThread runs the
        // reset immediately when already on the main thread.
        Sspr.fetch(this);
        runOnUiThread(() -> ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment)).start1Step());
    }

    /**
     * Both branches finish this activity, so going back from the next screen does not return to
     * login.
     */
    private void displayApplicationOrOnBoarding() {
        if (BiometricUtils.shouldDisplayOnBoarding()) {
            BiometricUtils.displayOnBoarding();
        } else {
            NavigateTo.mainActivity(this);
        }
        finish();
    }

    /**
     * An empty list, or one without the SOFTPHONE_ONLY substring, falls back to the free-text
     * modal. Otherwise every comma-separated entry becomes a radio button and the first is
     * checked. For "SOFTPHONE_ONLY,+331234", index 0 shows the softphone label and choosing index
     * 1 submits "+331234".
     */
    private void displayNewApiPhoneNumber(String phoneNumberList) {
        RadioGroup phoneRadio = null;
        RadioButton allowedRadio[] = null;
        String[] allowedPhones = null;

        findViewById(R.id.list_allowed_phone_close).setOnClickListener(v -> showModal(false));

        if (TextUtils.isEmpty(phoneNumberList)) {
            displayNewApiPhoneNumberModal();
            return;
        } else if (!phoneNumberList.contains(SOFTPHONE_ONLY)) {
            Logger.d("These values does not contains Softphone only. An error ? " + phoneNumberList);
            displayNewApiPhoneNumberModal();
            return;
        } else {
            allowedPhones = phoneNumberList.split(",");
            if (allowedPhones.length == 0) {
                displayNewApiPhoneNumberModal();
                return;
            }
            allowedRadio = new RadioButton[allowedPhones.length];
            phoneRadio = new RadioGroup(this);
            phoneRadio.setOrientation(RadioGroup.VERTICAL);

            for (int i = 0; i < allowedPhones.length; i++) {
                allowedRadio[i] = new RadioButton(this);
                allowedRadio[i].setChecked(i == 0);
                allowedRadio[i].setText(SOFTPHONE_ONLY.equals(allowedPhones[i]) ? getString(R.string.login_allowed_need_phonenumber_softphoneonly_text) : allowedPhones[i]);
                // The radio id equals the array index, which lets the validate handler use the
                // checked id directly as an index into allowedPhones.
                allowedRadio[i].setId(i);
                allowedRadio[i].setButtonDrawable(R.drawable.custom_checkbox);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                // Margins of 16 dp on every side, converted to pixels for this display.
                params.setMargins(Ui.dpToPx(this, 16), Ui.dpToPx(this, 16), Ui.dpToPx(this, 16), Ui.dpToPx(this, 16));
                allowedRadio[i].setLayoutParams(params);
                allowedRadio[i].setPadding(Ui.dpToPx(this, 16), Ui.dpToPx(this, 2), 0, 0);
                allowedRadio[i].setTextColor(Ui.getThemeAttrColor(this, R.attr.themeTextColor));
                allowedRadio[i].setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                allowedRadio[i].setGravity(Gravity.START);
                phoneRadio.addView(allowedRadio[i]);
            }
            LinearLayout radioLayout = findViewById(R.id.radio_container);
            // Emptying the container first keeps a reopened modal from stacking a second radio
            // group.
            radioLayout.removeAllViews();
            radioLayout.addView(phoneRadio);
            final String[] finalAllowedPhones = allowedPhones;
            final RadioGroup finalPhoneRadio = phoneRadio;

            // Because the first radio starts checked, an entry is selected as soon as the modal
            // opens.
            findViewById(R.id.validate_button).setOnClickListener(v -> submitLogin(finalAllowedPhones[finalPhoneRadio.getCheckedRadioButtonId()]));

            findViewById(R.id.radio_container).setVisibility(View.VISIBLE);
            findViewById(R.id.phone_number).setVisibility(View.GONE);
            showModal(true);
        }
    }

    private void displayNewApiPhoneNumberModal() {
        findViewById(R.id.radio_container).setVisibility(View.GONE);
        findViewById(R.id.phone_number).setVisibility(View.VISIBLE);

        // Submits the typed text exactly as entered, without trimming or checks.
        findViewById(R.id.validate_button).setOnClickListener(v -> submitLogin(((TextView) findViewById(R.id.phone_number)).getText().toString()));
        showModal(true);
    }

    private void showModal(boolean show) {
        findViewById(R.id.modal_background).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.modal_select_phone_number).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the modal first. If the login fragment is missing, a 500-error popup is shown and
     * nothing is submitted.
     */
    private void submitLogin(String phoneNumberWantedOnDevice) {
        showModal(false);
        LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment);
        if (loginFragment == null) {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        loginFragment.loginWithAllowedPhone(phoneNumberWantedOnDevice);

    }

    private String getUsername() {
        LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.loginFragment);
        // Returns an empty string when the login fragment is missing.
        return (loginFragment == null) ? "" : loginFragment.getUsername();
    }

    /**
     * An empty marker type posted on the EventBus after a valid activation code.
     */
    static final class ActivationSuccessMessage {
    }

    /**
     * Maps orginalCodeError to a string resource and returns -1 for unmapped codes, which
     * suppresses the popup in the logged-off branch.
     */
    private int getTextErrorFromCodeError(Authentication.State msg) {
        int resourceLabel = -1;
        switch (msg.orginalCodeError) {
            case 40103:
                resourceLabel = R.string.toast_login_failed_IMSI_NO_MATCH;
                break;
            case 40104:
                resourceLabel = R.string.toast_login_failed_PLNM_NO_MATCH;
                break;
            case Integer.MIN_VALUE:
                resourceLabel = R.string.toast_login_failed_server_unreachable;
                break;
            case 49500:
                resourceLabel = R.string.error_ssl_certificate_mismatch;
                break;
            case 50301:
                resourceLabel = R.string.error_dialog_timeout;
                break;
            case 40900:
                resourceLabel = R.string.error_dialog_uprade_required;
                break;
            case 50300:
                resourceLabel = R.string.toast_login_failed_server_notstarted;
                break;
            case 40102:
            case 40300:
                // For username "0612" this picks the digits-only message. An empty username also
                // passes isDigitsOnly, so the isEmpty check sends it to the generic failure text
                // instead.
                resourceLabel = TextUtils.isDigitsOnly(getUsername()) && !TextUtils.isEmpty(getUsername())
                        ? R.string.toast_login_failed_username_digits
                        : R.string.toast_login_failed;
                break;
            case 40105:
                resourceLabel = R.string.toast_login_failed_not_allowed;
                break;
            case 40106:
                resourceLabel = R.string.toast_login_failed_ACCOUNT_LOCKED;
                break;
        }
        return resourceLabel;
    }

}
