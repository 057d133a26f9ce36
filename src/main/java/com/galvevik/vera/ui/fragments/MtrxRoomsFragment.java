/*
 * Lists the user's rooms and pending invitations, with a search box that hides and reappears as
 * the list scrolls. A refresh or closing the search calls fetchRooms, which either requests rooms
 * directly (sharing mode) or requests invitations first; the InvitationList handler stores them
 * and then requests rooms. The RoomsList handler rebuilds one flat list of sections (invitations,
 * favorites, other rooms, footer) and installs a new adapter. The searchQuery flag, set by
 * searchRoom and cleared by removeFocus, decides whether invitations are left out of that rebuild.
 * Scroll position is saved on every scroll state change and restored after each rebuild.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MtrxInvitation;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.adapters.MtrxRoomsRecyclerViewAdapter;
import com.galvevik.vera.ui.views.MtrxRoomsDividerItemDecoration;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxRoomsFragment extends EventBusSubscriberFragment {

    /**
     * Threshold, in pixels of accumulated vertical scroll, that toggles the search filter in
     * either direction.
     */
    private static final float SCROLL_FILTER_OFFSET = 250.0f;

    /**
     * Sum of dy since the last toggle; reset to 0 on each toggle, on any search focus change, and
     * on a list touch while search text is present.
     */
    private int scrollFilterDistance = 0;
    /**
     * Scroll-tracking flag for the filter; it can disagree with the real view visibility after a
     * list touch, which sets it false without hiding anything.
     */
    private boolean isFilterVisible = true;

    /**
     * Is this view in sharing mode?
     */
    private boolean isSharingReceiverMode = false;

    /**
     * Search query reduces 'invitations' rooms in order to show only relevant rooms
     */
    private boolean searchQuery = false;

    private MtrxRoomsRecyclerViewAdapter adapter;
    /**
     * Backing list for the adapter; the same instance is cleared and refilled on each RoomsList
     * event.
     */
    private List<CompositeItem> mtrxRoomList;
    /**
     * Null until the first InvitationList event; after that the handler always stores a list,
     * possibly empty.
     */
    private List<MtrxInvitation> mtrxInvitationList;
    /**
     * Layout manager state, reapplied after the adapter is replaced so the scroll position
     * survives a rebuild.
     */
    private Parcelable recyclerViewState;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * Message for when no room is displayed
     */
    private TextView emptyRoomMessage;

    /**
     * One row of the list: the type code decides which reference is set, the room for favorite and
     * room rows, the invitation for invite rows, and neither for headers and the footer.
     */
    public class CompositeItem {
        public static final int TYPE_INVITE = 0;
        public static final int TYPE_FAVORITE = 1;
        public static final int TYPE_ROOM = 2;
        public static final int TYPE_HEADER_INVITE = 3;
        public static final int TYPE_HEADER_FAVORITE = 4;
        public static final int TYPE_HEADER_ROOM = 5;
        public static final int TYPE_FOOTER = 6;

        public int type;
        public MtrxInvitation mtrxInvitation;
        public MtrxRoom mtrxRoom;

        CompositeItem(int type, MtrxRoom room, MtrxInvitation invitation) {
            this.type = type;
            this.mtrxRoom = room;
            this.mtrxInvitation = invitation;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View mView = inflater.inflate(R.layout.fragment_mtrx_rooms, container, false);

        EditText searchEditText = mView.findViewById(R.id.search_src_text);

        mSwipeRefreshLayout = mView.findViewById(R.id.swipeRefreshLayout);
        // Resetting the search here also clears searchQuery, so the list rebuilt after this fetch
        // shows invitations again.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Removing search focus
            removeFocus(mView, true);

            fetchRooms();
        });

        // create layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // get reference to the RecyclerView
        recyclerView = mView.findViewById(R.id.rooms_list);

        // Set the layout manager on the recycler view
        recyclerView.setLayoutManager(mLayoutManager);

        // set a touch listener - clears selection of search filter
        recyclerView.setOnTouchListener((v, event) -> {
            // Removes focus without clearing the text. If text remains, the flag is set to hidden
            // while the view stays visible, so downward scrolling won't hide it until an upward
            // scroll of more than 250 px sets the flag back.
            if (mView.findViewById(R.id.container_search_text).getVisibility() == View.VISIBLE) {
                // Removing search focus
                removeFocus(mView, false);

                if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                    scrollFilterDistance = 0;
                    isFilterVisible = false;
                }
            }
            // Returning false leaves the touch unconsumed so the list still scrolls.
            return false;
        });

        // set scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Worked example: three downward scrolls of 100 px give 300 > 250, hiding the
                // search and its close button and resetting the sum to 0; upward scrolls must then
                // total below -250 before the search container returns. The close button is not
                // shown again here.
                super.onScrolled(recyclerView, dx, dy);

                // Update scroll distance
                scrollFilterDistance += dy;

                // decide whether to display filter
                if (isFilterVisible && scrollFilterDistance > SCROLL_FILTER_OFFSET) {
                    scrollFilterDistance = 0;
                    isFilterVisible = false;
                    mView.findViewById(R.id.close_search).setVisibility(View.GONE);
                    mView.findViewById(R.id.container_search_text).setVisibility(View.GONE);
                } else if (!isFilterVisible && scrollFilterDistance < -SCROLL_FILTER_OFFSET) {
                    scrollFilterDistance = 0;
                    isFilterVisible = true;
                    mView.findViewById(R.id.container_search_text).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Saved on every state change, so the last captured state is the one where
                // scrolling went idle.
                saveState();
            }
        });

        // The list and adapter are created only while attached to an activity.
        if (getActivity() != null) {
            // init with empty list
            mtrxRoomList = new ArrayList<>();

            // init empty adapter
            adapter = new MtrxRoomsRecyclerViewAdapter(mtrxRoomList);
            recyclerView.setAdapter(adapter);

            // add separator
            recyclerView.addItemDecoration(new MtrxRoomsDividerItemDecoration(mView.getContext()));
        }

        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Runs on every edit. Empty text is skipped, so clearing the box with setText("")
                // starts no search.
                String searchValue = s.toString();

                // Proceed only if search value is meaningful
                if (!TextUtils.isEmpty(searchValue)) {
                    searchRoom(s.toString());
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // set listener to the search filter
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // The search action is consumed even when the text is empty; other actions pass
            // through.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String searchValue = searchEditText.getText().toString();

                // Proceed only if search value is meaningful
                if (!TextUtils.isEmpty(searchValue)) {
                    searchRoom(searchValue);
                }
                return true;
            }
            return false;
        });

        searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // Any focus change shows the filter again in tracking terms. On focus the activity
            // receives FabAction 0 then 2; on blur it receives 2 in sharing mode, otherwise 1.
            scrollFilterDistance = 0;
            isFilterVisible = true;
            if (hasFocus) {
                // we get the focus
                mView.findViewById(R.id.close_search).setVisibility(View.VISIBLE);

                EventBus.getDefault().post(new MtrxMainActivity.FabAction(0));
                EventBus.getDefault().post(new MtrxMainActivity.FabAction(2));
            } else {
                // we leave the focus
                EventBus.getDefault().post(new MtrxMainActivity.FabAction(
                        isSharingReceiverMode ? 2 : 1
                ));
            }
        });

        // Same reset-and-refetch path as pull-to-refresh.
        mView.findViewById(R.id.close_search).setOnClickListener(v -> {
            /*~ Removing search focus and hide keyboard ~*/
            removeFocus(mView, true);

            // Refresh list
            fetchRooms();
        });

        emptyRoomMessage = mView.findViewById(R.id.empty_room_list);

        return mView;
    }

    /**
     * Force sharing mode
     * @param isSharingReceiverMode
     */
    public void setSharingMode(boolean isSharingReceiverMode) {
        this.isSharingReceiverMode = isSharingReceiverMode;
    }

    /**
     * Detach search view from focus and hide keyboard, clearing the input if requested
     * @param view
     * @param resetSearchInput
     */
    private void removeFocus(View view, boolean resetSearchInput) {
        EditText editText = view.findViewById(R.id.search_src_text);
        if (resetSearchInput) {
            // Resetting the text calls afterTextChanged with an empty value, which does nothing.
            editText.setText("");
            view.findViewById(R.id.close_search).setVisibility(View.GONE);
        }
        editText.clearFocus();
        Ui.hideSoftKeyboard(editText);
        // Cleared with the input so the next RoomsList build shows invitations again.
        if (resetSearchInput) {
            searchQuery = false;
        }
    }

    private void searchRoom(String roomName) {
        // Setting searchQuery makes the next RoomsList rebuild omit the invitation section.
        if (!TextUtils.isEmpty(roomName)) {
            // Request room search
            MtrxRooms.fetchSearch(roomName);

            // When searching we don't want
            // view to display invitation rooms
            searchQuery = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View mView = this.getView();

        if (mView != null) {
           // Each resume clears any search text and focus, but doesn't refetch.
           removeFocus(mView, true);
        }
    }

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

    /**
     * Fetch lists of rooms
     */
    private void fetchRooms() {
        // Sharing mode skips invitations and requests rooms directly, so mtrxInvitationList keeps
        // whatever it held before, which is null if invitations were never fetched. Otherwise
        // rooms are requested by the InvitationList handler once invitations arrive.
        if (isSharingReceiverMode) {
            EventBus.getDefault().post(new MtrxMainActivity.FabAction(2));

            // Fetch rooms
            MtrxRooms.fetch(true);
        } else {
            // Fetch invitations
            MtrxRooms.fetchInvitations();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.InvitationList mtrxInvitationList) {
        Logger.d("RCV InvitationList");

        if (mtrxInvitationList != null) {
            // A new ArrayList copy keeps later changes to the event's list from reaching this one;
            // a null event yields an empty list.
            this.mtrxInvitationList = new ArrayList<>(mtrxInvitationList);
        } else {
            this.mtrxInvitationList = new ArrayList<>(0);
        }

        /**
         * Once invitation list has been retrieved
         * Retrieve MtrxRooms list, then merge Invitations and Room
         */
        MtrxRooms.fetch(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxInvitation.MtrxInvitationEvent mtrxInvitationEvent) {
        Logger.d("RCV MtrxInvitationEvent");

        // Result of accepting or declining an invitation: an error shows a warning popup, an
        // accept opens that room, and a decline refetches so the invitation disappears.
        PopupLoadInProgress.hide();

        if (mtrxInvitationEvent.hasError) {
            // Show a generic error popup
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        } else {
            if (mtrxInvitationEvent.isAboutAccept) {
                NavigateTo.roomMessagesActivity(App.getAppContext(), mtrxInvitationEvent.roomId);
            } else {
                fetchRooms();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.RoomsList mtrxRoomsList) {
        Logger.d("RCV RoomsList");

        // init list
        mtrxRoomList.clear();

        View mView = this.getView();

        if (mView != null) {
            // The state views are hidden only if the view exists; the FabAction 1 post is tied to
            // the same condition.
            mView.findViewById(R.id.mtrx_state).setVisibility(View.GONE);
            mView.findViewById(R.id.mtrx_state_loader).setVisibility(View.GONE);

            // notify mtrx main activity that fab button can be used
            EventBus.getDefault().post(new MtrxMainActivity.FabAction(1));
        }

        // cpt is always the next insertion index and equals the list size, so each add appends.
        // Example: 2 invitations, 1 favorite and 3 visible rooms give invite header 0, invites
        // 1–2, favorite header 3, favorite 4, room header 5, rooms 6–8, footer 9.
        int cpt;
        // We do not display invitations while we are looking for a room
        if (mtrxInvitationList != null && mtrxInvitationList.size() > 0 && !searchQuery) {
            // add a separator
            mtrxRoomList.add(0, new CompositeItem(CompositeItem.TYPE_HEADER_INVITE, null, null));

            // First take invitation into account
            cpt = 1;
            for (MtrxInvitation mtrxInvitation : mtrxInvitationList) {
                mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_INVITE, null, mtrxInvitation));
                cpt++;
            }
        } else {
            cpt = 0;
        }

        /**
         * Display favorite room first
         */
        boolean hasFavorite = false;
        // Two passes over the rooms let favorites come first whatever the incoming order; each
        // header is added only before its section's first item.
        for (MtrxRoom mtrxRoom : mtrxRoomsList) {
            if (mtrxRoom.isFavorite()) {
                // Add favorite separator
                if (!hasFavorite) {
                    mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_HEADER_FAVORITE, null, null));
                    cpt++;
                    hasFavorite = true;
                }

                mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_FAVORITE, mtrxRoom, null));
                cpt++;
            }
        }

        /**
         * Display non-favorite room
         */
        boolean hasRoom = false;
        for (MtrxRoom mtrxRoom : mtrxRoomsList) {
            // A hidden room with 0 highlights and 2 unread messages sums to 2 and is still listed;
            // with both counts 0 it is left out.
            if (!mtrxRoom.isFavorite()
                // Skip hidden rooms unless they have highlights or unread messages
                && (!mtrxRoom.isHidden() || mtrxRoom.highlightsCount + mtrxRoom.unreadMessages > 0)) {

                if (!hasRoom) {
                    mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_HEADER_ROOM, null, null));
                    cpt++;
                    hasRoom = true;
                }

                mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_ROOM, mtrxRoom, null));
                cpt++;
            }
        }

        /*~ Empty room scenario ~*/
        emptyRoomMessage.setVisibility(mtrxRoomList.size() > 0 ? View.GONE : View.VISIBLE);

        // A new adapter replaces the old one on each rebuild. restoreState must follow setAdapter
        // so the saved position is applied to the new content.
        if (getActivity() != null) {
            // adding footer
            mtrxRoomList.add(cpt, new CompositeItem(CompositeItem.TYPE_FOOTER, null, null));

            // update RecyclerView
            adapter = new MtrxRoomsRecyclerViewAdapter(mtrxRoomList);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            restoreState();
        }

        // Hide refreshing loader
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
