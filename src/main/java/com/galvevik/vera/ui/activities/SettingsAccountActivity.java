/*
 * Drives the account settings screen: changing the password, choosing whether names show first
 * name or last name first, picking the IVR language, and, for one operator role, opening an
 * external password-reset page. onCreate wires the listeners and starts fetches for the password
 * policy, the IVR languages and, when the role matches, the reset link. Their results come back as
 * EventBus events on the main thread through the three onMessageEvent overloads, which fill or
 * hide their sections. The password that is submitted is kept in passForBiometric until the update
 * status event arrives, and that event then rewrites or deletes the stored biometric credentials.
 */
package com.galvevik.vera.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.models.LanguagesIVR;
import com.galvevik.vera.core.models.PasswordPolicy;
import com.galvevik.vera.core.models.Sspr;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsAccountActivity extends BaseActivity {

    /**
     * Maps each IVR radio button id to a language code. The id is the language's position in the
     * received array, so the checkedId given to the IVR listener is the key here.
     */
    HashMap<Integer, String>languageMap = new HashMap<>();
    /**
     * Holds the password sent by the last update request so that a successful status can store it
     * with the biometric credentials. It is empty until the first valid submit.
     */
    private String passForBiometric = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_account_activity_title);

        // Focusing the new-password field wipes both fields and the error text, so after a failed
        // check the user always retypes both values from empty fields.
        findViewById(R.id.new_password).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    clearPasswordFields();
                }
            }
        });
        ((EditText) findViewById(R.id.confirm_new_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send key on the confirm field submits like the save button.
                // Returning false leaves the keyboard's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSavePasswordClicked(v);
                }
                return false;
            }
        });

        // The explanation string is a format string that takes the application name as its
        // argument.
        String ivrLanguageExplanation = String.format(getString(R.string.settings_account_ivr_language_explanation),
                getString(R.string.application_name));
        ((TextView) findViewById(R.id.ivr_language_explanation)).setText(ivrLanguageExplanation);

        // The display-name section starts hidden. initRadioGroupDisplayName shows it again only
        // when a current profile exists.
        showDisplayName(false);
        initRadioGroupDisplayName();
        // These fetches report back as events handled below. onSavePasswordClicked later reads the
        // policy through PasswordPolicy.getCurrent().
        PasswordPolicy.fetch(this, false);
        LanguagesIVR.fetch(this, true);
        initBssOperator();
    }

    /**
     * Handles the result of profile.updatePassword. The loader is removed first, so the form comes
     * back even when the status is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile.PasswordUpdateStatus passwordUpdateStatus) {
        showSavePasswordLoader(false);

        if (passwordUpdateStatus == null) {
            return;
        }

        // On failure, Strings picks the message resource from the exception carried by the status.
        int errorResId = passwordUpdateStatus.success ? R.string.settings_account_pwd_update_success : Strings.getResourcesOnUpdatePasswordError(passwordUpdateStatus.istraException);

        // When biometric login can be offered and credentials are stored, only the password is
        // replaced. The stored login and phone number are kept.
        if (passwordUpdateStatus.success && BiometricUtils.canDisplayLoginByBiometrics()) {
            Biometric.Credentials credentials = Biometric.getCredentials();
            if (credentials != null) {
                Biometric.Credentials credentialsUpdatePwd = new Biometric.Credentials(credentials.login, passForBiometric, credentials.phoneNumber);
                Biometric.saveUserCredentials(credentialsUpdatePwd);
            }
        }

        // When biometric login cannot be offered, a successful change removes the stored
        // credentials instead of updating them.
        if (passwordUpdateStatus.success && !BiometricUtils.canDisplayLoginByBiometrics() && Biometric.getCredentials() != null) {
            Biometric.deleteUserCredentials();
        }

        // The popup appears for both success and failure, always at INFO level.
        ErrorManager.showPopup(this, errorResId, "", ErrorManager.ErrorLevel.INFO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LanguagesIVR.Language[] languages) {
        UserProfile userProfile = UserProfile.getCurrent();
        // An empty array or a missing profile hides the whole IVR section and adds no buttons.
        if (languages.length == 0 || userProfile == null) {
            showIvr(false);
            return;
        }
        // Each position becomes both the button id and the map key. For example, the third
        // language gets id 2, so languageMap.get(2) returns its code. A button starts checked when
        // its code equals the user's specificLanguage.
        int index = 0;
        for (LanguagesIVR.Language ivr : languages) {
            languageMap.put(index, ivr.code);
            addIvrLanguageRadioButton(index, ivr.label, ivr.labelCurrent, ivr.code.equals(userProfile.user.specificLanguage));
            index++;
        }
        // The listener is attached only after the buttons are created and checked, so the initial
        // setChecked calls do not send updateIVRLanguage.
        initRadioGroupIvrLanguage();
    }

    private void initRadioGroupDisplayName() {
        final UserProfile profile = UserProfile.getCurrent();
        if (profile == null) {
            showDisplayName(false);
            return;
        }
        RadioGroup radioGroupDisplayName = (RadioGroup) findViewById(R.id.radio_group_display_name);
        // The listener is set before the check() call below, so the initial check also fires it.
        // That call resends the profile's existing order and sets the label.
        radioGroupDisplayName.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                profile.updateDisplayFisrtNameFirst(checkedId == R.id.radio_button_firstname_lastname);
                ((TextView) findViewById(R.id.display_name_current_label)).setText(checkedId == R.id.radio_button_firstname_lastname
                        ? R.string.settings_account_display_name_firstname_lastname : R.string.settings_account_display_name_lastname_firstname);
            }
        });
        if (profile.user != null) {
            radioGroupDisplayName.check(profile.user.displayFirstNameFirst ? R.id.radio_button_firstname_lastname : R.id.radio_button_lastname_firstname);
            ((TextView) findViewById(R.id.display_name_current_label)).setText(profile.user.displayFirstNameFirst ? R.string.settings_account_display_name_firstname_lastname : R.string.settings_account_display_name_lastname_firstname);
        }
        // The section is shown even when profile.user is null, with no button checked in that
        // case.
        showDisplayName(true);
    }

    /**
     * Runs from the save button and from the keyboard's send key. A new password is sent only when
     * it passes every policy rule and matches the confirmation.
     */
    public void onSavePasswordClicked(View view) {
        final UserProfile profile = UserProfile.getCurrent();
        if (profile == null) {
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        String pwd = ((EditText) findViewById(R.id.new_password)).getText().toString();
        String confirmPwd = ((EditText) findViewById(R.id.confirm_new_password)).getText().toString();
        StringBuilder errorMessage = new StringBuilder();
        // checkPolicy returns one string resource id for each broken rule. An empty list means the
        // password passes the policy.
        List<Integer> errorList = PasswordPolicy.getCurrent().checkPolicy(pwd);
        if (errorList.size() > 0) {
            for (Integer id : errorList) {
                // The too-short message is a format string filled with the policy's minimum
                // length, so a minimum of 8 puts 8 into the text. Every other id is used as plain
                // text. Each message ends with a newline.
                if (id == R.string.settings_account_pwd_error_tooshort) {
                    errorMessage = errorMessage
                            .append(String.format(getString(R.string.settings_account_pwd_error_tooshort), PasswordPolicy.getCurrent().getMinLength()))
                            .append("\n");
                } else {
                    errorMessage = errorMessage
                            .append(getResources().getString(id.intValue()))
                            .append("\n");
                }
            }
        }
        // A mismatch is added alongside any policy errors, so all problems are shown together.
        if (!pwd.equals(confirmPwd)) {
            errorMessage = errorMessage.append(getResources().getString(R.string.settings_account_pwd_error_not_equal)).append("\n");
        }
        // Any collected message blocks the update and shows the error view, and no request is
        // sent.
        if (errorMessage.length() > 0) {
            ((TextView) findViewById(R.id.change_password_error)).setText(errorMessage.toString());
            findViewById(R.id.change_password_error).setVisibility(View.VISIBLE);
        } else {
            // Focus is cleared and the keyboard hidden, then both fields are emptied before the
            // request starts.
            findViewById(R.id.new_password).clearFocus();
            findViewById(R.id.confirm_new_password).clearFocus();
            Ui.hideSoftKeyboard(findViewById(R.id.new_password));

            clearPasswordFields();
            showSavePasswordLoader(true);
            // The new password is kept only for the biometric update done by the status handler.
            passForBiometric = pwd;
            profile.updatePassword(pwd);
        }
    }

    /**
     * While loading, the form views turn INVISIBLE rather than GONE so they keep their layout
     * space. Once loading ends, the error view turns GONE until a new error sets it.
     */
    private void showSavePasswordLoader(boolean showLoader) {
        findViewById(R.id.change_password_error).setVisibility(showLoader ? View.INVISIBLE : View.GONE);
        findViewById(R.id.new_password).setVisibility(showLoader ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.confirm_new_password).setVisibility(showLoader ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.save_change_password).setVisibility(showLoader ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.change_password_loader).setVisibility(showLoader ? View.VISIBLE : View.GONE);
    }

    private void clearPasswordFields() {
        ((TextView) findViewById(R.id.change_password_error)).setText("");
        ((EditText) findViewById(R.id.new_password)).setText("");
        ((EditText) findViewById(R.id.confirm_new_password)).setText("");
        findViewById(R.id.change_password_error).setVisibility(View.GONE);
    }

    /**
     * The expanded panel is always collapsed, whatever the flag, so the section reappears folded.
     */
    private void showDisplayName(boolean visible) {
        findViewById(R.id.display_name_label).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.expand_display_name).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.display_name_current_label).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.line_separator_display_name).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.display_name_expanded).setVisibility(View.GONE);
    }

    private void showIvr(boolean visible) {
        findViewById(R.id.ivr_language_label).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.expand_ivr_language).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.line_separator_ivr_language).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivr_language_explanation).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Users with the operator role get the external reset panel in place of the in-app form.
     */
    public void expandChangePassword(View view) {
        if (isBssOperator()) {
            toggleLayout(R.id.change_password_by_sspr_expanded, R.id.expand_change_password);
        } else {
            toggleLayout(R.id.change_password_expanded, R.id.expand_change_password);
        }
    }

    public void expandDisplayName(View view) {
        toggleLayout(R.id.display_name_expanded, R.id.expand_display_name);
    }

    public void expandIvrLanguage(View view) {
        toggleLayout(R.id.ivr_language_expanded, R.id.expand_ivr_language);
    }


    /**
     * Switches a section between VISIBLE and GONE and turns its arrow another 180 degrees on each
     * call. The arrow's direction therefore matches the section only while both change together.
     * Finally, the parent is given the section as its focused child.
     */
    private void toggleLayout(int layoutId, int arrowId) {
        Ui.hideSoftKeyboard(findViewById(layoutId));
        boolean isExpanded = findViewById(layoutId).getVisibility() == View.VISIBLE;
        findViewById(arrowId).setRotation(findViewById(arrowId).getRotation() + 180);
        findViewById(layoutId).setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        findViewById(layoutId).getParent().requestChildFocus(findViewById(layoutId), findViewById(layoutId));
    }

    /**
     * Runs once the buttons exist. It hides the IVR loader and shows the section.
     */
    private void initRadioGroupIvrLanguage() {
        RadioGroup radioGroupIvrLanguage = (RadioGroup) findViewById(R.id.radio_group_ivr_language);
        radioGroupIvrLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                UserProfile profile = UserProfile.getCurrent();
                if (profile == null) {
                    ErrorManager.showPopup(group.getContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                    return;
                }
                // checkedId is the id given in addIvrLanguageRadioButton, so it keys languageMap
                // directly.
                profile.updateIVRLanguage(languageMap.get(checkedId));
                // The current-language label copies the checked button's own text.
                RadioButton rb = (RadioButton) group.getChildAt(group.indexOfChild(group.findViewById(checkedId)));
                String text = (String) rb.getText();
                ((TextView) findViewById(R.id.ivr_language_current_label)).setText(text);
            }
        });
        findViewById(R.id.ivr_language_loader).setVisibility(View.GONE);
        showIvr(true);
    }

    private void addIvrLanguageRadioButton(int id, String label, String labelCurrent, boolean isChecked) {
        RadioGroup radioGroupIvrLanguage = (RadioGroup) findViewById(R.id.radio_group_ivr_language);
        // inflate with a root attaches the template to the group and returns the group.
        // findViewById then finds a button that still carries the template id. Because setId
        // renumbers that button, the next call finds only its own new button.
        View radioButtonView = LayoutInflater.from(this).inflate(R.layout.radio_button_template, radioGroupIvrLanguage);
        RadioButton radioButton = (RadioButton) radioButtonView.findViewById(R.id.radio_button);
        // For example, labelCurrent "Deutsch" with label "German" gives "Deutsch (German)". A null
        // labelCurrent gives "German (German)".
        String languageLabel = (labelCurrent != null ? labelCurrent : label) + " (" + label + ")";
        radioButton.setId(id);
        radioButton.setText(languageLabel);
        radioButton.setVisibility(View.VISIBLE);
        radioButton.setChecked(isChecked);
        if (isChecked) {
            ((TextView) findViewById(R.id.ivr_language_current_label)).setText(languageLabel);
        }
    }

    /**
     * True only when there is a profile, the profile has an ent, and its ownedByExternalRole
     * equals "OperatorBss" ignoring case. A null role gives false.
     */
    private boolean isBssOperator() {
        UserProfile profile = UserProfile.getCurrent();
        return profile != null && profile.ent != null && "OperatorBss".equalsIgnoreCase(profile.ent.ownedByExternalRole);
    }

    private void initBssOperator() {
        // Users without the role never fetch the reset link, and their loader keeps its layout
        // visibility.
        if (!isBssOperator()) {
            return;
        }

        findViewById(R.id.change_password_by_sspr_loader).setVisibility(View.VISIBLE);
        Sspr.fetch(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Sspr sspr) {
        findViewById(R.id.change_password_by_sspr_loader).setVisibility(View.GONE);
        findViewById(R.id.change_password_by_sspr_error).setVisibility(View.GONE);
        findViewById(R.id.change_password_by_sspr).setVisibility(View.GONE);

        String urlString = sspr.sspr;
        if (TextUtils.isEmpty(urlString)) {
            findViewById(R.id.change_password_by_sspr_error).setVisibility(View.VISIBLE);
            return;
        }

        // Uri.parse does not validate its input. A relative string such as "reset/page" parses
        // with a null scheme and ends up as the error.
        final Uri uri = Uri.parse(urlString);
        if (uri.getScheme() == null) {
            findViewById(R.id.change_password_by_sspr_error).setVisibility(View.VISIBLE);
            return;
        }

        if (!Ui.hasBrowser(this)) {
            findViewById(R.id.change_password_by_sspr_error).setVisibility(View.VISIBLE);
            return;
        }

        // Clicking anywhere on the expanded panel opens the link.
        findViewById(R.id.change_password_by_sspr_expanded).setOnClickListener(view -> openSsprUri(uri));

        findViewById(R.id.change_password_by_sspr).setVisibility(View.VISIBLE);
    }

    /**
     * A launch that finds no handling activity is only logged, and the screen stays as it is.
     */
    private void openSsprUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.w(ex.getLocalizedMessage());
        }
    }
}
