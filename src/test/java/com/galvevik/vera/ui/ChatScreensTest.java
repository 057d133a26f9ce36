/*
 * Tests the chat screens by driving real activities under Robolectric against an in-memory chat
 * server. It also provides the static helpers that the other chat tests import. Setup logs alice
 * in through the launcher and registers the instance on the EventBus, so that on() collects the
 * ids of rooms the app creates. Screens are reached as a user reaches them: a press or click,
 * nextStarted for the intent it started, then open to build the next activity. shows idles the
 * main looper before it searches. Room changes are spaced by aSecondLater, because the room list
 * drops refreshes that come too close together.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.LoginScreensTest.assertOpens;
import static com.galvevik.vera.ui.LoginScreensTest.homeOfAlice;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.pressWhenShown;
import static com.galvevik.vera.ui.LoginScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MtrxAddRoomActivity;
import com.galvevik.vera.ui.activities.MtrxDevicesActivity;
import com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessageDetailActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxRoomSettingsActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.fragments.ContactsPagerFragment;
import com.google.android.material.tabs.TabLayout;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.gallarel.android.sdk.api.session.Session;
import org.gallarel.android.sdk.api.session.room.model.Membership;
import org.gallarel.android.sdk.api.session.room.model.RoomMemberSummary;
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomParams;
import org.gallarel.android.sdk.api.session.room.read.ReadService;
import org.gallarel.android.sdk.internal.inmemory.InMemoryHomeServer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The chat screens, from the home screen's chat entry, against the in-memory chat server. */
public class ChatScreensTest extends AppTest {

    /**
     * Bob's chat user id. homeOfAliceInTheChat registers it with the same password that bob() uses
     * to open his session.
     */
    static final String BOB = "@vera_IUser-1002:vera.test";
    /** A chat user of another server: no directory user. */
    private static final String OUTSIDER = "@zoe:elsewhere.test";

    /** Another app's pictures: their type (the test registers their bytes with the content resolver). */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Reporting true tells Robolectric that the provider is ready to be attached.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is typed as PNG, so a share or pick of any picture here reads as an image.
            // The bytes come from the stream that pictureOfAnotherApp registers.
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The remaining operations do nothing: query and insert return null, and delete and
            // update report zero rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Ids of the rooms the app reports creating, in event order. roomOfAlice clears the list
     * before it creates a room, so index 0 is always that room.
     */
    private final List<String> created = new ArrayList<>();
    /**
     * Alice's home screen from setup. chat() and chatFromTheCardOf both start from it.
     */
    private MainActivity home;

    /**
     * EventBus calls this on the posting thread for every NewRoomCreated event, once the instance
     * is registered.
     */
    @Subscribe
    public void on(MtrxRooms.NewRoomCreated e) {
        created.add(e.roomId);
    }

    @Before
    public void aliceInTheChat() {
        // The instance is registered only after alice's home is ready, so only rooms created later
        // in a test reach the created list.
        home = homeOfAliceInTheChat();
        EventBus.getDefault().register(this);
    }

    /** No one logged in, an empty chat server but for the REST stand-in's rooms. */
    static void freshChat() {
        // Credentials and the profile are cleared first, then the chat server, and then the REST
        // test server is refilled with its chat rooms.
        new Credentials().resetCredentials(app());
        UserProfile.reset();
        InMemoryHomeServer.reset();
        TestServer.freshWithChatRooms();
    }

    /** Logged in as alice from the launcher, bob known to the chat server: the home screen, the chat ready a second ago. */
    static MainActivity homeOfAliceInTheChat() {
        freshChat();
        // Bob is registered after the reset and before alice logs in, so his account exists for
        // bob() and for invitations.
        InMemoryHomeServer.registerUser(BOB, "bob-chat");
        MainActivity home = homeOfAlice();
        waitFor("chat ready", MtrxControl::isReady);
        // Waiting here keeps the first room-list refresh a test asks for from being dropped as too
        // close to the previous one.
        aSecondLater();
        return home;
    }

    /** The room list drops a refresh asked within a second of the previous one: the user takes that second. */
    static void aSecondLater() {
        long start = System.currentTimeMillis();
        // Measured against the real clock, so idling the looper cannot shorten it. The wait ends
        // only once more than 1100 ms have passed since start, which is a margin over the
        // one-second window.
        waitFor("a second later", () -> System.currentTimeMillis() - start > 1100);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // assertOpens checks that the intent is for the expected screen. Robolectric then builds
        // the activity and takes it through setup, up to resumed and visible.
        assertOpens(screen, intent);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    MtrxMainActivity chat() {
        return chat(home);
    }

    /** The chat entry of the home screen's bottom bar. */
    static MtrxMainActivity chat(MainActivity home) {
        // Focus is dispatched to the home window before the bottom-bar press, as chatFromTheCardOf
        // also does for the contacts entry.
        home.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        press(home, R.id.layout_chat);
        return open(MtrxMainActivity.class, nextStarted(home));
    }

    /** A room of alice's, made as the add-room screen makes it, optionally with bob invited. */
    String roomOfAlice(String name, boolean withBob) {
        // Clearing the list first makes index 0 the room that this call creates, even if earlier
        // rooms were reported.
        created.clear();
        if (withBob) {
            // With bob, the invitee list holds only his id. Without him, the overload that takes
            // two flags is used.
            MtrxRooms.createRoom(app(), name, null, Collections.singletonList(BOB), false);
        } else {
            MtrxRooms.createRoom(app(), name, null, false, true);
        }
        // The wait ends at the first creation event, and the extra second then keeps the next list
        // refresh from being dropped.
        waitFor("room created", () -> !created.isEmpty());
        aSecondLater();
        return created.get(0);
    }

    private static View clickable(View view) {
        // Climbs from the view itself to its first clickable ancestor. A clickable view must exist
        // on the way up to the window root.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The bubble of a message's text: a tap there opens the message's actions. */
    private static View bubble(View text) {
        // Climbs until it finds the ancestor whose id is layout_background, so the text must sit
        // inside such a bubble.
        while (text.getId() != R.id.layout_background) {
            text = (View) text.getParent();
        }
        return text;
    }

    static boolean shows(Activity activity, String text) {
        // Idles the main looper so that posted UI work is drawn before the search. Text matching
        // is by containment, so a search for "Bob" also finds longer names that contain it. Only a
        // match that is shown counts.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(View::isShown);
    }

    /** The view of that id on the row that shows the text, which the user can tap. */
    static View onRowOf(View text, int id) {
        // Walks up from the text to the first ancestor that holds a view with that id, so the
        // nearest such row wins.
        View row = text;
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        View view = row.findViewById(id);
        // The view must be shown and enabled, so that a tap the user could not make fails the
        // test.
        assertTrue(view.isShown() && view.isEnabled());
        return view;
    }

    /** From the room list, the room's messages screen. */
    static MtrxRoomMessagesActivity enter(MtrxMainActivity chat, String name) {
        // Climbs from the room's name view to its clickable row before clicking it.
        clickable(shown(chat, name)).performClick();
        return open(MtrxRoomMessagesActivity.class, nextStarted(chat));
    }

    /** The timeline row that shows the text. */
    private static View row(MtrxRoomMessagesActivity room, String text) {
        View view = shown(room, text);
        // Climbs to the direct child of the message list, which is the RecyclerView item for that
        // message.
        while (view.getParent() != room.findViewById(R.id.room_messages_list)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static int positionOf(MtrxRoomMessagesActivity room, String text) {
        // A smaller adapter position is an earlier row in the timeline. The reply test compares
        // positions this way.
        return ((RecyclerView) room.findViewById(R.id.room_messages_list)).getChildAdapterPosition(row(room, text));
    }

    static void send(MtrxRoomMessagesActivity room, String text) {
        // Send is pressed even when the text is empty, which anEmptyMessageIsNotSent relies on.
        type(room, R.id.message_edit_text, text);
        press(room, R.id.send_message_button);
    }

    /** The popup of actions that a tap on the message opens, once the server has the message. */
    static Dialog popup(Activity room, String text) {
        // shown is called again on every retry, so a bubble that was redrawn after the server's
        // echo is found anew.
        return popup(() -> bubble(shown(room, text)).performClick());
    }

    /** The popup of actions that the tap opens, once the server has the message. */
    static Dialog popup(Runnable tap) {
        // Taps only while no popup is showing, then checks again. The wait repeats this, so a tap
        // that was ignored before the server had the message is simply retried.
        waitFor("popup", () -> {
            if (shownPopup() == null) {
                tap.run();
            }
            return shownPopup() != null;
        });
        return shownPopup();
    }

    /** A row of the popup that the user can tap: shown and enabled. */
    static View shownView(Dialog popup, int id) {
        View view = popup.findViewById(id);
        // The failure message names the id's resource entry, for example "save shown".
        assertTrue(popup.getContext().getResources().getResourceEntryName(id) + " shown", view.isShown() && view.isEnabled());
        return view;
    }

    private static Dialog shownPopup() {
        // The message popup is the first showing dialog that holds a details view. Alerts and
        // spinners are skipped, and null means none is showing yet.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.details) != null).findFirst().orElse(null);
    }

    /** A 4x3 PNG that another app offers under a content Uri. */
    static Uri pictureOfAnotherApp() {
        // Attaches the provider under its authority and then registers a stream supplier for the
        // Uri. Each open gets a fresh stream over the same bytes, so the picture can be read any
        // number of times.
        Robolectric.setupContentProvider(Pictures.class, "com.example.gallery");
        Uri picture = Uri.parse("content://com.example.gallery/picture.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 3 ARGB bitmap compressed to PNG at quality 100. Because the width of 4 exceeds
        // the height of 3, showsAnImage can check the layout for a picture wider than it is tall.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        return picture;
    }

    static Session bob() {
        // Each call opens a new session on the in-memory server with bob's registered password.
        return InMemoryHomeServer.openSession(BOB, "bob-chat");
    }

    static void bobJoins(Session bob, String roomId) throws Exception {
        // runBlocking runs the suspend joinRoom to completion on this thread. It works with any
        // session, not only bob's.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> bob.joinRoom(roomId, null, Collections.emptyList(), cont));
    }

    static Membership membershipOf(String roomId, String userId) {
        // Looks the member up in alice's current session, and returns null when the user has no
        // member record in that room.
        RoomMemberSummary member = MtrxControl.getInstance().getCurrentSession().getRoom(roomId).getRoomMember(userId);
        return member == null ? null : member.getMembership();
    }

    @Test
    public void theChatEntryListsRoomsAndInvitations() throws Exception {
        // Alice's own room and bob's invitation must both appear, with an accept button for the
        // invitation.
        roomOfAlice("Team", false);
        Session bob = bob();
        CreateRoomParams params = new CreateRoomParams();
        params.setName("Support");
        params.getInvitedUserIds().add("@vera_IUser-1001:vera.test");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> bob.createRoom(params, cont));
        // Waits for the server to settle, so that bob's invitation is present before the chat is
        // opened.
        InMemoryHomeServer.awaitIdle();

        MtrxMainActivity chat = chat();
        shown(chat, "Team");
        shown(chat, "Support");
        assertTrue(chat.findViewById(R.id.invitation_accept).isShown());
    }

    /** The screen that the chat's action button opens with one of its buttons. */
    static Intent action(MtrxMainActivity chat, int button) {
        // The action button may appear late, so it is pressed once shown, and the chosen button is
        // then pressed directly.
        pressWhenShown(chat, R.id.button_actions);
        press(chat, button);
        return nextStarted(chat);
    }

    /** The chat's settings, from the home screen's settings. */
    static MtrxGlobalsSettingsActivity chatSettings(MainActivity home) {
        // The settings entry is found by its content description, not by an id.
        LoginScreensTest.findByContentDescription(home, "Settings").performClick();
        SettingsActivity settings = open(SettingsActivity.class, nextStarted(home));
        press(settings, R.id.settings_messages);
        return open(MtrxGlobalsSettingsActivity.class, nextStarted(settings));
    }

    @Test
    public void aNewRoomTakesATextAndAnImage() {
        MtrxAddRoomActivity add = open(MtrxAddRoomActivity.class, action(chat(), R.id.button_new_room));
        press(add, R.id.container_add_room_private);
        type(add, R.id.room_name, "Launch");
        // Waiting before the create keeps the refresh that follows it outside the one-second
        // window.
        aSecondLater();
        press(add, R.id.create_room_button);
        MtrxRoomMessagesActivity room = open(MtrxRoomMessagesActivity.class, nextStarted(add));

        send(room, "hello team");
        shown(room, "hello team");

        Uri picture = pictureOfAnotherApp();
        press(room, R.id.button_image);
        // The image button starts a chooser for a result. Answering it with the picture's Uri
        // makes the room start the crop screen, also for a result.
        Intent chooser = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(room).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(picture));
        Intent cropIntent = shadowOf(room).getNextStartedActivityForResult().intent;
        // The crop activity is built from that intent and must finish with RESULT_OK. Its result
        // intent is handed back to the room, which then shows the image.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(room).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        showsAnImage(room);
    }

    /** The 4x3 picture in the timeline, laid out to the size of the image the server keeps. */
    static void showsAnImage(Activity room) {
        waitFor("image in the timeline", () -> {
            View image = room.findViewById(R.id.message_image);
            // Checks that the layout is wider than it is tall, as the 4x3 source is, so an image
            // laid out square or taller does not pass.
            return image != null && image.isShown() && image.getLayoutParams().width > image.getLayoutParams().height;
        });
    }

    /** From the home screen's contacts, the All tab, the contact's card and its Chat: the direct room. */
    private MtrxRoomMessagesActivity chatFromTheCardOf(String name) {
        // Focus is dispatched as in chat(). Selecting the All tab lists the contact whatever tab
        // opens first, and the card's chat row starts the direct room.
        home.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        press(home, R.id.layout_contact);
        ContactsActivity contacts = open(ContactsActivity.class, nextStarted(home));
        ((TabLayout) contacts.findViewById(R.id.tab_layout)).getTabAt(ContactsPagerFragment.POS_ALL).select();
        clickable(shown(contacts, name)).performClick();
        ContactDetailsActivity card = open(ContactDetailsActivity.class, nextStarted(contacts));
        pressWhenShown(card, R.id.im_layout);
        return open(MtrxRoomMessagesActivity.class, nextStarted(card));
    }

    @Test
    public void aSecondAccountsReplyShowsWithItsReceipt() throws Exception {
        MtrxRoomMessagesActivity room = chatFromTheCardOf("Bob Lund");
        assertEquals("Bob Lund", ((TextView) room.findViewById(R.id.label)).getText().toString());
        // Opening the room from the card created it, so its id is the first one created since
        // setup.
        String roomId = created.get(0);
        Session bob = bob();
        bobJoins(bob, roomId);

        send(room, "anyone there?");
        shownView(popup(room, "anyone there?"), R.id.details).performClick();
        // The details of alice's own message must name her as the sender.
        shown(open(MtrxRoomMessageDetailActivity.class, nextStarted(room)), "Sent by Alice Berg");
        bob.getRoom(roomId).sendTextMessage("on my way", "m.text", false);
        InMemoryHomeServer.awaitIdle();
        // Bob's reply must follow alice's message in the timeline.
        assertTrue(positionOf(room, "anyone there?") < positionOf(room, "on my way"));
        // Bob marks the room read, which the details screen of his reply is expected to show as
        // his receipt.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> bob.getRoom(roomId).markAsRead(ReadService.MarkAsReadParams.BOTH, cont));

        shownView(popup(room, "on my way"), R.id.details).performClick();
        MtrxRoomMessageDetailActivity details = open(MtrxRoomMessageDetailActivity.class, nextStarted(room));
        View receipts = details.findViewById(R.id.room_receipts);
        ArrayList<View> bobs = new ArrayList<>();
        // The receipts fill in asynchronously, so every round searches the list again, and any
        // match ends the wait.
        waitFor("bob's receipt", () -> {
            receipts.findViewsWithText(bobs, "Bob", View.FIND_VIEWS_WITH_TEXT);
            return !bobs.isEmpty();
        });
    }

    @Test
    public void aReplyShowsTheMessageItAnswers() {
        roomOfAlice("Threads", false);
        MtrxRoomMessagesActivity room = enter(chat(), "Threads");
        send(room, "lunch at noon?");
        // The reply action opens a new room screen for the thread, which is read from the next
        // started intent.
        shownView(popup(room, "lunch at noon?"), R.id.reply).performClick();
        MtrxRoomMessagesActivity thread = open(MtrxRoomMessagesActivity.class, nextStarted(room));
        shown(thread, "lunch at noon?");
        send(thread, "count me in");
        shown(thread, "count me in");
        thread.onBackPressed();
        // Going back starts the room screen again, and the reply's row in it must show the quote
        // layout.
        MtrxRoomMessagesActivity back = open(MtrxRoomMessagesActivity.class, nextStarted(thread));
        waitFor("the quote", () -> row(back, "count me in").findViewById(R.id.quote_layout).isShown());
    }

    @Test
    public void onlyAMemberFromOutsideBringsTheExternalMembersNotice() throws Exception {
        // Both rooms invite bob. Only in Guests does bob join and then invite a user of another
        // server.
        roomOfAlice("Staff", true);
        String guests = roomOfAlice("Guests", true);
        Session bob = bob();
        bobJoins(bob, guests);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> bob.getRoom(guests).invite(OUTSIDER, null, cont));
        MtrxMainActivity chat = chat();

        MtrxRoomMessagesActivity staff = enter(chat, "Staff");
        // Waits for the message box to get its adapter, so that the notice is not judged absent
        // too early.
        waitFor("members", () -> ((AutoCompleteTextView) staff.findViewById(R.id.message_edit_text)).getAdapter() != null);
        assertFalse(staff.findViewById(R.id.label_warning_members).isShown());
        MtrxRoomMessagesActivity guestsRoom = enter(chat, "Guests");
        waitFor("the notice", () -> guestsRoom.findViewById(R.id.label_warning_members).isShown());
    }

    /** The room's settings, from its menu. */
    private static MtrxRoomSettingsActivity settingsOf(MtrxRoomMessagesActivity room) {
        // Room settings are started for a result, so they are read from the next intent started
        // for a result.
        shadowOf(room).clickMenuItem(R.id.item_open_settings);
        return open(MtrxRoomSettingsActivity.class, shadowOf(room).getNextStartedActivityForResult().intent);
    }

    /** The room's members screen, from its settings, with the search for members to add open. */
    private static MtrxRoomMembersActivity memberSearchOf(MtrxRoomMessagesActivity room) {
        MtrxRoomSettingsActivity settings = settingsOf(room);
        press(settings, R.id.room_settings_members);
        MtrxRoomMembersActivity members = open(MtrxRoomMembersActivity.class, nextStarted(settings));
        // The add control appears only after the members have loaded, and the search field exists
        // only after the control is pressed.
        waitFor("add members", () -> members.findViewById(R.id.room_members_container).isShown());
        press(members, R.id.room_members_container);
        waitFor("search", () -> members.findViewById(R.id.search_members) != null);
        return members;
    }

    @Test
    public void aMemberIsInvitedFromTheMembersScreenThenRemoved() {
        String roomId = roomOfAlice("Crew", false);
        MtrxRoomMessagesActivity room = enter(chat(), "Crew");
        MtrxRoomMembersActivity members = memberSearchOf(room);
        type(members, R.id.search_members, "Bob");
        clickable(shown(members, "Bob Lund")).performClick();
        press(members, R.id.invite_selected_member_button);
        // Polls bob's membership in alice's session until it reads INVITE.
        waitFor("bob invited", () -> membershipOf(roomId, BOB) == Membership.INVITE);

        // Back closes the search and shows the members list. Every row whose remove control is
        // visible is clicked, and the latest popup menu is the one taken.
        members.onBackPressed();
        shown(members, "Bob");
        ViewGroup list = members.findViewById(R.id.members_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View more = list.getChildAt(i).findViewById(R.id.remove_member);
            if (more.getVisibility() == View.VISIBLE) {
                more.performClick();
            }
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The kick item is fired through the shadow's listener, and bob's membership then has to
        // turn to LEAVE.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_kick));
        waitFor("bob removed", () -> membershipOf(roomId, BOB) == Membership.LEAVE);
    }

    @Test
    public void aCallToAMemberWhoseContactCannotBeFetchedEndsWithAWarning() throws Exception {
        // a colleague still in the chat whom the directory no longer holds
        String gone = "@vera_IUser-1099:vera.test";
        // Registered with a display name, so their row can be found by name. The room invites
        // them, and they join through their own session.
        InMemoryHomeServer.registerUser(gone, "gone-chat", "Dan Gone");
        created.clear();
        MtrxRooms.createRoom(app(), "Alumni", null, Collections.singletonList(gone), false);
        waitFor("room created", () -> !created.isEmpty());
        bobJoins(InMemoryHomeServer.openSession(gone, "gone-chat"), created.get(0));
        aSecondLater();
        MtrxRoomSettingsActivity settings = settingsOf(enter(chat(), "Alumni"));
        press(settings, R.id.room_settings_members);
        MtrxRoomMembersActivity members = open(MtrxRoomMembersActivity.class, nextStarted(settings));
        // The avatar opens a dialog, and its call row must be shown and enabled.
        onRowOf(shown(members, "Dan Gone"), R.id.member_avatar).performClick();
        shownView(ShadowDialog.getLatestDialog(), R.id.call_item).performClick();

        waitFor("warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The warning must read the error_dialog_500 string. The check after it counts only
        // dialogs whose class is exactly Dialog, so the alert itself does not count.
        assertEquals(app().getString(R.string.error_dialog_500),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the progress spinner is gone
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.getClass() == Dialog.class));
    }

    @Test
    public void aRoomMarkedFavoriteShowsSoWhenItsSettingsOpenAgain() {
        roomOfAlice("Pinned", false);
        MtrxRoomMessagesActivity room = enter(chat(), "Pinned");
        MtrxRoomSettingsActivity settings = settingsOf(room);
        // The favorite switch is pressed and the settings left. A new settings screen opened from
        // the same room must then read the switch as checked.
        press(settings, R.id.room_settings_favorite);
        settings.onBackPressed();

        MtrxRoomSettingsActivity again = settingsOf(room);
        assertTrue(((SwitchCompat) again.findViewById(R.id.room_settings_favorite)).isChecked());
    }

    @Test
    public void aSearchRefinedToNoMatchListsNoOneToInvite() {
        roomOfAlice("Crew", false);
        MtrxRoomMessagesActivity room = enter(chat(), "Crew");
        MtrxRoomMembersActivity members = memberSearchOf(room);
        type(members, R.id.search_members, "Bob");
        shown(members, "Bob Lund");
        type(members, R.id.search_members, "Bobby");
        // Refining the search from "Bob" to "Bobby" must show the no-result view inside the
        // container and drop the earlier match.
        waitFor("no match", () -> members.findViewById(R.id.container).findViewById(R.id.no_result).isShown());
        assertFalse(shows(members, "Bob Lund"));
    }

    @Test
    public void aMessageIsDeleted() {
        roomOfAlice("Drafts", false);
        MtrxRoomMessagesActivity room = enter(chat(), "Drafts");
        send(room, "oops");
        shownView(popup(room, "oops"), R.id.delete).performClick();
        // Polls until no shown view carries the deleted text.
        waitFor("gone from the timeline", () -> !shows(room, "oops"));
    }

    @Test
    public void textSharedFromAnotherAppLandsInTheChosenRoom() {
        roomOfAlice("Inbox", false);
        // The shared text must appear as a message in the room that was picked by name.
        MtrxRoomMessagesActivity room = sharedIn(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"), "Inbox");
        shown(room, "look at this");
    }

    /** Another app's share, as the system resolves it to the app's receiver, sent on to the room picked there. */
    static MtrxRoomMessagesActivity sharedIn(Intent share, String roomName) {
        // Setting the package limits resolution to this app. The resolved activity's class is then
        // set on the intent, and the receiver screen is built from it.
        share.setPackage(app().getPackageName());
        ResolveInfo target = app().getPackageManager().resolveActivity(share, 0);
        assertNotNull(target);
        Activity receiver = open(SharingReceiverActivity.class, share.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        // The OK press sends the share on to the chat list, where the room is entered by its name.
        press(receiver, R.id.sharing_receiver_ok_button);

        MtrxMainActivity chat = open(MtrxMainActivity.class, nextStarted(receiver));
        return enter(chat, roomName);
    }

    @Test
    public void theDevicesScreenListsTheDevice() {
        MtrxGlobalsSettingsActivity globals = chatSettings(home);
        press(globals, R.id.openManageDevices);
        MtrxDevicesActivity devices = open(MtrxDevicesActivity.class, nextStarted(globals));
        // The device id comes from alice's current session, so the screen must list exactly that
        // id.
        shown(devices, MtrxControl.getInstance().getCurrentSession().getSessionParams().getDeviceId());
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        String roomId = roomOfAlice("Quiet", false);
        MtrxRoomMessagesActivity room = enter(chat(), "Quiet");
        // The latest event id is read before the send. Once the server and the main looper are
        // idle, it must be unchanged and the message box must still be empty.
        String latest = latestEventOf(roomId);
        send(room, "");
        InMemoryHomeServer.awaitIdle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(latest, latestEventOf(roomId));
        assertEquals("", ((TextView) room.findViewById(R.id.message_edit_text)).getText().toString());
    }

    private static String latestEventOf(String roomId) {
        // Reads the id of the latest previewable event from the room summary in alice's current
        // session.
        return MtrxControl.getInstance().getCurrentSession().getRoomSummary(roomId)
                .getLatestPreviewableEvent().getEventId();
    }
}
