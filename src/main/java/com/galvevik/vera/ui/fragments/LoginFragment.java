package com.galvevik.vera.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Sspr;
import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 */

public class LoginFragment extends EventBusSubscriberFragment implements View.OnClickListener, TextWatcher {

    /**
     * To know if 2 step mode has been started or not.
     */
    private boolean twoStepStarted = false;
    /**
     * To know an authentication is pending or not to prevent from double click login button
     */
    private boolean authPending = false;
    /**
     * Text field for login
     */
    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText pincodeEditText;
    private EditText pstnEditText;
    private View layoutPstn;
    /**
     * Button to login
     */
    private Button loginButton;
    /**
     * Text link for Sspr
     */
    private TextView linkPasswordIssues;
    boolean hasBeenSeen = false;

    // Internal cached values for detecting SIM cards, computed only once
    private boolean hasSimCardComputed = false;
    private boolean hasSimCard = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.in();
        // The view from onCreateView exists by the time onActivityCreated runs, so getView()
        // returns the inflated layout here.
        initComponents(getView());
    }

    /**
     * This will ask for phone number only if simCard present on device
     *
     * @return true if simCard is present on device
     */
    private boolean askForPhoneNumber() {
        // The SIM lookup runs once per fragment instance and is then cached. This matters because
        // askForPhoneNumber is reached on every keystroke through onTextChanged. A SIM inserted or
        // removed later is not noticed until the fragment is recreated.
        if (!hasSimCardComputed) {
            hasSimCard = DeviceProperties.hasASimCard();
            hasSimCardComputed = true;
        }
        Logger.out("hasSimCard ? " + hasSimCard);

        return hasSimCard;
    }

    /**
     * Initialize graphic components
     */
    private void initComponents(final View result) {
        Logger.d("init components biometrics ? " + BiometricUtils.canDisplayLoginByBiometrics());

        // Init username
        usernameEditText = result.findViewById(R.id.username);
        usernameEditText.addTextChangedListener(this);
        // Init password
        passwordEditText = result.findViewById(R.id.password);
        passwordEditText.addTextChangedListener(this);
        // Init pincode
        pincodeEditText = result.findViewById(R.id.pin_code);
        pincodeEditText.addTextChangedListener(this);

        // Init pstn
        pstnEditText = result.findViewById(R.id.pstn);
        pstnEditText.setHint(R.string.pstn_hint);
        pstnEditText.addTextChangedListener(this);

        layoutPstn = result.findViewById(R.id.layout_pstn);
        // The row starts hidden, and only initPstnView makes it visible.
        layoutPstn.setVisibility(View.GONE);

        // Init login button
        loginButton = result.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        loginButton.setEnabled(hasUserNameAndPassword() || hasPincode());

        // A password input type can change the field's font. Copying the username typeface keeps
        // both fields looking the same.
        passwordEditText.setTypeface(usernameEditText.getTypeface());

        // Event listener on 'send' keyboard button
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Logger.in("Click send on password askForPhoneNumber ? " + askForPhoneNumber());
                    if (askForPhoneNumber()) {
                        // Keep the keyboard and focus to 'pstn' field
                        initPstnView();
                    } else {
                        // Launch the login
                        onLoginButtonClicked(passwordEditText);
                    }
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after this code.
                return false;
            }
        });

        // Event listener on 'send' keyboard button
        pincodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Do the login
                    onLoginButtonClicked(passwordEditText);
                }
                return false;
            }
        });

        linkPasswordIssues = result.findViewById(R.id.link_password_issues);
        linkPasswordIssues.setOnClickListener(view -> openSsprUrl());

        // On focus on EditText when keyboard display, scroll page on login button
        View.OnFocusChangeListener onFocusChange = (v, hasFocus) -> {
            if (hasFocus) {
                ScrollView sv = result.findViewById(R.id.scrollView);
                View login = result.findViewById(R.id.welcome_text);
                focusOnView(sv, login);
            }
        };

        usernameEditText.setOnFocusChangeListener(onFocusChange);
        passwordEditText.setOnFocusChangeListener(onFocusChange);
        pstnEditText.setOnFocusChangeListener(onFocusChange);

        // Detect softKeyboard
        result.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        result.getWindowVisibleDisplayFrame(r);
                        int screenHeight = result.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        if (keypadHeight > 500) {
                            // SoftKeyboard is shown
                            softKeyboardEvent(result);
                        }
                    }
                });

        if (BiometricUtils.canDisplayLoginByBiometrics()) {
            result.findViewById(R.id.biometric_login_container).setVisibility(View.VISIBLE);
            result.findViewById(R.id.biometric_login_button)
                  .setOnClickListener(v -> Biometric.authenticateBiometrics(getActivity(), new Biometric.BiometricPromptCallBack() {
                      @Override
                      public void onSuccess() {
                          Biometric.Credentials credentials = Biometric.getCredentials();

                          if (credentials != null) {

                              FirebaseHandler.logAnalytics(v.getContext(), "biometrics_login");
                              result.findViewById(R.id.one_step_login_container).setVisibility(View.GONE);
                              result.findViewById(R.id.login_button).setVisibility(View.GONE);
                              v.setVisibility(View.GONE);
                              usernameEditText.setText(credentials.login);
                              passwordEditText.setText(credentials.password);

                              if (credentials.phoneNumber != null) {
                                  pstnEditText.setText(credentials.phoneNumber);
                              }

                              // This runs the same path as a manual tap, through onClick and
                              // onLoginButtonClicked, even though the button was hidden just
                              // above. The setText calls before it have already fired
                              // onTextChanged.
                              loginButton.callOnClick();
                          }
                      }

                      @Override
                      public void onError() {
                          v.setVisibility(View.GONE);
                      }
                  }));
        } else {
            result.findViewById(R.id.biometric_login_container).setVisibility(View.GONE);
        }
    }

    private void softKeyboardEvent(View result) {
        ScrollView sv = result.findViewById(R.id.scrollView);
        View login = result.findViewById(R.id.welcome_text);
        focusOnView(sv, login);
    }

    /**
     * Scroll to view (to see Text field).
     *
     * @param scrollView The scrollView
     * @param view       The view to see
     */
    private void focusOnView(final ScrollView scrollView, final View view) {
        scrollView.smoothScrollTo(0, view.getTop());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Sspr sspr) {
        // This is a sticky subscription, so the last posted Sspr is delivered as soon as the
        // fragment registers, on the main thread.
        linkPasswordIssues.setVisibility(!TextUtils.isEmpty(sspr.sspr) ? View.VISIBLE : View.GONE);
    }

    /**
     * Open sspr link in appropriate browser
     */
    private void openSsprUrl() {
        // The URL is read from the Sspr singleton, not from the last event, so an empty value here
        // shows an error popup instead of opening a browser.
        String url = Sspr.getInstance().sspr;
        if (TextUtils.isEmpty(url)) {
            ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            Logger.w("url is empty");
            return;
        }
        Uri uriUrl = Uri.parse(url);
        if (uriUrl.getScheme() == null) {
            ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            Logger.w("scheme uri is null " + uriUrl);
            return;

        }
        if (!Ui.hasBrowser(getContext())) {
            ErrorManager.showPopup(getActivity(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            Logger.w("No browser on device !");
            return;

        }
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        // The browser can still be missing when the activity starts even after the hasBrowser
        // check, so the exception is caught to avoid a crash.
        try {
            startActivity(launchBrowser);
        } catch (ActivityNotFoundException e) {
            Logger.w(e.getLocalizedMessage());
        }
    }

    /**
     * init pstn view
     */
    private void initPstnView() {
        Logger.in();
        if (!askForPhoneNumber()) {
            // Have to hide phone number if no simCard present
            layoutPstn.setVisibility(View.GONE);
            pstnEditText.setText("");
            pstnEditText.setEnabled(false);
            return;
        }

        // Take phone number from SIM card if it is available and if user has not already done it
        if (TextUtils.isEmpty(pstnEditText.getText().toString())) {
            String phoneNumber = DeviceProperties.getPhoneNumber(getContext());
            if (!TextUtils.isEmpty(phoneNumber)) {
                pstnEditText.setText(phoneNumber);
            }
        }

        // After the first call the row stays visible. The IME options and the send listener below
        // are therefore set up only once, and later calls only make sure the field is enabled.
        if (layoutPstn.getVisibility() == View.VISIBLE) {
            // Already done, we have nothing to do
            if (!pstnEditText.isEnabled())
                pstnEditText.setEnabled(true);
            return;
        }

        pstnEditText.setEnabled(true);
        // Change imeOptions to switch from password to pstn field
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        pstnEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);

        layoutPstn.setVisibility(View.VISIBLE);

        // Event listener on 'send' keyboard button
        pstnEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Launch the login
                    onLoginButtonClicked(pstnEditText);
                }
                return false;
            }
        });
    }

    /**
     * Update fragment depending on authentication pending
     *
     * @param pending true will lock the screen, until false is called
     */
    public void setAuthenticationPending(boolean pending) {
        // Setting pending disables the button. Clearing it only resets the flag. The button is
        // enabled again by onTextChanged or start1Step.
        if (pending) {
            this.authPending = true;
            this.loginButton.setEnabled(false);
        } else {
            if (this.authPending)
                this.authPending = false;
        }
    }


    /**
     * Start One step mode
     */
    public void start1Step() {

        twoStepStarted = false;
        setAuthenticationPending(false);
        getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.GONE);
        pincodeEditText.setText("");
        loginButton.setEnabled(hasUserNameAndPassword() || hasPincode());
        passwordEditText.setEnabled(true);
        usernameEditText.setEnabled(true);

        // The phone field is re-enabled only if its row is shown. A hidden row keeps its disabled
        // state.
        if (layoutPstn.getVisibility() == View.VISIBLE)
            pstnEditText.setEnabled(true);
        setFieldsandButtonVisible(true);
        String welcome = String.format(getString(R.string.text_welcome), getString(R.string.welcome_text_app_name));
        ((TextView) getActivity().findViewById(R.id.welcome_text)).setText(welcome);
        getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.VISIBLE);

        View v = getView();
        if (v == null) {
            Logger.w("Unexpected. View is null");
            return;
        }
        View biometricContainer = v.findViewById(R.id.biometric_login_container);

        biometricContainer.setVisibility(!BiometricUtils.canDisplayLoginByBiometrics() ? View.GONE : View.VISIBLE);
    }

    /**
     * Start two step with Input Field mode
     */
    public void start2StepsInputField() {
        twoStepStarted = true;
        authPending = false;
        Ui.runOnUiThread(getContext(), new Runnable() {
            public void run() {
                getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.GONE);
                getActivity().findViewById(R.id.loadingProgressBar).setVisibility(View.INVISIBLE);
                getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.VISIBLE);
                ((EditText) getActivity().findViewById(R.id.pin_code)).setText("");
                getActivity().findViewById(R.id.login_button).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.pin_code).setEnabled(true);
                ((TextView) getActivity().findViewById(R.id.welcome_text))
                        .setText(getResources().getString(R.string.text_2_step_InputField_login));
            }
        });
    }

    public void start2StepsUSSD() {
        // Duplicate two-step events are ignored until onLoginButtonClicked or start1Step clears
        // twoStepStarted.
        if (twoStepStarted)
            return; // USSD code received twice
        twoStepStarted = true;
        authPending = false;
        getActivity().findViewById(R.id.one_step_login_container).setVisibility(View.GONE);
        getActivity().findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
        passwordEditText.setText("");
        pincodeEditText.setText("");
        getActivity().findViewById(R.id.two_step_login_container).setVisibility(View.VISIBLE);
        pincodeEditText.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        ((TextView) getActivity().findViewById(R.id.welcome_text))
                .setText(getResources().getString(R.string.text_2_step_USSD_login_wait));
    }

    public void start2StepsSMS() {
        if (twoStepStarted)
            return; // SMS code received twice
        // start2StepsInputField sets twoStepStarted, which is what makes later SMS events return
        // early.
        start2StepsInputField();
    }

    /**
     * Check if EditText has an username and a password
     *
     * @return true if EditText has an username and a password
     */
    private boolean hasUserNameAndPassword() {
        boolean hasPhoneNumber = true;
        if (askForPhoneNumber()) {
            // This check has a side effect. On a device with a SIM it calls initPstnView, which
            // shows the phone-number row. Because initComponents calls this through the login
            // button's initial enabled state, the row set to GONE just before becomes visible
            // right away on SIM devices.
            initPstnView();

            if (!hasUsername() || !hasPassword() || !hasPstnNumber()) {
                hasPhoneNumber = false;
            }

        } else {
            if (!hasUsername() || !hasPassword()) {
                hasPhoneNumber = false;
            }
        }
        return hasPhoneNumber;
    }

    /**
     * Check if EditText has an username
     *
     * @return true if EditText has an username
     */
    private boolean hasUsername() {
        return !TextUtils.isEmpty(usernameEditText.getText().toString());
    }

    /**
     * Check if EditText has a password
     *
     * @return true if EditText has a password
     */
    private boolean hasPassword() {
        return !TextUtils.isEmpty(passwordEditText.getText().toString());
    }

    /**
     * Check if EditText has a phone number
     *
     * @return true if EditText has a phone number
     */
    private boolean hasPstnNumber() {
        return !TextUtils.isEmpty(pstnEditText.getText().toString());
    }

    /**
     * Check if EditText has a pincode
     *
     * @return true if EditText has a pincode
     */
    private boolean hasPincode() {
        return !TextUtils.isEmpty(pincodeEditText.getText().toString());
    }

    /**
     * Hide or Display text field and login button
     *
     * @param b true to display, false to hide
     */
    private void setFieldsandButtonVisible(boolean b) {
        if (b == true) {
            getView().setVisibility(View.VISIBLE);
            getView().findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        } else {
            getView().setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.login_button).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Authenticate to server with login and password
     *
     * @param view View
     */
    public void onLoginButtonClicked(View view) {

        Logger.in();

        passwordEditText.setEnabled(false);
        usernameEditText.setEnabled(false);
        pincodeEditText.setEnabled(false);
        linkPasswordIssues.setVisibility(View.GONE);

        // pstn stays null when there is no SIM, and sendLogin then sends null instead of a number.
        String pstn = null;
        if (askForPhoneNumber()) {
            pstnEditText.setEnabled(false);
            pstn = pstnEditText.getText().toString();
        }

        // Hide soft keyboard
        Ui.hideSoftKeyboard(view);

        String password = passwordEditText.getText().toString();

        // Password is the value in pincodeEditText
        if (twoStepStarted) {
            // In two-step mode the pincode replaces the password, and the same username and phone
            // number are sent with it.
            password = pincodeEditText.getText().toString();
            pincodeEditText.setEnabled(false);

            // This resets to one-step mode so a repeated submit does not send the pincode again as
            // the password.
            twoStepStarted = false; // Next authentication will be one step
        }
        sendLogin(usernameEditText.getText().toString(), password, pstn);
    }

    /**
     * Send credentials to authentication
     *
     * @param login    login of end user
     * @param password password of end user
     * @param pstn     phone number of end user
     */
    private void sendLogin(final String login, final String password, final String pstn) {
        setAuthenticationPending(true);

        Authentication authentication = ((App) getActivity().getApplicationContext()).getAuthentication();
        String phone = pstn;
        //prevent pstn from sending null if there is no sim card
        if (pstn == null) {
            phone = "";
        }

        // The activity stores the credentials for the biometric login once the login succeeds,
        // using the same normalized values that are sent, with the password typed (not the
        // pincode of the second step). A failed login therefore leaves the stored ones as they are.
        String typedPassword = trimAndReplace(passwordEditText.getText().toString());
        if (askForPhoneNumber()) {
            ((LoginActivity) getActivity()).setBiometricCredentials(
                            new Biometric.Credentials(trimAndReplace(login),
                                                      typedPassword,
                                                      trimAndReplace(phone)));
            authentication.loginByUser(trimAndReplace(login), trimAndReplace(password), trimAndReplace(phone));
        } else {

            ((LoginActivity) getActivity()).setBiometricCredentials(new Biometric.Credentials(trimAndReplace(login), typedPassword, null));
            authentication.loginByUser(trimAndReplace(login), trimAndReplace(password), null);
        }
    }

    private String trimAndReplace(String entry) {
        // Besides trimming whitespace at the ends, this removes every inner space character. For
        // example, " 06 12 34 " becomes "061234". Other inner whitespace such as tabs is kept. The
        // argument must not be null.
        return entry.trim().replace(" ", "");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            onLoginButtonClicked(v);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This flag is set on the first edit of any watched field and is never cleared in this
        // class.
        if (!hasBeenSeen) {
            hasBeenSeen = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button stays disabled while an authentication is pending, whatever is typed.
        loginButton.setEnabled((hasUserNameAndPassword() || hasPincode()) && !authPending);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void loginWithAllowedPhone(String phone) {
        // This always sends the password field's text, never the pincode, together with the given
        // phone number.
        String password = passwordEditText.getText().toString();
        sendLogin(usernameEditText.getText().toString(), password, phone);
    }

    public String getUsername() {
        // Before the view exists or after it is destroyed, an empty string is returned instead of
        // reading the field.
        if (getView() == null) {
            return "";
        } else {
            return usernameEditText.getText().toString();
        }
    }
}
