package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.SearchExternalMember;
import com.galvevik.vera.mtrxwrapper.MtrxAttributes;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.ui.adapters.MtrxInviteMembersRecyclerViewAdapter;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * {@link MtrxInviteMemberFragment} displays a list of contacts to invite them to a Matrix chat room
 */
public class MtrxInviteMemberFragment extends Fragment {

    public static final String ROOM_ID = "ROOM_ID";
    private List<InviteMember> contactList;
    private String roomId = null;
    private MtrxRoom room;
    private MtrxInviteMembersRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private EditText searchText;
  private boolean createDirectChat=false;

    // Whether external contacts may be searched by email address
    private boolean isSearchExternalContactAllowed = false;

    // Timer used to delay the contact search
    private Timer timer = null;
    //Cette variable est utilise pour gere plusieurs requetes en meme temps et eviter le conflict
    private TimerTask searchTask = null;

    // Save the list of contacts to invite
    private final List<InviteMember> toInviteList = new ArrayList<>();

    //Les variables utilise faciliter la gestion des requetes
    //This is the number of requete results received
    private int restCounter = 0;
    //This is the number of requetes occurring
    private int restRequestCounter = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.in();
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            UserProfile user = UserProfile.getCurrent();
            MtrxAttributes matrix = null;
            if (user != null && user.externalServices != null)
                matrix = user.externalServices.Matrix;

            // Without Matrix attributes on the current profile, external search stays disabled.
            if (matrix == null)
                isSearchExternalContactAllowed = false;
            else
                isSearchExternalContactAllowed = matrix.isSearchExternalContactAllowed;

            // In direct-chat mode, ROOM_ID is ignored and room stays null. Code that checks room
            // for null then treats this as "no existing room".
            createDirectChat= arg.getBoolean(MtrxRoomMembersActivity.BUNDLE_DIRECT_CHAT, false);
            if (createDirectChat){
                 room = null;
                 roomId=null;
            }
            else {
                roomId = arg.getString(ROOM_ID);
                if (roomId != null)
                    room = (MtrxRooms.getRoom(roomId));
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mtrx_invite_member, container, false);
        // Set the adapter
        Context context = getActivity();
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(context);
        recyclerLayoutManager.setOrientation(RecyclerView.VERTICAL);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.members_list);
        this.recyclerView.setLayoutManager(recyclerLayoutManager);
        this.contactList = new ArrayList<>();
        adapter = new MtrxInviteMembersRecyclerViewAdapter(contactList, roomId, this);
        recyclerView.setAdapter(adapter);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setItemViewCacheSize(20);
        this.recyclerView.setDrawingCacheEnabled(true);
        this.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.recyclerView.setOnTouchListener((v, event) -> {
            // When displaying keyboard, and then scrolling the list to display more results, we hide the keyboard
            Ui.hideSoftKeyboard(v);
            // Returning false lets the RecyclerView still handle the touch and scroll.
            return false;
        });
        initAddMembers(view);
        initSearch(view);

        return view;
    }

    /**
     * Initialise le champ de recherche des utilisateurs à inviter
     */
    private void initSearch(View view) {
        final ImageView buttonClearSearchText = (ImageView) view.findViewById(R.id.button_clear_search_members);
        searchText = (EditText) view.findViewById(R.id.search_members);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String filterText = searchText.getText().toString().toLowerCase(Locale.getDefault());
                // Any pending search is cancelled on each keystroke. Only text left unchanged for
                // 800 ms reaches the server.
                stopSearchContact();
                if (filterText.length() > 0) {
                    buttonClearSearchText.setVisibility(View.VISIBLE);
                    startSearchContact(filterText);
                } else {
                    buttonClearSearchText.setVisibility(View.INVISIBLE);
                    clearRecycleView();
                }
            }
        });

        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Ui.hideSoftKeyboard(v);
            }
            // Returning false keeps the editor's default action handling after the keyboard is
            // hidden.
            return false;
        });

        buttonClearSearchText.setOnClickListener(v -> clearSearchText());

        view.findViewById(R.id.invite_selected_member_button).setOnClickListener(v -> {
            inviteSelectedMembers();
        });
    }

    private void initAddMembers(View view) {
        searchText = (EditText) view.findViewById(R.id.search_members);
        // The invite button stays hidden until something is selected. updateListInviteText shows
        // it again.
        view.findViewById(R.id.invite_selected_member_button).setVisibility(View.GONE);


        // Focus and the keyboard are requested 300 ms later rather than immediately.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            searchText.requestFocus();
            Ui.showSoftKeyboard(getActivity());
        }, 300);
        if (createDirectChat) {
            String str = view.getContext().getString(R.string.mtrx_room_members_search_chat_explanation);
            ((TextView) view.findViewById(R.id.no_result)).setText(str);
            // Show specific explanation if external contacts are allowed
            if (isSearchExternalContactAllowed) {
                String explanation = str + "\n" + view.getContext().getString(R.string.mtrx_room_members_search_chat_external_member_explanation);
                ((TextView) view.findViewById(R.id.no_result)).setText(explanation);
            }
            view.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
            searchText.setHint(R.string.mtrx_room_members_search_direct_chat_hint);

        }   else {
            if (room != null) {
                String str = view.getContext().getString(R.string.mtrx_room_members_search_invite_explanation, room.name);
                ((TextView) view.findViewById(R.id.no_result)).setText(str);
                // Show specific explanation if external contacts are allowed
                if (isSearchExternalContactAllowed) {
                    String explanation = str + "\n" + view.getContext().getString(R.string.mtrx_room_members_search_external_member_explanation, room.name);
                    ((TextView) view.findViewById(R.id.no_result)).setText(explanation);
                }
                view.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
                // For an existing room, only the explanation is shown until the first search
                // result arrives.
                this.recyclerView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onResume() {
        Logger.in();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard avoids registering twice, which EventBus rejects. onStop unregisters to match.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        /*
         Permet d'arrêter cette opération "startSearchContact"
         en cas de quelque chose d'inattendu arriver au solution: comme le back ou le click event
         */
        destroyTimer();
        EventBus.getDefault().unregister(this);
        if (getView() != null)
            Ui.hideSoftKeyboard(getView());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contacts result) {
        // Count this result among the pending requetes

        if (restCounter < restRequestCounter) {
            // Each result, whether contacts or external, counts toward the current round. The
            // count is capped at restRequestCounter, so a late answer from an older round cannot
            // push it past the expected total.
            restCounter++;
        }

        if (result != null) {
            // A failed or item-less answer empties the list and refreshes it right away. It
            // returns before the round-completion check, so the counter is not reset here.
            if (result.failedFetch || result.items == null) {
                // Error, clear list
                contactList.clear();
                updateRecyclerView();
                return;
            } else {
                // Empty list is avalid result, but we continue processing for other events
                if (result.items.length > 0) {
                    // contactList is emptied when a search round starts, so each answer of the
                    // round adds to it.
                    for (Contact c : result.items) {
                        //false to not showing myself
                        boolean isMatchingContact;
                        // Without a room (direct chat), any Matrix-allowed contact other than the
                        // current user matches. In an encrypted room, the contact must also be
                        // secure-allowed. In other rooms, the contact needs a Matrix userType. In
                        // both room cases, members already active in the room are excluded.
                        isMatchingContact = c.isMatrixAllowed()
                                && !UserProfile.isMyself(c.contactId)
                                && (room == null || (room.isEncrytped ? (c.isMatrixSecureAllowed() && !room.isInMemberListAndActive(c.externalServices.Matrix.userID)) : (c.externalServices.Matrix.userType != null && !room.isInMemberListAndActive(c.externalServices.Matrix.userID))));

                        // Add the contact to the result list
                        InviteMember inviteMember = new InviteMember(
                                c.displayName,
                                c.publicInfo != null ? c.publicInfo.urlPhoto : null,
                                c.externalServices != null && c.externalServices.Matrix != null ? c.externalServices.Matrix.userID : null,
                                null,
                                c.restUri,false);
                        if (isMatchingContact && !containsContact(contactList, inviteMember) && !containsContact(toInviteList,inviteMember)) {
                            contactList.add(inviteMember);
                        }
                    }
                }
            }
        }

        /*
         le updateRecyclerView sera afficher quand tout les requetes terminees
         les deux requetes doivent finir avant de executer cette requete
         le restCounter et le restRequestCounter seront egaux qui indique tout les requetes sont finis
         */

        if (restCounter == restRequestCounter) {
            //ce faire a fin de faire le gestion des requetes
            restCounter = 0;
            // The list is refreshed only once every request of the round has answered. For
            // example, with an email search, restRequestCounter is 2, so the first answer only
            // fills contactList and the second one triggers the refresh. The reset to zero keeps
            // the next answer from refreshing the list a second time.
            updateRecyclerView();
        }
    }

    private void clearRecycleView() {
        // With an empty search, the list shows only the members already selected for invitation.
        contactList.clear();
        if (toInviteList.size() > 0)
            contactList.addAll(toInviteList);
        updateRecyclerView();
    }

    private void updateRecyclerView() {
        // A new adapter is attached on every refresh. notifyDataSetChanged is posted so it runs
        // after the RecyclerView has taken the new adapter.
        adapter = new MtrxInviteMembersRecyclerViewAdapter(contactList, roomId, this);
        this.recyclerView.setAdapter(adapter);
        //The adapter has been set again, this is will refresh the list
        this.recyclerView.post(() -> {
            adapter.notifyDataSetChanged();
        });
        // The list may have been hidden by initAddMembers when a room is shown, so every refresh
        // makes it visible again.
        this.recyclerView.setVisibility(View.VISIBLE);
        if (getView() != null)
            getView().findViewById(R.id.no_result).setVisibility(contactList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void inviteSelectedMembers() {
       // With nothing selected, the button does nothing.
       if (toInviteList.size()==0)
           return;
        List<String> matrixIds = new ArrayList<>();
        StringBuilder displayNames= new StringBuilder();
        for (InviteMember contact : toInviteList) {
            // Selected members without a Matrix id are left out of the invitation and out of the
            // confirmation text.
            if (contact.matrixID != null) {
                //intentionally use matrix to send message
                matrixIds.add(contact.matrixID);
                displayNames.append("\n ");
                displayNames.append(contact.displayName);
            }
        }
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.search_members)).setText("");
            view.findViewById(R.id.search_members).clearFocus();
        }
        // matrixIds and displayNames are built before the selection is cleared. Clearing first
        // means clearRecycleView finds no selected members to put back in the list.
        toInviteList.clear();
        clearRecycleView();
        clearSearchText();
        //intentionally use matrix to send message
        if (room != null) {
            // For a direct or extended chat, inviting does not change the room. It creates a new
            // extended room with the selected users plus the current members. removeAll keeps an
            // id that is already a member from being listed twice.
            if (room.isDirectChat || room.isDirectExtendedChat) {
                List<String> mids = room.getMembersIds();
                List<String> newMids = new ArrayList<>(mids);
                newMids.removeAll(matrixIds);
                matrixIds.addAll(newMids);
                PopupLoadInProgress.show(getActivity());
                MtrxRooms.createDirectExtentedRoom(matrixIds);
            } else {
                room.invite(matrixIds);
                // log analytics
                FirebaseHandler.logAnalytics(App.getAppContext(), "mtrx_send_invitation");
                ErrorManager.showPopup(App.getAppContext(),App.getAppContext().getString(R.string.mtrx_invitation_sent_dialog,displayNames),"", ErrorManager.ErrorLevel.INFO);
            }
        }
        // A direct chat with exactly one selected id opens a one-to-one room. Two or more ids
        // create an extended room.
        if (isCreateDirectChat()){
            PopupLoadInProgress.show(getActivity());
            if (matrixIds.size() == 1)
                MtrxRooms.createOneToOneRoom(matrixIds.get(0));
            else {
                MtrxRooms.createDirectExtentedRoom(matrixIds);
            }
        }
    }

    /**
     * This is use for updating the list for contact that will be invited
     *
     * @param inviteMember This is an object that contain displayname,avatarurl and matrixid
     * @param check        Determine of if the user is checked or not
     */
    public void updateListInvite(InviteMember inviteMember, boolean check) {
        if (!check) {
            toInviteList.remove(inviteMember);
            // Clearing the search text triggers afterTextChanged with empty text. That path
            // refills the list with the current selection through clearRecycleView.
            clearSearchText();
        } else {
            if (!containsContact(toInviteList, inviteMember)) {
                toInviteList.add(inviteMember);
                clearSearchText();
            }
        }
    }

    /**
     * this method will clear the searchText and will update the listInvite base on the toInviteList
     */
    private void clearSearchText() {
        searchText.setText("");
        updateListInviteText();
    }


    private void updateListInviteText() {
        // Resetting restCounter starts a fresh round count after the search text is cleared.
        restCounter = 0;
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.list_invite_text)).setText("");
            view.findViewById(R.id.no_result).setVisibility(toInviteList.size() == 0 ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.invite_selected_member_button).setVisibility(toInviteList.size() == 0 ? View.GONE : View.VISIBLE);
            if (toInviteList.size() == 0)
                return;
            StringBuilder listInviteText = new StringBuilder();
            for (InviteMember i : toInviteList) {
                listInviteText.append(i.displayName).append(", ");
            }
            // This drops the trailing ", ", so "Ann, Bob, " becomes "Ann, Bob". The early return
            // above guarantees the builder holds at least one entry.
            listInviteText = new StringBuilder(listInviteText.substring(0, listInviteText.length() - 2));
            ((TextView) view.findViewById(R.id.list_invite_text)).setText(listInviteText.toString());
        }
    }

    private boolean containsContact(final List<InviteMember> list, final InviteMember p) {
        for (InviteMember member : list) {
            // This returns true when p is already an active room member, whatever the other list
            // entry holds. That check only runs inside the loop, so an empty list always gives
            // false.
            if ((room != null && room.isInMemberListAndActive(p.matrixID)) || member.matrixID.equals(p.matrixID)) {
                return true;
            }
        }
        return false;
    }

    public boolean isContactInvited(InviteMember p) {
        return containsContact(toInviteList, p);
    }

    public boolean isCreateDirectChat() {
        return this.createDirectChat;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SearchExternalMember.ResultExternalMember searchExternalMemberResult) {
        // Count this result among the pending requetes
        if (restCounter < restRequestCounter) {
            restCounter++;
        }
        PopupLoadInProgress.hide();

        int typeResult = searchExternalMemberResult.typeResult;

        // The counter was already advanced above, so a result that arrives after the view is gone
        // still counts toward its round.
        if (getView() == null) {
            // The fragment view is gone, nothing to update
            return;
        }

        // Result types 2 to 4 add nothing to the list, but they can still be the last answer of a
        // round and trigger the refresh.
        switch (typeResult) {
            case SearchExternalMember.RESULT_NOT_FOUND:
            case SearchExternalMember.RESULT_SERVER_ERROR:
            case SearchExternalMember.RESULT_INVALID_RESPONSE:
                /*
                In case our external search discover an error we add nothing,
                the list is only refreshed when all requetes are finished
                */
                if (restCounter == restRequestCounter) {
                    restCounter = 0;
                    updateRecyclerView();
                }
                break;

            case SearchExternalMember.RESULT_FOUND: {
                //with this add:
                // - the member not yet added to the list contact
                // - the member not yet added to the list for invite

                Logger.w("OK READY TO INVITE");
                InviteMember inviteMember = new InviteMember(
                        searchExternalMemberResult.displayName,
                        searchExternalMemberResult.avatarURL,
                        searchExternalMemberResult.matrixID,
                        searchExternalMemberResult.enterpriseName,
                        null,true);

                if (!containsContact(contactList, inviteMember) && !containsContact(toInviteList, inviteMember)) {
                    contactList.add(inviteMember);
                }
                if (restCounter == restRequestCounter) {
                    //this prevent the recycler view refresh twice
                    restCounter = 0;
                    updateRecyclerView();
                }
            }
        }
    }

    private void startSearchContact(String filterText) {
        // The context is taken here on the main thread because the task uses it later from the
        // Timer thread.
        final Context context = getActivity().getBaseContext();
        final int expectedRequests = isSearchExternalContactAllowed
                && android.util.Patterns.EMAIL_ADDRESS.matcher(filterText).matches() ? 2 : 1;
        /*
        This definitely used in case there more requetes occur we should stop the other requetes
        and wait for the new requete - the the filterText change the requete should change to the new
        */
        if (timer == null)
            timer = new Timer("MtrxInviteMemberTimer");

        searchTask = new TimerTask() {
            @Override
            public void run() {
                /*
                 Make sure the counter is to zero and there only one requete on the server
                 */
                // A round expects one contact request by default. The counters and the list are
                // reset on the main thread, queued before the requests are sent, so results from
                // this round are counted from zero.
                new Handler(Looper.getMainLooper()).post(() -> {
                    restCounter = 0;
                    restRequestCounter = expectedRequests;
                    contactList.clear();
                });
                //search on vera server with the search text
                Contacts.fetchSearchNoRealtime(context, filterText);

                /*
                Search specific external contacts only if its allowed and the searchText is an email address
                */
                if (isSearchExternalContactAllowed) {

                    // The external search runs only when it is allowed and the whole search text
                    // is an email address. Only then does the round expect two results instead of
                    // one.
                    if (android.util.Patterns.EMAIL_ADDRESS.matcher(filterText).matches()) {
                        //if search on external allowed one more requete is expected (see expectedRequests)
                        //search on external contact with the search text
                        SearchExternalMember.fetchSearch(context, filterText);
                    }
                }
            }
        };
        // The task runs on the Timer's own thread, not the main thread. Results come back through
        // EventBus on the main thread.
        timer.schedule(searchTask, 800);
    }

    private void stopSearchContact() {
        if (searchTask == null)
            return;
        searchTask.cancel();
        searchTask = null;
    }

    private void destroyTimer() {
        if (timer == null)
            return;
        // A cancelled Timer cannot schedule tasks again, so it is dropped here. startSearchContact
        // then creates a new one on the next search.
        timer.cancel();
        timer = null;
    }

    /**
     * Member that can be invited, with avatarURL and enterpriseName
     */
    public static class InviteMember {
        public final String displayName;
        public final String avatarURL;
        public final String matrixID;
        public final String enterpriseName;
        public final String restUri;
        public final boolean isExternal;

        /**
         * isExternal is true only for members found by the external search. Those carry an
         * enterpriseName but no restUri, and contacts from the server are the other way round.
         */
        public InviteMember(String displayName, String avatarURL, String matrixID, String enterpriseName,String restUri, boolean isExternal) {
            this.displayName = displayName;
            this.avatarURL = avatarURL;
            this.matrixID = matrixID;
            this.enterpriseName = enterpriseName;
            this.restUri=restUri;
            this.isExternal=isExternal;
        }
    }
}
