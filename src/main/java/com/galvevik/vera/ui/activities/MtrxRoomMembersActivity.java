/*
 * Lists the members of one room with a search filter, and hosts the invite-member fragment used to
 * add members or start a direct chat. In direct-chat mode, onCreate shows only that fragment and
 * builds no list. Otherwise it looks up the room and asks it for members. The MembersList event
 * then fills the adapter and currentMembersList, which search filters. Scroll position is saved on
 * each scroll-state change and reapplied after each new list. A NewRoomCreated event from room
 * creation opens the new room or shows an error.
 */
package com.galvevik.vera.ui.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MemberHeader;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.ui.adapters.MtrxMembersRecyclerViewAdapter;
import com.galvevik.vera.ui.fragments.MtrxInviteMemberFragment;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupMemberActions;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxRoomMembersActivity extends BaseActivity {

    /**
     * Boolean extra. When true, the screen opens straight into the invite fragment to start a
     * direct chat, with no room loaded.
     */
    public static final String BUNDLE_DIRECT_CHAT = "DIRECT_CHAT";
    public static final String ROOM_ID = "ROOM_ID";
    public static final String TAG_FRAGMENT_INVITE_MEMBER = "TAG_FRAGMENT_INVITE_MEMBER";

    private MtrxRoom room;
    private RecyclerView recyclerView;
    private String roomId;
    private MtrxMembersRecyclerViewAdapter adapter;
    private MtrxPopupMemberActions mtrxPopupMemberActions = null;
    /**
     * Layout-manager state from the last scroll or save. It is kept only in this field, and is
     * applied again when a new member list arrives.
     */
    Parcelable recyclerViewState;

    /**
     * Full list from the latest members event. Search filters this list, and an empty search shows
     * all of it.
     */
    List<MemberHeader> currentMembersList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_room_members);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_room_messages_members_title);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getBoolean(BUNDLE_DIRECT_CHAT, false)) {
                Ui.setToolbarTitle(this, R.string.mtrx_create_direct_chat_title);
                // The fragment is not put on the back stack, so back leaves the activity. The
                // early return skips list and search setup, and room stays null.
                showMtrxInviteMemberFragment(bundle, false);
                return;
            } else {
                roomId = bundle.getString(ROOM_ID);
                // A missing id or unknown room closes the screen and shows a generic error.
                room = roomId == null ? null : MtrxRoom.getRoom(roomId);

                if (room == null) {
                    Logger.w("Bundle not exist! roomId not defined.");
                    finish();
                    ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
                    return;
                }

                // The return value is unused; the list is filled by the MembersList event handler.
                room.getMembers(true);
            }
        }

        setupRecycleView();
        setupSearch();
    }

    /**
     * Case-insensitive substring match on member names, so "an" matches both "Anna" and "Dan". A
     * non-empty search with no match gives an empty adapter and the no_result text, while an empty
     * search shows the full list.
     */
    private void filterAdapterMembers(String searchString) {
        List<MemberHeader> filteredList = new ArrayList<>();
        if (!TextUtils.isEmpty(searchString)) {
            for (MemberHeader member : currentMembersList) {
                if (member.name.toLowerCase().contains(searchString.toLowerCase())) {
                    filteredList.add(member);
                }
            }
        }

        if (filteredList.size() > 0) {
            adapter = new MtrxMembersRecyclerViewAdapter(filteredList);
        } else {
            if (!TextUtils.isEmpty(searchString)) {
                adapter = new MtrxMembersRecyclerViewAdapter(new ArrayList<>(0));
            } else {
                adapter = new MtrxMembersRecyclerViewAdapter(currentMembersList);
            }
        }

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        findViewById(R.id.no_result).setVisibility(TextUtils.isEmpty(searchString) == false && filteredList.size() == 0 ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(searchString) == false && filteredList.size() == 0) {
            ((TextView) findViewById(R.id.no_result)).setText(getString(R.string.mtrx_room_members_search_empty,searchString));
        }
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack, back leaves the activity. Otherwise it pops the invite
        // fragment, shows the list again, resets the title and asks for the members again.
        if ( getSupportFragmentManager().getBackStackEntryCount() == 0 ) {
            super.onBackPressed();

        } else {
            getSupportFragmentManager().popBackStack();


            findViewById(R.id.container).setVisibility(View.GONE);
            findViewById(R.id.layout_room_members).setVisibility(View.VISIBLE);

            Ui.setToolbarTitle(this, R.string.mtrx_room_messages_members_title);
            if (room != null) room.getMembers(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // room is null in direct-chat mode, so no members are requested there.
        if (room != null) {
            room.getMembers(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The popup helper is destroyed on each stop and recreated on demand by
        // getMtrxPopupMemberActions.
        if (mtrxPopupMemberActions != null) {
            mtrxPopupMemberActions.destroy();
            mtrxPopupMemberActions = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recyclerViewState != null) {
            recyclerViewState = null;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null){
            restoreState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState();
    }

    /**
     * Nothing is written to outState. The scroll state lives in the field only.
     */
    private void saveState() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    private void restoreState() {
        if (recyclerViewState != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom.MembersList membersList)
    {
        Logger.d("RCV membersList ");
        if (membersList == null) {
            Logger.w("No members within this room. Unexpected");
            return;
        }

        // An empty list or a missing room leaves the display unchanged. Otherwise the adapter is
        // rebuilt, with kicking allowed only for a power user, and the saved scroll position is
        // reapplied.
        if (membersList.size() > 0 && room != null) {
            setupAddMembers();

            currentMembersList = membersList;
            adapter = new MtrxMembersRecyclerViewAdapter(membersList);
            adapter.setKickAllowed(room.isMyselfHasPowerUser());
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            restoreState();
        }
    }


    /**
     * Asks for confirmation before changing a member's power level. Only OK sends the update.
     */
    public void confirmUpdateUserPowerLevels(MemberHeader member, int newPowerLevels) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

        builder.setMessage(R.string.mtrx_confirm_set_member_admin_dialog);

        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            member.updateMemberPowerLevels(member.id, newPowerLevels);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

        builder.create();
        builder.show();
    }

    /**
     * Created on first use and kept until onStop destroys it.
     */
    public MtrxPopupMemberActions getMtrxPopupMemberActions() {
        if (mtrxPopupMemberActions == null) {
            mtrxPopupMemberActions = new MtrxPopupMemberActions();
        }
        return mtrxPopupMemberActions;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated room)
    {
        Logger.d("RCV NewRoomCreated");
        // The loading popup is hidden first, whether creation succeeded or failed.
        PopupLoadInProgress.hide();

        if (room.hasError) {
            Logger.d("room cannot be created.");
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);

        } else {
            NavigateTo.roomMessagesActivity(this, room.roomId);
        }
    }


    //--------------------------------------------------------------------------------------------------------------------------------------------------------- Ui



    private void setupRecycleView() {
        recyclerView = (RecyclerView) findViewById(R.id.members_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Saving on every scroll-state change keeps recyclerViewState current for the next list
        // refresh.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                saveState();
            }
        });

        // Touching the list takes focus and the keyboard away from the search field. Returning
        // false lets the list still handle the touch.
        recyclerView.setOnTouchListener((v, event) -> {
            findViewById(R.id.search_field).clearFocus();
            Ui.hideSoftKeyboard(findViewById(R.id.search_field));

            return false;
        });
    }

    private void setupAddMembers() {

        // The add-members entry appears only for power users and never in announcement rooms.
        if (room.isMyselfHasPowerUser() && !room.isAnnouncement) {
            findViewById(R.id.room_members_container).setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString(ROOM_ID, room.roomId);

                findViewById(R.id.search_field).clearFocus();
                Ui.hideSoftKeyboard(findViewById(R.id.search_field));

                // The title is set here and put back by onBackPressed when the fragment is popped.
                Ui.setToolbarTitle(this, R.string.mtrx_room_members_add_members);
                showMtrxInviteMemberFragment(bundle, true);
            });

            findViewById(R.id.room_members_container).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.room_members_container).setVisibility(View.GONE);
        }
    }

    private void setupSearch() {
        findViewById(R.id.edit_text_x).setOnClickListener(v -> {
            ((EditText) findViewById(R.id.search_field)).setText("");
            findViewById(R.id.search_field).clearFocus();

            Ui.hideSoftKeyboard(findViewById(R.id.search_field));

            filterAdapterMembers("");
        });

        // The clear button is visible only while the search field has focus.
        findViewById(R.id.search_field).setOnFocusChangeListener((v, hasFocus) -> findViewById(R.id.edit_text_x).setVisibility(hasFocus ? View.VISIBLE : View.GONE));

        ((EditText) findViewById(R.id.search_field)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering runs after every edit, so the list follows the typed text without
                // pressing search.
                String textEntered = editable.toString();
                filterAdapterMembers(textEntered);
            }
        });

        ((EditText) findViewById(R.id.search_field)).setOnEditorActionListener((v, actionId, event) -> {
            // The search key reruns the filter and consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String textEntered = ((EditText) findViewById(R.id.search_field)).getText().toString();
                filterAdapterMembers(textEntered);
                return true;
            }
            return false;
        });
    }

    /**
     * Hides the list, shows the container and replaces its fragment under the invite tag. A back
     * stack entry is what lets onBackPressed return to the list instead of leaving.
     */
    private void showMtrxInviteMemberFragment(Bundle bundle, boolean addToBackStack) {
        findViewById(R.id.layout_room_members).setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.VISIBLE);

        Fragment fragment = new MtrxInviteMemberFragment();
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment, TAG_FRAGMENT_INVITE_MEMBER);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }

}
