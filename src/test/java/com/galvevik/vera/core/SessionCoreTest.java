package com.galvevik.vera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

/** Login, two-step login, resync and logout through Authentication, against the REST stand-in. */
public class SessionCoreTest extends AppTest {

    @Before
    public void loggedOff() {
        // Without this, a session stored by an earlier test would already read as logged in.
        new Credentials().resetCredentials(app());
        UserProfile.reset();
    }

    private Authentication.State state() {
        // Gives the last State posted, or null before any, which is why the waits test for null
        // first.
        return EventBus.getDefault().getStickyEvent(Authentication.State.class);
    }

    private void loginAs(String user, String password) {
        app().getAuthentication().loginByUser(user, password, null);
    }

    @Test
    public void loginStoresTheSessionPublishesLoggedInAndFetchesTheProfile() {
        loginAs("alice", "Alice2024");
        waitFor("logged in", () -> state() != null && state().getState() == Authentication.State.STATE_LOGGED_IN);
        Credentials credentials = new Credentials();
        assertTrue(credentials.getSessionCredentials(app()).isLogged());
        assertNotNull(credentials.getSoftphoneCredentials(app()).serverAddress);

        UserProfile.fetch(app(), true);
        waitFor("profile", () -> UserProfile.getCurrent() != null && UserProfile.getCurrent().userName != null);
        assertEquals("alice", UserProfile.getCurrent().userName);
    }

    @Test
    public void wrongPasswordPublishesLoggedOffWithTheRefusedCode() {
        loginAs("alice", "wrong");
        // Requiring a code other than -1 keeps the wait going past a logged-off state that carries
        // no error code.
        waitFor("refused", () -> state() != null && state().getState() == Authentication.State.STATE_LOGGED_OFF
                && state().getCodeError() != -1);
        assertEquals(Authentication.State.CODE_ERROR_LOGINBYUSER_REFUSED, state().getCodeError());
        assertFalse(new Credentials().getSessionCredentials(app()).isLogged());
    }

    @Test
    public void twoStepLoginAsksForTheSmsCodeThenLogsIn() {
        // This account needs a second step, so the first call ends in STATE_2STEPS.
        loginAs("bob", "Bob2024x");
        waitFor("second step", () -> state() != null && state().getState() == Authentication.State.STATE_2STEPS);
        assertEquals(Authentication.State.TWO_STEP_MODE_SMS, state().getTwoStepMode());

        // The second call carries the SMS code where the password goes.
        loginAs("bob", "424242");
        // No null check is needed here, since the earlier wait already saw a State.
        waitFor("logged in", () -> state().getState() == Authentication.State.STATE_LOGGED_IN);
    }

    @Test
    public void resyncFromStoredCredentialsFetchesTheProfileAndLogoutClearsTheSession() throws Exception {
        loginAs("alice", "Alice2024");
        waitFor("logged in", () -> state() != null && state().getState() == Authentication.State.STATE_LOGGED_IN);

        // as after a restart: the session is read back from storage
        Field session = Credentials.class.getDeclaredField("session");
        session.setAccessible(true);
        // The field is static, so the instance argument is null. Clearing it together with the
        // profile makes synchronizeData work only from the persisted session.
        session.set(null, null);
        UserProfile.reset();
        app().getAuthentication().synchronizeData();
        waitFor("profile", () -> UserProfile.getCurrent() != null && UserProfile.getCurrent().userName != null);

        // The same sticky State then turns to logged off, and the stored session reads as not
        // logged.
        app().getAuthentication().logout();
        waitFor("logged off", () -> state().getState() == Authentication.State.STATE_LOGGED_OFF);
        assertFalse(new Credentials().getSessionCredentials(app()).isLogged());
    }
}
