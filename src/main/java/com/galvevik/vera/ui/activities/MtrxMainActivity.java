/*
 * Hosts the rooms list fragment and shows a state message with a loader until a sticky MtrxState
 * event reports READY. At that point it shows the list and fetches pending invitations. It also
 * receives content shared from other apps. Each onResume, checkSharingBundle reads the sharing
 * extras, puts the fragment into sharing mode and removes the extras. The next RoomSelected event
 * then sends the shared text or file to that room before opening it. A floating action button
 * expands a menu for direct chat, new room and public rooms, and FabAction events posted elsewhere
 * can close, show or hide it.
 */
package com.galvevik.vera.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.mtrxwrapper.MtrxAttributes;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.mtrxwrapper.MtrxKeys;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoomMessages;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.ui.SharingReceiverActivity;
import com.galvevik.vera.ui.fragments.MtrxRoomsFragment;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupPassphraseImpl;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxMainActivity extends BaseActivity {

    /**
     * Tracks whether the action menu is expanded. It decides whether the button opens or closes
     * the menu and whether closeFabMenu does anything.
     */
    boolean isFabActionsOpen = false;

    /**
     * Set to false when the profile has no Matrix attributes. The new-room button is then hidden
     * and the public-room button moves into its slot.
     */
    boolean createRoomAllowed = true;

    /**
     * Overwritten in every checkSharingBundle call, and cleared after the first room selection.
     */
    boolean isSharingReceiverMode = true;
    String sharingReceiverMimeType = "";
    String sharingReceiverMessage = "";
    Uri sharingReceiverUri = null;
    /**
     * Counts passphrase verification prompts. It is reset to 0 in the error, idle and ready
     * states.
     */
    private int retry = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        retry = 0;

        setContentView(R.layout.activity_mtrx_main);

        Ui.setupToolBar(this, R.id.toolbar_subpage_mtrx);
        Ui.setupToolBarBackArrowVisible(this, false);
        Ui.setToolbarTitle(this, R.string.mtrx_main_activity_title);

        FirebaseHandler.logAnalytics(this, "mtrx_chat_history_view");

        // The list stays hidden until a READY state arrives.
        showRoomsList(false);

        findViewById(R.id.button_actions).setOnClickListener(view -> {
            if (!isFabActionsOpen) {
                // Rotates through a full turn plus 45 degrees (405 degrees in total) while
                // opening. Closing rotates back to 0.
                view.animate().setDuration(300).rotation(45 + 360);
                showAnimatedFabMenu();
            } else {
                view.animate().setDuration(300).rotation(0);
                closeAnimatedFabMenu();
            }
        });

        // Tapping the dimmed overlay closes the menu and resets the button, just like a second tap
        // on the button.
        findViewById(R.id.shadow).setOnClickListener(view -> {
            findViewById(R.id.button_actions).animate().setDuration(300).rotation(0);
            closeAnimatedFabMenu();
        });

        UserProfile up = UserProfile.getCurrent();
        MtrxAttributes matrxAttribute = null;
        if(up != null && up.externalServices != null)
            matrxAttribute = up.externalServices.Matrix;

        if(matrxAttribute == null) {
            createRoomAllowed = false;
            findViewById(R.id.button_new_room).setVisibility(View.GONE);
            findViewById(R.id.label_button_new_room).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkSharingBundle();
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, the task is also removed from the recent
        // apps list instead of only stepping back.
        if (isTaskRoot()) {
            finishAndRemoveTask();
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves sharing mode off when the fragment is missing or the intent has no extras. Otherwise
     * it copies the sharing flag, MIME type, message and URL. Missing keys default to false or an
     * empty string. Uri.parse on an empty string still returns a non-null Uri, so
     * sharingReceiverUri is never null after this step.
     */
    private void checkSharingBundle() {
        Logger.in();
        MtrxRoomsFragment mtrxRoomsFragment = (MtrxRoomsFragment) getSupportFragmentManager().findFragmentById(R.id.mtrxRoomsFragment);

        boolean bMtrxRoomsFragment = (mtrxRoomsFragment != null);

        if (!bMtrxRoomsFragment) {
            isSharingReceiverMode = false;
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            isSharingReceiverMode = false;
            mtrxRoomsFragment.setSharingMode(false);
            return;
        }

        isSharingReceiverMode = bundle.getBoolean(SharingReceiverActivity.BUNDLE_KEY_SHARING, false);
        mtrxRoomsFragment.setSharingMode(isSharingReceiverMode);
        sharingReceiverMimeType = bundle.getString(SharingReceiverActivity.BUNDLE_KEY_MIMETYPE, "");
        sharingReceiverMessage = bundle.getString(SharingReceiverActivity.BUNDLE_KEY_MESSAGE, "");
        sharingReceiverUri = Uri.parse(bundle.getString(SharingReceiverActivity.BUNDLE_KEY_URL, ""));

        // The extras are removed so that a later onResume, such as after returning from a room,
        // finds no sharing flag. That keeps the same content from being sent again.
        getIntent().removeExtra(SharingReceiverActivity.BUNDLE_KEY_SHARING);
        getIntent().removeExtra(SharingReceiverActivity.BUNDLE_KEY_MIMETYPE);
        getIntent().removeExtra(SharingReceiverActivity.BUNDLE_KEY_MESSAGE);
        getIntent().removeExtra(SharingReceiverActivity.BUNDLE_KEY_URL);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxState mtrxState) {
        Logger.d("RCV mtrxState " + mtrxState.getState().name());

        // Every state except READY keeps the list hidden behind the state message.
        switch (mtrxState.getState()) {
            case ERROR: {
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_error_system_login_forddiden);
                showRoomsList(false);
                retry = 0;
            }
            break;

            case IDLE: {
                retry = 0;
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                showRoomsList(false);
            }
            break;

            case WAIT_MANUAL_PASSPHRASE_SETUP: {
                showRoomsList(false);
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_wait_setup_passphrase);
            }
            break;

            case WAIT_MANUAL_PASSPHRASE_VERIFICATION: {
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                showRoomsList(false);
                MtrxPopupPassphraseImpl mtrxPopupPassphrase = new MtrxPopupPassphraseImpl();
                // The second argument becomes true from the fourth prompt (retry 3) onward. Each
                // event increments retry after opening the prompt.
                MtrxKeys.startWithPassPhrase(this, retry > 2, retry, mtrxPopupPassphrase);
                retry++;
            }
            break;

            case LOADING_CRYPTO_KEYS: {
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                showRoomsList(false);
            }
            break;

            case READY: {
                retry = 0;
                showRoomsList(true);
                // When ready also check if there are currently awaiting invites
                MtrxRooms.fetchInvitations();
            }
            break;

            default:

                break;
        }
    }

    /**
     * The state message and loader are always shown opposite to the rooms fragment.
     */
    private void showRoomsList(boolean bShow) {
        findViewById(R.id.mtrx_state).setVisibility(bShow ? View.GONE : View.VISIBLE);
        findViewById(R.id.mtrx_state_loader).setVisibility(bShow ? View.GONE : View.VISIBLE);
        findViewById(R.id.mtrxRoomsFragment).setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Sticky, so the last Log event is also delivered on registration. Invitations are fetched
     * only when the new-invite or unread-message count is above 0.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        Logger.d(
                "RCV new Log message " +
                        "I:" + Log.getMtrxNewInvites() + " " +
                        "M:" + Log.getMtrxUnreadMessages());
        if (Log.getMtrxNewInvites() > 0 || Log.getMtrxUnreadMessages() > 0) {
            MtrxRooms.fetchInvitations();
        }
    }

    /**
     * This and the next two handlers close the menu instantly before navigating, so it is not left
     * open when the user returns.
     */
    public void showAddRoomActivity(View view) {
        closeFabMenu();

        NavigateTo.addRoomActivity(this);
    }

    public void showSearchPublicRooms(View view) {
        closeFabMenu();
        NavigateTo.mtrxSearchPublicRoomActivity(this);
    }

    public void showCreateDirectChat(View view) {
        closeFabMenu();
        Bundle data = new Bundle();
        // The members screen receives a bundle with BUNDLE_DIRECT_CHAT set to true.
        data.putBoolean(MtrxRoomMembersActivity.BUNDLE_DIRECT_CHAT, true);
        NavigateTo.mtrxRoomMembersActivity(this, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.RoomSelected roomSelected) {
        Logger.d("RCV RoomSelected");

        closeFabMenu();

        // Sends only in sharing mode with a non-empty MIME type. The content goes out as a text
        // message only for "text/plain" with a non-empty message. Otherwise the Uri is sent as a
        // file, which also covers "text/plain" with an empty message.
        if (isSharingReceiverMode && !TextUtils.isEmpty(sharingReceiverMimeType)) {
            if ("text/plain".equals(sharingReceiverMimeType) && !TextUtils.isEmpty(sharingReceiverMessage)) {
                MtrxRoomMessages.sendTextMessage(roomSelected.roomId, sharingReceiverMessage);
            } else {
                if (sharingReceiverUri != null)
                    MtrxRoomMessages.sendFileMessage(roomSelected.roomId, sharingReceiverUri, sharingReceiverMimeType);
            }
        }

        // Cleared after the first selection, so later selections only open the room.
        isSharingReceiverMode = false;

        NavigateTo.roomMessagesActivity(getApplicationContext(), roomSelected.roomId);
        FirebaseHandler.logAnalytics(getApplicationContext(), "mtrx_enter_room");
    }

    /**
     * An event carrying one of three action codes for the menu. The handler below ignores any
     * other value.
     */
    public static class FabAction {
        public static final int ACTION_CLOSE = 0;
        public static final int ACTION_SHOW = 1;
        public static final int ACTION_HIDE = 2;

        private int action = ACTION_CLOSE;

        public FabAction(int action) {
            this.action = action;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FabAction fabAction) {
        switch (fabAction.action) {
            case FabAction.ACTION_CLOSE:
                closeFabMenu();
                break;

            case FabAction.ACTION_SHOW:
                showFabMenu();
                break;

            case FabAction.ACTION_HIDE:
                hideFabMenu();
                break;
        }
    }

    /**
     * Slides the items up by dimension offsets, with durations of 300, 350 and 400 ms staggered by
     * row. When new rooms are not allowed, the public-room item takes the pos_direct_chat offset
     * that the new-room item would have used.
     */
    private void showAnimatedFabMenu() {
        isFabActionsOpen = true;

        findViewById(R.id.shadow).setVisibility(View.VISIBLE);
        findViewById(R.id.button_direct_chat).animate().alpha(1).setDuration(300).translationY(-getResources().getDimension(R.dimen.pos_external_direct_chat));
        findViewById(R.id.label_button_direct_chat).animate().alpha(1).setDuration(300).translationY(-getResources().getDimension(R.dimen.pos_external_direct_chat));
        findViewById(R.id.label_button_direct_chat).setVisibility(View.VISIBLE);

        if(createRoomAllowed) {
            findViewById(R.id.button_new_room).animate().alpha(1).setDuration(350).translationY(-getResources().getDimension(R.dimen.pos_direct_chat));
            findViewById(R.id.label_button_new_room).animate().alpha(1).setDuration(350).translationY(-getResources().getDimension(R.dimen.pos_direct_chat));
            findViewById(R.id.label_button_new_room).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.button_public_room).animate().alpha(1).setDuration(400).translationY(-getResources().getDimension(createRoomAllowed ? R.dimen.pos_new_room : R.dimen.pos_direct_chat));
        findViewById(R.id.label_button_public_room).animate().alpha(1).setDuration(400).translationY(-getResources().getDimension(createRoomAllowed ? R.dimen.pos_new_room : R.dimen.pos_direct_chat));
        findViewById(R.id.label_button_public_room).setVisibility(View.VISIBLE);
    }

    /**
     * Animates with the default duration and moves every item back, including the new-room item
     * even when it is hidden. The caller resets the action button's rotation itself.
     */
    private void closeAnimatedFabMenu() {
        isFabActionsOpen = false;
        findViewById(R.id.shadow).setVisibility(View.GONE);
        findViewById(R.id.button_direct_chat).animate().alpha(0).translationY(0);
        findViewById(R.id.button_new_room).animate().alpha(0).translationY(0);
        findViewById(R.id.button_public_room).animate().alpha(0).translationY(0);
        findViewById(R.id.label_button_direct_chat).animate().alpha(0).translationY(0);
        findViewById(R.id.label_button_new_room).animate().alpha(0).translationY(0);
        findViewById(R.id.label_button_public_room).animate().alpha(0).translationY(0);
        findViewById(R.id.label_button_direct_chat).setVisibility(View.GONE);
        findViewById(R.id.label_button_new_room).setVisibility(View.GONE);
        findViewById(R.id.label_button_public_room).setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the menu is open. It snaps everything back with zero-duration animations
     * and also resets the action button's rotation.
     */
    private void closeFabMenu() {
        if (isFabActionsOpen) {
            isFabActionsOpen = false;
            findViewById(R.id.shadow).setVisibility(View.GONE);
            findViewById(R.id.button_actions).animate().setDuration(0).rotation(0);
            findViewById(R.id.button_direct_chat).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.button_new_room).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.button_public_room).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.label_button_direct_chat).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.label_button_new_room).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.label_button_public_room).animate().setDuration(0).alpha(0).translationY(0);
            findViewById(R.id.label_button_direct_chat).setVisibility(View.GONE);
            findViewById(R.id.label_button_new_room).setVisibility(View.GONE);
            findViewById(R.id.label_button_public_room).setVisibility(View.GONE);
        }
    }

    /**
     * Hides and shows only the action button. isFabActionsOpen and the menu items are left as they
     * are.
     */
    private void hideFabMenu() {
        findViewById(R.id.button_actions).setVisibility(View.GONE);
    }

    private void showFabMenu() {
        findViewById(R.id.button_actions).setVisibility(View.VISIBLE);
    }
}
