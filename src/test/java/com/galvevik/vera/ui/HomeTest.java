/*
 * Tests the home screen after login: the user header, the forwarding and caller id tiles, the
 * tiles and bottom bar entries with the screens they open, the own profile and avatar, and About
 * from the settings. Small helpers read a TextView by id, search the window for a view showing
 * some text, tell whether an ImageView shows the placeholder bitmap, and open a started activity
 * after checking its target. profileFrom chains the home screen to the profile. Values appear only
 * once the app's loads have finished, so the tests wait for text instead of asserting right after
 * setup.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.LoginScreensTest.assertOpens;
import static com.galvevik.vera.ui.LoginScreensTest.clickRowWithText;
import static com.galvevik.vera.ui.LoginScreensTest.homeOfAlice;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.activities.AboutActivity;
import com.galvevik.vera.ui.activities.AcdGroupsActivity;
import com.galvevik.vera.ui.activities.CallerIdManagementActivity;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.activities.DialActivity;
import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.PresenceStateActivity;
import com.galvevik.vera.ui.activities.ProfileActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The home screen, its tiles and bottom bar, the profile, the avatar and About. */
public class HomeTest extends AppTest {

    @Before
    public void loggedOff() {
        // Each test starts logged off with a fresh server, so avatar and status changes do not
        // carry into other tests.
        TestServer.fresh();
        logOff();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the string, ignoring case, anywhere in the
        // window's view tree.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static boolean showsPlaceholder(ImageView view) {
        // Robolectric records the resource a bitmap was decoded from, which tells the placeholder
        // apart from a downloaded photo. A drawable that is not a BitmapDrawable throws here.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shadowOf(shown).getCreatedFromResId() == R.drawable.profile_placeholder;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertOpens(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The own profile, opened with the home screen's picture, once it shows the contact. */
    private static ProfileActivity profileFrom(MainActivity home) {
        // The picture is pressed only after the header shows the user name.
        waitFor("profile", () -> text(home, R.id.main_profile_name).equals("alice"));
        press(home, R.id.main_profile_pic);
        ProfileActivity profile = open(ProfileActivity.class, nextStarted(home));
        // The contact's full name marks that the profile has loaded.
        waitFor("contact", () -> text(profile, R.id.name).equals("Alice Berg"));
        return profile;
    }

    @Test
    public void theHomeShowsTheUserAndTheTiles() throws Exception {
        // This logs in through the login screens and keeps the intent for the home screen, which
        // is not opened yet.
        Intent intent = LoginScreensTest.login(LoginScreensTest.launch(), "alice", "Alice2024");
        // a status message set elsewhere (on the web, say) before the home screen opens
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.get().baseUrl() + "/restletrouter/v2/mobile/service/Presence").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-application", new Credentials().getSessionCredentials(app()).getApplicationToken());
        c.getOutputStream().write("{\"presenceState\":\"$professionalActivity$atDesk$available\",\"customPresenceState\":\"In Bergen today\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());

        MainActivity home = open(MainActivity.class, intent);
        waitFor("profile", () -> text(home, R.id.main_profile_name).equals("alice"));
        waitFor("status message", () -> text(home, R.id.status_message_text).equals("In Bergen today"));
        waitFor("availability", () -> text(home, R.id.availability_state).equals("Available"));
        // alice's rules in the data file: two of three active, none permanent
        waitFor("forwarding", () -> text(home, R.id.destination).equals("2 of 3 rules active"));
        assertEquals("+4721001000", text(home, R.id.caller_id_number));
        assertEquals("Switchboard", text(home, R.id.caller_id_label));
        // alice is an agent; the app keeps the supervisor tile off (its capability check answers false)
        assertEquals(View.VISIBLE, home.findViewById(R.id.label_acdGroupFragment).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.container_acdgroup).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.container_acdGroupSupervisor).getVisibility());
    }

    @Test
    public void eachTileOpensItsScreen() {
        MainActivity home = homeOfAlice();
        waitFor("profile", () -> text(home, R.id.main_profile_name).equals("alice"));
        press(home, R.id.availabilityFragment);
        assertOpens(PresenceStateActivity.class, nextStarted(home));
        press(home, R.id.callForwardingFragment);
        assertOpens(ForwardingRulesActivity.class, nextStarted(home));
        press(home, R.id.callerIdFragment);
        assertOpens(CallerIdManagementActivity.class, nextStarted(home));
        press(home, R.id.container_acdgroup);
        Intent agent = nextStarted(home);
        assertOpens(AcdGroupsActivity.class, agent);
        // The agent tile opens the ACD groups screen on its agent tab through the tab extra.
        assertEquals("agent", agent.getStringExtra("tab"));
        press(home, R.id.main_profile_pic);
        assertOpens(ProfileActivity.class, nextStarted(home));
    }

    @Test
    public void eachBottomBarEntryOpensItsScreen() {
        MainActivity home = homeOfAlice();
        // the chat entry waits for the profile (before it, the app says it isn't ready)
        waitFor("profile", () -> UserProfile.getCurrent() != null);
        // the bar sets its targets when the window gets the focus
        home.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        // Each press is checked against the next started intent, so the entries are tested one at
        // a time in this order.
        press(home, R.id.layout_contact);
        assertOpens(ContactsActivity.class, nextStarted(home));
        press(home, R.id.layout_chat);
        assertOpens(MtrxMainActivity.class, nextStarted(home));
        press(home, R.id.layout_keypad);
        assertOpens(DialActivity.class, nextStarted(home));
        press(home, R.id.layout_calls);
        HistoryActivity history = open(HistoryActivity.class, nextStarted(home));

        // The history's own bar also needs the window focus before its home entry has a target.
        history.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        press(history, R.id.layout_home);
        assertOpens(MainActivity.class, nextStarted(history));
    }

    @Test
    public void theProfileShowsTheUsersDetails() {
        ProfileActivity profile = profileFrom(homeOfAlice());
        // The details arrive later than the name, so the first one is awaited and the rest are
        // then checked at once.
        waitFor("details", () -> shows(profile, "alice@vera.test"));
        assertTrue(shows(profile, "+4721001001"));
        assertTrue(shows(profile, "Sales manager"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.avatar_update_button_container).getVisibility());
    }

    @Test
    public void aStatusMessageTheServerRefusesLeavesTheShownOne() {
        ProfileActivity profile = profileFrom(homeOfAlice());
        String shown = text(profile, R.id.custom_status);

        press(profile, R.id.button_edit_custom_status);
        // The same button starts the edit and then submits it. The 141-character text is what the
        // server refuses, here.
        type(profile, R.id.edit_custom_status, "x".repeat(141));
        press(profile, R.id.button_edit_custom_status);
        waitFor("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        waitFor("status again", () -> profile.findViewById(R.id.button_edit_custom_status).isShown());
        // After the refusal the loader is hidden and the previous message is shown unchanged.
        assertEquals(View.GONE, profile.findViewById(R.id.dot_loader).getVisibility());
        assertTrue(profile.findViewById(R.id.custom_status).isShown());
        assertEquals(shown, text(profile, R.id.custom_status));
    }

    @Test
    public void theAvatarIsChangedFromTheProfile() {
        MainActivity home = homeOfAlice();
        ProfileActivity profile = profileFrom(home);

        // The home screen starts with the placeholder, so the change to a photo can be seen.
        assertTrue(showsPlaceholder(home.findViewById(R.id.main_profile_pic)));
        press(profile, R.id.avatar_update_button_container);
        Intent pick = nextStarted(profile);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is served for the content URI and handed back as the result of the
        // GET_CONTENT pick. The app then reads the picture from that URI.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/picked/1");
        shadowOf(app().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        // The profile's photo URL is set once the server has stored the upload. The contains check
        // shows where the file was stored.
        waitFor("photo on the server", () -> UserProfile.getCurrent().extension != null
                && UserProfile.getCurrent().extension.urlPhoto != null);
        assertTrue(UserProfile.getCurrent().extension.urlPhoto.contains("FilesService/avatar/"));
        waitFor("photo on the home screen", () -> !showsPlaceholder(home.findViewById(R.id.main_profile_pic)));
        waitFor("photo on the profile", () -> !showsPlaceholder(profile.findViewById(R.id.profile_image)));

        // reset, after the confirmation
        press(profile, R.id.avatar_reset_button_container);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, and idling runs it before waiting for the removal.
        shadowOf(Looper.getMainLooper()).idle();
        // The reset must bring back the placeholder and clear the URL, and both are awaited
        // together.
        waitFor("photo removed", () -> showsPlaceholder(profile.findViewById(R.id.profile_image))
                && UserProfile.getCurrent().extension.urlPhoto == null);
        assertNull(UserProfile.getCurrent().extension.urlPhoto);
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity home = homeOfAlice();
        // The settings entry is found by its content description.
        LoginScreensTest.findByContentDescription(home, "Settings").performClick();
        SettingsActivity settings = open(SettingsActivity.class, nextStarted(home));
        clickRowWithText(settings, "About");
        AboutActivity about = open(AboutActivity.class, nextStarted(settings));
        // The version text combines a fixed prefix with the version the app reports for itself.
        assertEquals("Vera version " + DeviceProperties.getApplicationVersion(about), text(about, R.id.version));
    }
}
