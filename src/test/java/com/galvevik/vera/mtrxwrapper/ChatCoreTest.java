/*
 * Each test clears stored credentials, the profile and the in-memory home server, registers itself
 * on the EventBus, and logs alice in. It then fetches her profile and waits until MtrxControl
 * reports ready. The wrapper's results arrive as EventBus events; the @Subscribe handlers collect
 * them all into one list, and helpers clear that list before an action and then poll it by type
 * with waitFor. A second chat user, BOB, is driven directly on InMemoryHomeServer to play the
 * other side. The open timeline is kept in a field so @After can destroy it.
 */
package com.galvevik.vera.mtrxwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.mtrxwrapper.models.MemberHeader;
import com.galvevik.vera.mtrxwrapper.models.MtrxDevices;
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoomMessages;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.mtrxwrapper.models.MtrxSettings;

import org.gallarel.android.sdk.api.session.Session;
import org.gallarel.android.sdk.internal.inmemory.InMemoryHomeServer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The chat core through MtrxControl and the wrapper, as the app calls them: alice logs in to the app, her profile
 * arrives and starts the chat session against the in-memory chat server.
 */
public class ChatCoreTest extends AppTest {

    /**
     * Registered on the home server only in aSecondAccountsMessageArrives; the other tests use the
     * id as it stands.
     */
    private static final String BOB = "@vera_IUser-1002:vera.test";

    /**
     * Lets the test thread stream the list while handlers append to it, without a
     * ConcurrentModificationException; each stream sees a snapshot.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private MtrxRoomMessages timeline;

    /**
     * EventBus dispatches by parameter type, so each event class needs its own handler, and all of
     * them only record.
     */
    @Subscribe
    public void on(MtrxRooms.NewRoomCreated e) {
        events.add(e);
    }

    @Subscribe
    public void on(MtrxRoomMessages.NewMessage e) {
        events.add(e);
    }

    @Subscribe
    public void on(MtrxRoomMessages.DeletedMessage e) {
        events.add(e);
    }

    /**
     * Generics are erased, so this handler receives every MtrxRoomMessagesList whatever its
     * element type.
     */
    @Subscribe
    public void on(MtrxRoomMessages.MtrxRoomMessagesList<MtrxMessage> e) {
        events.add(e);
    }

    @Subscribe
    public void on(MtrxRoom.MembersList e) {
        events.add(e);
    }

    @Subscribe
    public void on(MtrxDevices.DevicesList e) {
        events.add(e);
    }

    @Before
    public void chatLoggedIn() {
        new Credentials().resetCredentials(app());
        UserProfile.reset();
        // Reset before login, so the chat session starts against an empty server.
        InMemoryHomeServer.reset();
        MtrxSettings.setSystemMessagesHidden(app(), false);
        // Registered before any action, so no event posted by the login or the chat start is
        // missed.
        EventBus.getDefault().register(this);

        app().getAuthentication().loginByUser("alice", "Alice2024", null);
        waitFor("logged in", () -> {
            Authentication.State s = EventBus.getDefault().getStickyEvent(Authentication.State.class);
            return s != null && s.getState() == Authentication.State.STATE_LOGGED_IN;
        });
        // as MainActivity does on resume: the profile arrives and starts the chat session
        UserProfile.fetch(app(), true);
        // This readiness is what every test relies on to find a current session.
        waitFor("chat ready", MtrxControl::isReady);
    }

    @After
    public void closeTimeline() {
        // Null when the test opened no timeline.
        if (timeline != null) {
            timeline.destroy();
        }
    }

    private static Session session() {
        return MtrxControl.getInstance().getCurrentSession();
    }

    private <T> List<T> all(Class<T> type) {
        // Keeps events in arrival order, including those of subclasses through isInstance.
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private String newRoom(String name) {
        // Clearing first makes get(0) the event for this room and not one left by an earlier
        // action.
        events.clear();
        MtrxRooms.createRoom(app(), name, null, false, true);
        waitFor("room created", () -> !all(MtrxRooms.NewRoomCreated.class).isEmpty());
        return all(MtrxRooms.NewRoomCreated.class).get(0).roomId;
    }

    /** The room as the room list knows it (fetch drops calls within 1 s of the previous one). */
    private static MtrxRoom listed(String roomId) {
        // fetch runs inside the condition, so each poll asks again. A call that is dropped for
        // coming too soon is simply retried on the next poll.
        waitFor("room listed", () -> {
            MtrxRooms.fetch(true);
            return MtrxRooms.getRoom(roomId) != null;
        });
        return MtrxRooms.getRoom(roomId);
    }

    private void openTimeline(String roomId) {
        // Clearing first makes the history list found here this timeline's own.
        events.clear();
        timeline = new MtrxRoomMessages(roomId, null);
        timeline.fetchMessages();
        waitFor("history", () -> !all(MtrxRoomMessages.MtrxRoomMessagesList.class).isEmpty());
    }

    private MtrxMessage stored(String what, int type) {
        // A message is first reported as SENDING and only later as ROUNDTRIP_COMPLETE. Because
        // waitFor gives back only a boolean, the same filter is run again to pick out the first
        // stored message of the type.
        waitFor(what, () -> all(MtrxRoomMessages.NewMessage.class).stream()
                .anyMatch(m -> m.state == MtrxRoomMessages.NewMessage.ROUNDTRIP_COMPLETE && m.msg.type == type));
        return all(MtrxRoomMessages.NewMessage.class).stream()
                .filter(m -> m.state == MtrxRoomMessages.NewMessage.ROUNDTRIP_COMPLETE && m.msg.type == type)
                .findFirst().get().msg;
    }

    @Test
    public void theProfilesChatSettingsLogTheUserInAndLogoutStopsTheSession() {
        // The profile's settings decide which home server the session uses, and the two values are
        // compared below.
        MtrxAttributes settings = UserProfile.getCurrent().externalServices.Matrix;
        assertEquals("@vera_IUser-1001:vera.test", MtrxControl.getInstance().getMyMtrxUserId());
        assertEquals(settings.urlHomeServer, session().getSessionParams().getHomeServerUrl());

        // The app's logout also ends the chat session, which returns to State.IDLE.
        app().getAuthentication().logout();
        waitFor("chat stopped", () -> !MtrxControl.isReady());
        assertEquals(State.IDLE, MtrxControl.getInstance().getState().getState());
    }

    @Test
    public void createsARoomAndADirectRoom() {
        String roomId = newRoom("Team");
        assertEquals("Team", listed(roomId).name);

        // Clears the room event of newRoom, so get(0) is the direct room.
        events.clear();
        MtrxRooms.createOneToOneRoom(BOB);
        waitFor("direct room created", () -> !all(MtrxRooms.NewRoomCreated.class).isEmpty());
        String directId = all(MtrxRooms.NewRoomCreated.class).get(0).roomId;
        assertNotNull(directId);
        assertTrue(listed(directId).isDirectChat);
        // Checks that the server side records this room as the direct room with bob.
        assertEquals(directId, session().getExistingDirectRoomWithUser(BOB));
    }

    @Test
    public void sendsATextAndAFileThatTheTimelineHolds() throws IOException {
        String roomId = newRoom("Files");
        openTimeline(roomId);

        MtrxRoomMessages.sendTextMessage(roomId, "hello");
        MtrxMessage text = stored("text stored", MtrxMessage.TYPE_TEXT);
        assertEquals("hello", text.text);
        // Checks that a SENDING report for the same text came before it was stored.
        assertTrue(all(MtrxRoomMessages.NewMessage.class).stream()
                .anyMatch(m -> m.state == MtrxRoomMessages.NewMessage.SENDING && "hello".equals(m.msg.text)));

        File file = new File(app().getCacheDir(), "notes.txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("some notes");
        }
        // The uploaded file keeps its own name, notes.txt, as fileName.
        MtrxRoomMessages.sendFileMessage(roomId, Uri.fromFile(file), "text/plain");
        MtrxMessage sent = stored("file stored", MtrxMessage.TYPE_FILE);
        assertEquals("notes.txt", sent.fileDetail.fileName);
        assertTrue(sent.fileDetail.url.startsWith("mxc://"));

        // reopened, the timeline holds both
        timeline.destroy();
        // openTimeline clears the events, so the first history list below comes from the reopened
        // timeline.
        openTimeline(roomId);
        List<?> history = all(MtrxRoomMessages.MtrxRoomMessagesList.class).get(0);
        // The list is raw, so each item is cast, and messages are matched by id.
        assertTrue(history.stream().anyMatch(m -> ((MtrxMessage) m).id.equals(text.id)));
        assertTrue(history.stream().anyMatch(m -> ((MtrxMessage) m).id.equals(sent.id)));
    }

    @Test
    public void aSecondAccountsMessageArrives() throws Exception {
        // Bob must exist before the room invites him and before a session is opened for him.
        InMemoryHomeServer.registerUser(BOB, "bob-chat", "Bob");
        events.clear();
        MtrxRooms.createRoom(app(), "Support", null, Collections.singletonList(BOB), false);
        waitFor("room created", () -> !all(MtrxRooms.NewRoomCreated.class).isEmpty());
        String roomId = all(MtrxRooms.NewRoomCreated.class).get(0).roomId;
        openTimeline(roomId);

        Session bob = InMemoryHomeServer.openSession(BOB, "bob-chat");
        // joinRoom suspends, so runBlocking holds this thread until the join completes. Only after
        // that does bob send his message.
        kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> bob.joinRoom(roomId, null, Collections.emptyList(), cont));
        bob.getRoom(roomId).sendTextMessage("hi from bob", "m.text", false);

        // Bob's message reaches alice's open timeline as a NewMessage carrying his id as sender.
        waitFor("bob's message", () -> all(MtrxRoomMessages.NewMessage.class).stream()
                .anyMatch(m -> "hi from bob".equals(m.msg.text) && BOB.equals(m.msg.senderId)));
    }

    @Test
    public void anInvitedMemberShowsInTheMemberList() {
        MtrxRoom room = listed(newRoom("Invites"));
        events.clear();
        room.invite(Collections.singletonList(BOB));
        // Any reported member list with bob in the invite state ends the wait.
        waitFor("bob in the member list", () -> all(MtrxRoom.MembersList.class).stream()
                .anyMatch(list -> list.stream().anyMatch(m -> BOB.equals(m.id) && m.state == MemberHeader.STATE_INVITE)));
    }

    @Test
    public void aMessageIsRedacted() {
        String roomId = newRoom("Redact");
        openTimeline(roomId);
        MtrxRoomMessages.sendTextMessage(roomId, "oops");
        String id = stored("text stored", MtrxMessage.TYPE_TEXT).id;

        MtrxRoomMessages.deleteMessage(id, roomId);
        waitFor("deleted", () -> all(MtrxRoomMessages.DeletedMessage.class).stream().anyMatch(d -> d.redacts.equals(id)));
        // Besides the event, the home server's own timeline must record the redaction in the
        // message's unsigned data.
        assertNotNull(session().getRoom(roomId).getTimeLineEvent(id).getRoot().getUnsignedData().getRedactedEvent());
    }

    @Test
    public void theDevicesListShowsTheSessionsDevice() {
        MtrxDevices.fetch(true);
        waitFor("devices", () -> !all(MtrxDevices.DevicesList.class).isEmpty());
        // Only alice's own devices are kept; exactly one is expected, and it must be the device of
        // the current session.
        List<MtrxDevices.MtrxDevice> mine = all(MtrxDevices.DevicesList.class).get(0).stream()
                .filter(d -> d.isMine).collect(Collectors.toList());
        assertEquals(1, mine.size());
        assertEquals(session().getSessionParams().getDeviceId(), mine.get(0).deviceID);
    }
}
