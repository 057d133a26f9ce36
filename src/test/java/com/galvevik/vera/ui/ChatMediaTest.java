/*
 * Tests media messages in a room as alice sees them, with bob on a second session of the in-memory
 * server sending the files. Bob writes each file into a temporary folder and sends it, and then
 * alice's room screen is entered from the chat. Each tap, long press, save or share is checked by
 * the intent it starts, or by the bytes read back through the content resolver. Setup reuses a
 * ChatScreensTest instance, so alice is logged in with the chat ready, and its roomOfAlice returns
 * the new room's id. The helpers run in a fixed order: the room is made, bob joins, bob sends, and
 * only then is the screen entered.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.ChatScreensTest.bob;
import static com.galvevik.vera.ui.ChatScreensTest.bobJoins;
import static com.galvevik.vera.ui.ChatScreensTest.enter;
import static com.galvevik.vera.ui.ChatScreensTest.onRowOf;
import static com.galvevik.vera.ui.ChatScreensTest.open;
import static com.galvevik.vera.ui.ChatScreensTest.pictureOfAnotherApp;
import static com.galvevik.vera.ui.ChatScreensTest.popup;
import static com.galvevik.vera.ui.ChatScreensTest.sharedIn;
import static com.galvevik.vera.ui.ChatScreensTest.shownView;
import static com.galvevik.vera.ui.ChatScreensTest.showsAnImage;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.pressWhenShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.VideoView;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.VideoViewerActivity;

import org.gallarel.android.sdk.api.session.Session;
import org.gallarel.android.sdk.api.session.content.ContentAttachmentData;
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomParams;
import org.gallarel.android.sdk.internal.inmemory.InMemoryHomeServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Media in the chat (shared in from another app, tapped, shared on, saved) and the message popup. */
public class ChatMediaTest extends AppTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards. Bob's files are written here
     * so that their file Uris point at real bytes.
     */
    @Rule
    public final TemporaryFolder bobsDevice = new TemporaryFolder();

    /**
     * Used only as a helper. Its instance methods need the home screen and the created-room list
     * that its own setup fills, so that setup must run before any of them.
     */
    private final ChatScreensTest screens = new ChatScreensTest();
    /**
     * Bob's session is opened again for each test, because the setup resets the in-memory server.
     */
    private Session bob;

    @Before
    public void aliceInTheChat() {
        // Logs alice in, waits for the chat and registers the helper on the EventBus. Without
        // this, roomOfAlice would wait forever for its event and chat() would have no home screen.
        screens.aliceInTheChat();
        // Opened only after alice's setup, because that setup resets the in-memory server and then
        // registers bob's chat account.
        bob = bob();
    }

    /** Alice's room with bob in it, shown from the chat entry once bob has sent the file from his device. */
    private MtrxRoomMessagesActivity roomWithBobsFile(String name, String file, String mimeType,
                                                      ContentAttachmentData.Type type, byte[] bytes) throws Exception {
        // The room is made with bob invited so that he can join. The file is sent before the
        // screen is entered, so the message is already on the server when the room loads.
        String roomId = screens.roomOfAlice(name, true);
        bobJoins(bob, roomId);
        bobSends(roomId, file, mimeType, type, bytes);
        return enter(screens.chat(), name);
    }

    /** Bob sends the file to the room from his device. */
    private void bobSends(String roomId, String file, String mimeType, ContentAttachmentData.Type type, byte[] bytes) throws Exception {
        // newFile refuses a name that already exists in this folder, so each file that one test
        // sends needs its own name. The voice test uses first and second for this reason.
        File sent = bobsDevice.newFile(file);
        Files.write(sent.toPath(), bytes);
        // The attachment's size is the number of bytes written, and it points at the written file
        // through its file Uri.
        bob.getRoom(roomId).sendMedia(new ContentAttachmentData(bytes.length, null, null, file, Uri.fromFile(sent), mimeType, type),
                false, Collections.emptySet());
        // Waits for the in-memory server to finish handling the send, so later steps see the
        // message.
        InMemoryHomeServer.awaitIdle();
    }

    /** What a tap on the file's name in the timeline starts. */
    private static Intent tap(MtrxRoomMessagesActivity room, String file) {
        // Clicks the shown view that carries the file's name, then returns the intent that
        // nextStarted reports the click started.
        shown(room, file).performClick();
        return nextStarted(room);
    }

    /**
     * Reads every byte behind a content or file Uri through the app's resolver. The stream is
     * closed by try-with-resources, even when the read fails.
     */
    private static byte[] bytesAt(Uri uri) throws IOException {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aShareOfSeveralItemsIsNotOffered() {
        // Setting the package restricts the query to this app's own activities. An empty result
        // therefore means that no screen of the app takes a share of several PNGs at once.
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").setPackage(app().getPackageName());
        assertTrue(app().getPackageManager().queryIntentActivities(several, 0).isEmpty());
    }

    @Test
    public void anImageSharedFromAnotherAppShowsInTheChosenRoom() {
        // The room is made without bob. sharedIn then picks it by its name from the room list that
        // the receiver opens.
        screens.roomOfAlice("Album", false);
        showsAnImage(sharedIn(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, pictureOfAnotherApp()), "Album"));
    }

    @Test
    public void aFileTappedOpensTheShareChooserOnItsDownload() throws Exception {
        byte[] pdf = "%PDF-1.4 minutes".getBytes(StandardCharsets.US_ASCII);
        // The tap starts a chooser, and the send intent is read from its EXTRA_INTENT. That intent
        // must carry the PDF type and a stream whose bytes equal exactly what bob sent.
        Intent send = tap(roomWithBobsFile("Papers", "minutes.pdf", "application/pdf", ContentAttachmentData.Type.FILE, pdf),
                "minutes.pdf").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertArrayEquals(pdf, bytesAt(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void aVideoTappedPlaysInTheViewer() throws Exception {
        byte[] mp4 = "....ftypmp42 clip".getBytes(StandardCharsets.US_ASCII);
        // The viewer is built from the tap's intent. It must stay open, and the shadow's video Uri
        // string, parsed back into a Uri, must lead to the sent bytes.
        VideoViewerActivity viewer = open(VideoViewerActivity.class,
                tap(roomWithBobsFile("Clips", "clip.mp4", "video/mp4", ContentAttachmentData.Type.VIDEO, mp4), "clip.mp4"));
        VideoView video = viewer.findViewById(R.id.video);
        assertFalse(viewer.isFinishing());
        assertArrayEquals(mp4, bytesAt(Uri.parse(shadowOf(video).getVideoURIString())));
    }

    @Test
    public void aVoiceMessageTappedWhileAnotherIsLoadingIsTheOnePlayed() throws Exception {
        // Collects every player the app creates and every data source it sets, each in call order.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        List<DataSource> clips = new ArrayList<>();
        // the device's player refuses what a real one refuses
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes a call made in the wrong player state go through the error path,
            // instead of passing unnoticed.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // the device takes ten minutes to ready each clip
        ShadowMediaPlayer.setMediaInfoProvider(clip -> {
            clips.add(clip);
            // Robolectric asks this provider when a data source is set. Each clip is given a
            // duration of 3000 ms and a preparation delay of 600 000 ms, which is exactly the ten
            // minutes idled below.
            return new ShadowMediaPlayer.MediaInfo(3000, 600_000);
        });
        // Both voice messages carry the same bytes, so only their file names tell the two rows
        // apart.
        byte[] m4a = "....ftypM4A voice".getBytes(StandardCharsets.US_ASCII);
        String roomId = screens.roomOfAlice("Voice", true);
        bobJoins(bob, roomId);
        bobSends(roomId, "first.m4a", "audio/mp4", ContentAttachmentData.Type.AUDIO, m4a);
        bobSends(roomId, "second.m4a", "audio/mp4", ContentAttachmentData.Type.AUDIO, m4a);
        MtrxRoomMessagesActivity room = enter(screens.chat(), "Voice");

        // Waiting for one recorded source proves the first player has a clip and is still
        // preparing when the second play button is pressed.
        onRowOf(shown(room, "first.m4a"), R.id.play_button).performClick();
        waitFor("first clip readied", () -> clips.size() == 1);
        onRowOf(shown(room, "second.m4a"), R.id.play_button).performClick();
        waitFor("second clip readied", () -> clips.size() == 2);
        // Idling ten minutes of looper time lets both pending preparations complete. The last
        // player created must then hold the second source (clips index 1) and be STARTED, so the
        // first tap's player did not win.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(clips.get(1), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void anImageIsSavedToTheGalleryAndSharedWithItsOwnType() throws Exception {
        // The sent bytes are the 4x3 PNG read back from pictureOfAnotherApp, so showsAnImage can
        // expect an image that is wider than it is tall.
        MtrxRoomMessagesActivity room = roomWithBobsFile("Photos", "picture.png", "image/png",
                ContentAttachmentData.Type.IMAGE, bytesAt(pictureOfAnotherApp()));
        showsAnImage(room);
        View image = room.findViewById(R.id.message_image);

        // A long press on the image opens the message popup, and its save row must be shown and
        // enabled before it is clicked.
        shownView(popup(image::performLongClick), R.id.save).performClick();
        // Polls the media store until its first image row has the PNG type. moveToFirst is false
        // while the store is empty, so the wait keeps trying.
        waitFor("the picture in the gallery", () -> {
            try (Cursor pictures = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                return pictures.moveToFirst() && "image/png".equals(pictures.getString(0));
            }
        });

        // popup long-presses again only when no popup is showing. The share row's chooser must
        // then carry the image's own type.
        shownView(popup(image::performLongClick), R.id.share).performClick();
        Intent send = nextStarted(room).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        // Only a non-empty stream is required here, not equality with the sent bytes.
        assertTrue(bytesAt(send.getParcelableExtra(Intent.EXTRA_STREAM)).length > 0);
    }

    @Test
    public void aTextMessagesPopupOffersNoSaveAndNoDeleteWhereNotAllowed() throws Exception {
        // Bob makes the room and invites alice's chat user, so the room reaches alice as an
        // invitation that she must accept.
        CreateRoomParams params = new CreateRoomParams();
        params.setName("Notices");
        params.getInvitedUserIds().add("@vera_IUser-1001:vera.test");
        // runBlocking passes the continuation so that Java can call the suspend createRoom and
        // receive the new room id.
        String roomId = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> bob.createRoom(params, cont));
        // The message is bob's, in bob's room. This is the case in which the popup must leave out
        // save and delete.
        bob.getRoom(roomId).sendTextMessage("office closed friday", "m.text", false);
        InMemoryHomeServer.awaitIdle();

        MtrxMainActivity chat = screens.chat();
        // Accepting the invitation starts the room screen, which is read from the chat's next
        // started intent.
        pressWhenShown(chat, R.id.invitation_accept);
        MtrxRoomMessagesActivity room = open(MtrxRoomMessagesActivity.class, nextStarted(chat));

        Dialog popup = popup(room, "office closed friday");
        // Share must be shown and enabled, while save and delete stay hidden.
        shownView(popup, R.id.share);
        assertFalse(popup.findViewById(R.id.save).isShown());
        assertFalse(popup.findViewById(R.id.delete).isShown());
    }
}
