/*
 * Shows the settings of one chat room. onCreate looks the room up from the ROOM_ID extra and wires
 * every control, or closes at once if the room is unknown. onResume and the MtrxRoom event both
 * redraw the name and topic: the first on every return, including from the edit screen, the second
 * when the wrapper posts a change for this room. Switches and radio buttons write straight to the
 * room or to MtrxSettings. Leave and delete each go through confirm, which runs the action and
 * then ends the screen with RESULT_OK.
 */
package com.galvevik.vera.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.CommunityRooms;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.mtrxwrapper.models.MtrxSettings;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings of the room whose id arrives under ROOM_ID, opened from the room's messages screen:
 * members, name and topic, favorite, hidden (direct chats), the room's notifications, leave and
 * delete. Leaving or deleting returns RESULT_OK, which closes the messages screen too.
 */
public class MtrxRoomSettingsActivity extends BaseActivity {
    /**
     * Extra key for the room id; callers must put it in the intent.
     */
    public static final String ROOM_ID = "ROOM_ID";

    private MtrxRoom room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_room_settings);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_room_messages_settings_menu_item);

        Bundle bundle = getIntent().getExtras();
        String roomId = bundle != null ? bundle.getString(ROOM_ID) : null;
        // A missing bundle gives a null id, which is passed on to the lookup unchanged.
        room = MtrxRooms.getRoom(roomId);
        // Without a room none of the listeners below could work, so the screen closes before any
        // of them are set.
        if (room == null) {
            Logger.w("Unexpected error. Room not found " + roomId);
            finish();
            return;
        }

        findViewById(R.id.room_settings_members).setOnClickListener(v -> {
            Bundle data = new Bundle();
            // The members screen reads the room id under its own ROOM_ID key.
            data.putString(MtrxRoomMembersActivity.ROOM_ID, room.roomId);
            NavigateTo.mtrxRoomMembersActivity(this, data);
        });

        // Changing the name or topic is a state event: it is offered to the users with power in
        // the room.
        View edit = findViewById(R.id.room_settings_edit);
        edit.setVisibility(room.isMyselfHasPowerUser() ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(v -> {
            // Started without a result; the new name and topic are picked up in onResume or
            // through the MtrxRoom event.
            Intent intent = new Intent(this, MtrxRoomEditActivity.class);
            intent.putExtra(MtrxRoomEditActivity.ROOM_ID, room.roomId);
            startActivity(intent);
        });

        SwitchCompat favorite = findViewById(R.id.room_settings_favorite);
        // Checked before the listener is set, so showing the current state does not call
        // setFavorite.
        favorite.setChecked(room.isFavorite());
        favorite.setOnCheckedChangeListener((button, isChecked) -> room.setFavorite(isChecked));

        // Only direct chats can be hidden.
        SwitchCompat hidden = findViewById(R.id.room_settings_hidden);
        hidden.setVisibility(room.isDirectChat || room.isDirectExtendedChat ? View.VISIBLE : View.GONE);
        // The state is set on every room, but the switch is visible only for direct or extended
        // direct chats.
        hidden.setChecked(room.isHidden());
        hidden.setOnCheckedChangeListener((button, isChecked) -> room.setHidden(isChecked));

        RadioGroup notifications = findViewById(R.id.room_settings_notifications);
        // Maps the stored type to a button; any value other than mute or mentions-only shows
        // "all". For example, NOTIFICATION_MUTE checks the mute button.
        int type = MtrxSettings.getNotificationsType(this, room.roomId);
        notifications.check(type == MtrxRoom.NOTIFICATION_MUTE ? R.id.room_settings_notifications_mute
                : type == MtrxRoom.NOTIFICATION_MENTIONS_ONLY ? R.id.room_settings_notifications_mentions
                : R.id.room_settings_notifications_all);
        // Set after the initial check, so only a user's choice is saved. The mapping is the
        // reverse of the one above: any button other than mute or mentions stores
        // NOTIFICATION_ALL_MESSAGES for this room id.
        notifications.setOnCheckedChangeListener((group, checkedId) -> MtrxSettings.setNotificationsType(this,
                checkedId == R.id.room_settings_notifications_mute ? MtrxRoom.NOTIFICATION_MUTE
                        : checkedId == R.id.room_settings_notifications_mentions ? MtrxRoom.NOTIFICATION_MENTIONS_ONLY
                        : MtrxRoom.NOTIFICATION_ALL_MESSAGES,
                room.roomId));

        View leave = findViewById(R.id.room_settings_leave);
        // Hidden when the room says the user cannot leave; the same pattern applies to delete with
        // canIdelete.
        leave.setVisibility(room.canILeave() ? View.VISIBLE : View.GONE);
        leave.setOnClickListener(v -> confirm(R.string.mtrx_room_settings_leave_confirm, () -> room.leave()));

        View delete = findViewById(R.id.room_settings_delete);
        delete.setVisibility(room.canIdelete() ? View.VISIBLE : View.GONE);
        // Deletion goes through CommunityRooms with the room id, not through the room object.
        delete.setOnClickListener(v -> confirm(R.string.mtrx_room_settings_delete_confirm, () -> CommunityRooms.delete(room.roomId)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // room is null only when onCreate ended early for an unknown room.
        if (room != null) {
            showNameAndTopic(room);
        }
    }

    /**
     * Reads the name and topic from the room given, so a posted MtrxRoom can be shown directly.
     */
    private void showNameAndTopic(MtrxRoom mRoom) {
        ((TextView) findViewById(R.id.room_settings_name)).setText(mRoom.name);
        TextView topic = findViewById(R.id.room_settings_topic);
        topic.setText(mRoom.topic);
        // A null or empty topic hides the topic line instead of leaving a blank line.
        topic.setVisibility(TextUtils.isEmpty(mRoom.topic) ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks for a confirmation, then runs the action and closes with RESULT_OK.
     */
    private void confirm(int messageId, Runnable action) {
        // Cancel only dismisses the dialog; nothing changes and the screen stays open.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    dialog.dismiss();
                    // The screen closes right after starting the action, without waiting for its
                    // outcome.
                    action.run();
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss())
                .show();
    }

    /**
     * A renamed room (MtrxRoomEditActivity) is posted back by the wrapper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom mRoom) {
        // The bus may post any room, so only an event with this room's id redraws; room is checked
        // as well because it stays null when onCreate closed early.
        if (mRoom != null && room != null && mRoom.roomId.equals(room.roomId)) {
            showNameAndTopic(mRoom);
        }
    }
}
