package com.galvevik.vera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.DeviceKeyStore;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.OnBoardingTextActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * The login screens as the user reaches them from the launcher activity: the form, its error, the two-step code
 * and the logout. The test device has a SIM card (the form asks for the phone number) and biometrics (a first
 * login shows the biometric onboarding before the home screen).
 */
public class LoginScreensTest extends AppTest {

    static final String PHONE = "+4790001001";

    @Before
    public void loggedOff() {
        logOff();
    }

    /** The launcher activity once it shows the login form. */
    static LoginActivity launch() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("login form", () -> activity.findViewById(R.id.one_step_login_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A click as the user can make it: on a view that is shown and enabled. */
    static void press(Activity activity, int id) {
        View view = activity.findViewById(id);
        String name = activity.getResources().getResourceEntryName(id);
        assertTrue("shown: " + name, view != null && view.isShown());
        assertTrue("enabled: " + name, view.isEnabled());
        view.performClick();
    }

    /** Presses the view once it shows (a button of an overlay or a screen part that opens). */
    static void pressWhenShown(Activity activity, int id) {
        waitFor(activity.getResources().getResourceEntryName(id) + " shown",
                () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        press(activity, id);
    }

    static Intent nextStarted(Activity activity) {
        waitFor("next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Fills the form and presses the button; returns the intent of the home screen reached through the onboarding. */
    static Intent login(LoginActivity login, String user, String password) {
        type(login, R.id.pstn, PHONE);
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        press(login, R.id.login_button);
        return throughOnBoarding(nextStarted(login));
    }

    static Intent throughOnBoarding(Intent next) {
        assertOpens(OnBoardingTextActivity.class, next);
        OnBoardingTextActivity onBoarding = Robolectric.buildActivity(OnBoardingTextActivity.class, next).setup().get();
        press(onBoarding, R.id.on_boarding_got_it_button);
        return nextStarted(onBoarding);
    }

    /** Logged in as alice from the launcher: the home screen. */
    static MainActivity homeOfAlice() {
        Intent home = login(launch(), "alice", "Alice2024");
        assertOpens(MainActivity.class, home);
        return Robolectric.buildActivity(MainActivity.class, home).setup().get();
    }

    private static String popupText() {
        waitFor("popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void loginWithTheFormOpensTheHomeScreen() {
        LoginActivity activity = launch();
        assertOpens(MainActivity.class, login(activity, "alice", "Alice2024"));
        assertTrue(activity.isFinishing());
        assertTrue(new Credentials().getSessionCredentials(app()).isLogged());
    }

    @Test
    public void thePhoneNumberTypedLastEnablesTheLoginButton() {
        LoginActivity login = launch();
        type(login, R.id.username, "alice");
        type(login, R.id.password, "Alice2024");
        type(login, R.id.pstn, PHONE);
        press(login, R.id.login_button);
        assertOpens(MainActivity.class, throughOnBoarding(nextStarted(login)));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsTheLoginError() {
        LoginActivity login = launch();
        String refused = login.getString(R.string.toast_login_failed);

        // empty user name: the button stays off; the keyboard's send on the last field still asks the server
        type(login, R.id.password, "Alice2024");
        type(login, R.id.pstn, PHONE);
        assertFalse(login.findViewById(R.id.login_button).isEnabled());
        ((EditText) login.findViewById(R.id.pstn)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(refused, popupText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        waitFor("form again", () -> login.findViewById(R.id.username).isEnabled());

        type(login, R.id.username, "alice");
        type(login, R.id.password, "wrong");
        press(login, R.id.login_button);
        assertEquals(refused, popupText());
        waitFor("form again", () -> login.findViewById(R.id.username).isEnabled());
        assertFalse(new Credentials().getSessionCredentials(app()).isLogged());
    }

    /** bob's name and password sent from the launcher: the login screen at the step of the code sent by SMS. */
    static LoginActivity codeStepOfBob() {
        LoginActivity login = launch();
        type(login, R.id.pstn, PHONE);
        type(login, R.id.username, "bob");
        type(login, R.id.password, "Bob2024x");
        press(login, R.id.login_button);
        waitFor("code step", () -> login.findViewById(R.id.two_step_login_container).getVisibility() == View.VISIBLE);
        return login;
    }

    @Test
    public void aTwoStepUserReachesTheCodeStepAndLogsInWithTheCode() {
        LoginActivity login = codeStepOfBob();
        assertEquals(View.GONE, login.findViewById(R.id.one_step_login_container).getVisibility());
        assertEquals(login.getString(R.string.text_2_step_InputField_login),
                ((TextView) login.findViewById(R.id.welcome_text)).getText().toString());

        // a wrong code: the message speaks of the code, and the form comes back
        type(login, R.id.pin_code, "111111");
        press(login, R.id.login_button);
        String refused = popupText();
        assertEquals(login.getString(R.string.toast_login_failed_IMSI_NO_MATCH), refused);
        assertTrue(refused, refused.contains("code"));
        waitFor("form again", () -> login.findViewById(R.id.one_step_login_container).getVisibility() == View.VISIBLE);

        type(login, R.id.password, "Bob2024x");
        press(login, R.id.login_button);
        waitFor("code step", () -> login.findViewById(R.id.two_step_login_container).getVisibility() == View.VISIBLE);
        type(login, R.id.pin_code, "424242");
        press(login, R.id.login_button);
        assertOpens(MainActivity.class, throughOnBoarding(nextStarted(login)));
    }

    @Test
    public void aTwoStepLoginKeepsThePasswordAndNotTheCodeForTheBiometricLogin() {
        DeviceKeyStore.install();
        try {
            LoginActivity login = codeStepOfBob();
            type(login, R.id.pin_code, "424242");
            press(login, R.id.login_button);
            assertOpens(MainActivity.class, throughOnBoarding(nextStarted(login)));
            assertEquals("Bob2024x", Biometric.getCredentials().password);
        } finally {
            DeviceKeyStore.remove();
        }
    }

    @Test
    public void logoutFromTheSettingsBringsTheLoginFormBack() {
        MainActivity home = homeOfAlice();
        findByContentDescription(home, "Settings").performClick();
        Intent settingsIntent = nextStarted(home);
        assertOpens(SettingsActivity.class, settingsIntent);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        clickRowWithText(settings, "Log out");
        Intent loginIntent = nextStarted(settings);
        assertOpens(LoginActivity.class, loginIntent);
        assertTrue(settings.isFinishing());
        assertFalse(new Credentials().getSessionCredentials(app()).isLogged());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        waitFor("login form", () -> login.findViewById(R.id.one_step_login_container).getVisibility() == View.VISIBLE);
        assertTrue(login.findViewById(R.id.username).isEnabled());
    }

    /** The one view of the description, which the tests tap: it is shown and enabled. */
    static View findByContentDescription(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        assertTrue("shown: " + description, found.get(0).isShown() && found.get(0).isEnabled());
        return found.get(0);
    }

    /** Clicks the row (the clickable parent) of the text. */
    static void clickRowWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        View row = found.get(0);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        assertTrue("shown: " + text, row.isShown() && row.isEnabled());
        row.performClick();
    }
}
