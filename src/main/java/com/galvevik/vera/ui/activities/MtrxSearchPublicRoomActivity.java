package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.CommunityRooms;
import com.galvevik.vera.mtrxwrapper.MtrxCommunity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The public (community) chat rooms, reached from the chat list's menu. The first commit shows
 * nothing of this screen but the two calls it is the only user of: CommunityRooms.fetch (the
 * rooms, filtered by the search field) and CommunityRooms.inviteMe (join a room). A tapped room
 * invites the user, and the screen shows that it is joining until the outcome: it closes once the
 * chat has accepted the back end's invitation (the room is in the chat list), and on a failure the
 * list is usable again.
 */
public class MtrxSearchPublicRoomActivity extends BaseActivity {

    private final List<CommunityRooms.CommunityRoom> rooms = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText searchField;
    private CommunityRooms.CommunityRoom joining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_search_public_room);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_mtrx_search_public_room);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.search_public_room_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            joining = rooms.get(position);
            Logger.d("Join public room " + joining.communityChatRoomID);
            // A failure may be posted at once, so the list is off and the spinner shows first.
            list.setEnabled(false);
            PopupLoadInProgress.showSimple(this);
            CommunityRooms.inviteMe(joining.communityChatRoomID);
        });

        searchField = findViewById(R.id.search_public_room);
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Ui.hideSoftKeyboard(v);
                CommunityRooms.fetch(v.getText().toString().trim());
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        CommunityRooms.fetch(searchField.getText().toString().trim());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CommunityRooms communityRooms) {
        rooms.clear();
        adapter.clear();
        if (communityRooms.results != null) {
            for (CommunityRooms.CommunityRoom room : communityRooms.results) {
                rooms.add(room);
                adapter.add(room.description == null || room.description.isEmpty()
                        ? room.roomName : room.roomName + " - " + room.description);
            }
        }
        adapter.notifyDataSetChanged();
        findViewById(R.id.search_public_room_empty).setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The outcome of the join: inviteMe posts a failure with the community room id, the accepted
     * invitation comes with the chat room id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxCommunity.EventInvitation event) {
        if (joining == null || !(TextUtils.equals(event.roomId, joining.communityChatRoomID)
                || TextUtils.equals(event.roomId, joining.matrixRoomID))) {
            return;
        }
        joining = null;
        PopupLoadInProgress.hide();
        if (event.isOK)
            finish();
        else
            findViewById(R.id.search_public_room_list).setEnabled(true);
    }
}
