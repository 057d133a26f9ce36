package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.ChatScreensTest.aSecondLater;
import static com.galvevik.vera.ui.ChatScreensTest.action;
import static com.galvevik.vera.ui.ChatScreensTest.chat;
import static com.galvevik.vera.ui.ChatScreensTest.homeOfAliceInTheChat;
import static com.galvevik.vera.ui.ChatScreensTest.open;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static com.galvevik.vera.ui.LoginScreensTest.type;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.MtrxAddRoomActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxSearchPublicRoomActivity;

import org.junit.Test;

/**
 * Issue 24: the rooms that the REST back end makes and joins on the chat server.
 */
public class ChatPublicRoomsTest extends AppTest {

    private static void tap(View view) {
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    @Test
    public void aNewPublicRoomOpensOnceTheBackEndHasMadeIt() {
        MtrxAddRoomActivity add = open(MtrxAddRoomActivity.class, action(chat(homeOfAliceInTheChat()), R.id.button_new_room));
        tap(add.findViewById(R.id.container_add_room_public));
        type(add, R.id.room_name, "Town Hall");
        press(add, R.id.create_room_button);
        MtrxRoomMessagesActivity room = open(MtrxRoomMessagesActivity.class, nextStarted(add));
        shown(room, "Town Hall");
    }

    @Test
    public void aFoundPublicRoomIsJoined() {
        MtrxMainActivity chat = chat(homeOfAliceInTheChat());
        MtrxSearchPublicRoomActivity search = open(MtrxSearchPublicRoomActivity.class, action(chat, R.id.button_public_room));
        View general = shown(search, "General");
        ListView list = search.findViewById(R.id.search_public_room_list);
        int position = list.getPositionForView(general);
        aSecondLater();
        list.performItemClick(general, position, list.getItemIdAtPosition(position));
        shown(chat, "General");
    }
}
