/*
 * Tests chat actions that depend on the app's REST back end as well as on the chat server. They
 * cover making a public room, and joining a room found by search first with the back end down and
 * then with it up. They also cover setting a manual key-backup passphrase, and a chat login that
 * the server refuses. There is no per-test setup here, so each test builds its own state through
 * the static helpers of ChatScreensTest and LoginScreensTest. Asynchronous steps are awaited with
 * waitFor conditions rather than fixed delays.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.ChatScreensTest.action;
import static com.galvevik.vera.ui.ChatScreensTest.chat;
import static com.galvevik.vera.ui.ChatScreensTest.chatSettings;
import static com.galvevik.vera.ui.ChatScreensTest.homeOfAliceInTheChat;
import static com.galvevik.vera.ui.ChatScreensTest.open;
import static com.galvevik.vera.ui.ChatScreensTest.shows;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.pressWhenShown;
import static com.galvevik.vera.ui.LoginScreensTest.throughOnBoarding;
import static com.galvevik.vera.ui.LoginScreensTest.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.RestKeepAlive;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.ui.activities.LoginActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxAddRoomActivity;
import com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxPassphraseActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxSearchPublicRoomActivity;

import org.gallarel.android.sdk.internal.inmemory.InMemoryHomeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rooms that the REST back end makes and joins on the chat server, and the key backup passphrase of a
 * user whose chat settings ask for a manual one.
 */
public class ChatPublicRoomsTest extends AppTest {

    @Test
    public void aNewPublicRoomOpensOnceTheBackEndHasMadeIt() {
        // Starts from a fresh login of alice and opens the add-room screen through the chat's
        // action button.
        MtrxAddRoomActivity add = open(MtrxAddRoomActivity.class, action(chat(homeOfAliceInTheChat()), R.id.button_new_room));
        press(add, R.id.container_add_room_public);
        type(add, R.id.room_name, "Town Hall");
        press(add, R.id.create_room_button);
        // The room screen is read from the intent that the add screen starts after creation, and
        // it must show the name that was typed.
        MtrxRoomMessagesActivity room = open(MtrxRoomMessagesActivity.class, nextStarted(add));
        shown(room, "Town Hall");
    }

    /** Taps the room's row of the search list: shown, the list enabled. */
    private static void tap(MtrxSearchPublicRoomActivity search, String room) {
        // The row must be shown and the list must be enabled, so that a tap no user could make
        // fails the test instead of being simulated.
        View row = shown(search, room);
        ListView list = search.findViewById(R.id.search_public_room_list);
        assertTrue("list enabled", list.isEnabled());
        // The row view is turned into its adapter position, and performItemClick then calls the
        // item listener with that row, position and id, as a real tap would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void aFoundPublicRoomClosesTheSearchOnceJoinedAndARefusedJoinLeavesItOpen() {
        MtrxMainActivity chat = chat(homeOfAliceInTheChat());
        MtrxSearchPublicRoomActivity search = open(MtrxSearchPublicRoomActivity.class, action(chat, R.id.button_public_room));
        // The room must be listed before the back end goes down, so that the later taps have a row
        // to hit.
        shown(search, "General");

        // the back end down: the search it refuses has the app wait for it, and the join is refused with a popup
        TestServer.get().setUnavailable(true);
        ((EditText) search.findViewById(R.id.search_public_room)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search action in the editor makes the app call the back end. The keep-alive then
        // marks it offline, and the wait holds until it does.
        waitFor("back end seen down", () -> !RestKeepAlive.isServerOnline());
        // A join attempted while the back end is offline must bring up a popup. Dismissing it with
        // the positive button must leave the search screen open.
        tap(search, "General");
        waitFor("popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(search.isFinishing());

        TestServer.get().setUnavailable(false);
        // The keep-alive has to see the back end online again before the retry, or the join would
        // be refused a second time.
        waitFor("back end up", RestKeepAlive::isServerOnline);
        tap(search, "General");
        // The screen must not close at the tap itself, only once the join has completed
        // asynchronously. After that, the chat list shows the joined room.
        assertFalse(search.isFinishing());
        waitFor("search closed", search::isFinishing);
        assertTrue(shows(chat, "General"));
    }

    @Test
    public void aManualBackupPassphraseIsSetFromTheChatSettings() {
        // freshChat logs everyone out and resets both servers before the login that needs the code
        // step.
        ChatScreensTest.freshChat();
        LoginActivity login = LoginScreensTest.codeStepOfBob();
        type(login, R.id.pin_code, "424242");
        press(login, R.id.login_button);
        // The home screen is built from the intent that follows onboarding, which is itself
        // reached from the login's next started intent.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, throughOnBoarding(nextStarted(login))).setup().get();
        MtrxGlobalsSettingsActivity settings = chatSettings(home);
        pressWhenShown(settings, R.id.openManagePassphrase);
        MtrxPassphraseActivity passphrase = open(MtrxPassphraseActivity.class, nextStarted(settings));
        // The form appears asynchronously, so typing waits until the passphrase field is shown.
        waitFor("form", () -> passphrase.findViewById(R.id.passphrase).isShown());
        type(passphrase, R.id.passphrase, "blue harbour");
        // The confirmation differs in one letter, so this save must show the mismatch message. The
        // second save, with both fields equal, must show the confirmation.
        type(passphrase, R.id.confirm_passphrase, "blue harbor");
        press(passphrase, R.id.save);
        shown(passphrase, passphrase.getString(R.string.mtrx_popup_passphrase_mismatch));
        type(passphrase, R.id.passphrase, "blue harbour");
        type(passphrase, R.id.confirm_passphrase, "blue harbour");
        press(passphrase, R.id.save);
        shown(passphrase, passphrase.getString(R.string.mtrx_popup_passphrase_change_confirmed));
        // The test ends only when the chat control reports ready after the change.
        waitFor("chat ready", MtrxControl::isReady);
    }

    @Test
    public void aChatLoginThatTheChatServerRefusesShowsTheLoginError() {
        ChatScreensTest.freshChat();
        // the chat server holds another password for alice than the one her profile gives
        InMemoryHomeServer.registerUser("@vera_IUser-1001:vera.test", "an-older-chat-password");
        MainActivity home = LoginScreensTest.homeOfAlice();
        // The chat screen is opened only once alice's profile has loaded, so the login attempt
        // uses her profile.
        waitFor("profile", () -> UserProfile.getCurrent() != null);
        MtrxMainActivity chat = chat(home);
        // The error text is looked up by its resource id, as the chat screen shows it.
        shown(chat, chat.getString(R.string.mtrx_error_system_login_forddiden));
    }
}
