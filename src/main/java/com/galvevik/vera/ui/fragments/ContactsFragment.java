/*
 * Shows one list of contacts in a RecyclerView that is fed by a Contacts page model, and switches
 * between the list, an empty-list message and a search no-result message. When scrolling stops,
 * the scroll listener asks Contacts for the next page once the first visible row is within 10 rows
 * of the next page's offset. After an 800 ms delay it also asks for realtime updates, starting 10
 * rows above the first visible row. The pager calls updateContactList to set or append pages and
 * refreshContacts to replace rows in place. clearAdapter drops the model and saves the scroll
 * position, which onResume puts back.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.device.LocalContactsFinderWorker;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.adapters.ContactRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PermissionsDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsFragment extends EventBusSubscriberFragment {

    private RecyclerView mRecyclerView;
    private ContactRecyclerViewAdapter mAdapter;
    private TextView mEmptyListText;
    private Contacts mContacts;

    /**
     * Offset for which realtime was last requested. A value of -1 means none yet, so the first
     * idle scroll always schedules a request.
     */
    private int startIndex = -1;
    /**
     * Pending delayed realtime request. It is cancelled on every scroll state change, on resume
     * and on stop, so only the last resting position ever fires.
     */
    private Timer realTimeTimer;

    /**
     * Realtime event kept for the pager. It is reset in onCreate and otherwise only stored and
     * read.
     */
    private Contacts.EventRealtimeActive lastRealtimeActive = null;
    private final long REALTIME_TIMER = 800; //miliseconds

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastRealtimeActive = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        final ContactsActivity activity = (ContactsActivity) getActivity();

        // Set the adapter
        mRecyclerView = view.findViewById(R.id.list);
        final Context context = mRecyclerView.getContext();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        mLayoutManager = new LinearLayoutManager(view.getContext());

        // Paging and realtime requests come from onScrollStateChanged below; onLoadRange is left
        // empty.
        final UpdatingRangeRecyclerViewScrollListener scrollListener = new UpdatingRangeRecyclerViewScrollListener(mLayoutManager, 50, 0, 10, 10, false) {


            @Override
            public void onLoadRange(Range r) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change, including the start of a new drag, drops a realtime
                // request that is still waiting.
                cancelTimer();

                int idx = mLayoutManager.findFirstVisibleItemPosition();

                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The realtime range starts 10 rows above the first visible row, clamped at 0:
                    // first visible 25 gives 15, and first visible 4 gives 0.
                    int offset = (idx - 10 > 0) ? idx - 10 : 0;
                    int offsetNext = 0;

                    // offsetNext is the "offset" query parameter of the next-page link. It stays 0
                    // when there is no model, no link or no such parameter.
                    if (mContacts != null && mContacts.next != null) {
                        if (Uri.parse(mContacts.next).getQueryParameter("offset") != null)
                            offsetNext = Integer.parseInt(Uri.parse(mContacts.next).getQueryParameter("offset"));
                    }

                    if (Contacts.hasNext(mContacts)) {
                        // Example: with a next link carrying offset=50, the next page is requested
                        // once the first visible row is 40 or more. With offsetNext 0 the check
                        // passes at any position.
                        if (idx + 10 >= offsetNext)
                            Contacts.getNext(context, mContacts);
                    }

                    // Resting again at an offset that was already requested sends nothing new.
                    if (startIndex != offset) {
                        realTimeTimer = new Timer();
                        final int startRange = offset;

                        // The task runs on the Timer's own thread 800 ms later. startIndex is
                        // updated only after the request has been sent, so a cancelled timer
                        // leaves the old offset in place.
                        realTimeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Contacts.setRealtimeOnRange(context, mContacts, startRange);
                                startIndex = startRange;
                            }
                        }, REALTIME_TIMER);
                    }
                }
            }
        };

        mAdapter = new ContactRecyclerViewAdapter(scrollListener);
        mRecyclerView.setAdapter(mAdapter);
        // This replaces the layout manager set above with mLayoutManager, the one the scroll
        // listener reads positions from.
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(scrollListener);
        mRecyclerView.setHasFixedSize(true);

        // Change animations take no time, so rows redrawn by refreshContacts update at once.
        mRecyclerView.getItemAnimator().setChangeDuration(0);

        //improve scroll
        mRecyclerView.setItemViewCacheSize(20);
        // Touching the list hides the soft keyboard. Returning false lets the list still handle
        // the touch for scrolling.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(activity == null) return false;

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null)
                    imm.hideSoftInputFromWindow (v.getWindowToken(), 0);
                return false;
            }
        });

        mEmptyListText = (TextView) view.findViewById(R.id.empty_list_text);
        searchInformationText = (TextView) view.findViewById(R.id.text_contact_filter_information);

        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Created on first need and then reused, so repeated searches without permission do not open a
     * second dialog.
     */
    private AlertDialog permissionContactsDialog = null;
    public ContactsFragment(){

    }

    /**
     * Returns false and shows the dialog only when the contacts permission is missing and no
     * rationale would be shown. In every other case it returns true and the search goes ahead.
     */
    private boolean checkForPermissions() {
        if (!Permission.checkContactsPermission(getActivity())
                && !Permission.shouldShowRequestContactsPermissionRationale(getActivity())){
            if (permissionContactsDialog == null){
                permissionContactsDialog = PermissionsDialogs.permissionContactsDialog(getActivity());
            }
            if (!permissionContactsDialog.isShowing()){
                permissionContactsDialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * No-result text of a search. It is shown by showNoResultMessage and hidden whenever the list
     * or the empty message is shown.
     */
    TextView searchInformationText;

    public Contacts.EventRealtimeActive getLastRealtimeActive(){
        return lastRealtimeActive;
    }

    public void setLastRealTimeActive(Contacts.EventRealtimeActive lastRealtimeActive) {
        this.lastRealtimeActive = lastRealtimeActive;
    }

    public void showNoResultMessage() {
        mRecyclerView.setVisibility(View.GONE);
        searchInformationText.setVisibility(View.VISIBLE);
    }

    public void setSearchText(String searchText){
        // The adapter gets the lowercased text, while the local search gets the text as typed.
        // Empty text returns before anything changes, so the adapter keeps its previous search
        // text.
        String query = searchText.toLowerCase(Locale.getDefault());
        if (query.length() == 0) {
            return;
        }

        mAdapter.setSearchText(query);

        searchLocalContacts(searchText);
    }

    public void searchLocalContacts(String query){
        if (!checkForPermissions()){
            return;
        }
        LocalContactsFinderWorker.fetchSearchLocalContacts(query);
    }

    /**
     * An empty result changes nothing, so a no-result message that is already showing stays up.
     */
    public void addLocalContacts(ArrayList<Contact> localContacts){
        if (localContacts.size() > 0){
            searchInformationText.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            mAdapter.addLocalContacts(localContacts);
        }
    }

    public Contacts getCurrentContacts(){
        return this.mContacts;
    }

    /**
     * The position is saved before the rows are cleared, so the next onResume can return to it.
     */
    public void clearAdapter() {
        mContacts = null;

        if (mAdapter != null) {
            savePosition();
            mAdapter.clear();
        }
    }

    /**
     * Returns false when called before onCreateView has built the adapter.
     */
    public boolean hasItem() {
        if(mAdapter == null) {
            Logger.w("Unexpected. adapter is null ");
            return false;
        }

        return mAdapter.getItemCount() > 0;
    }

    public void updateContactList(Contacts contacts) {
        mContacts = contacts;
        mEmptyListText.setVisibility(View.GONE);
        searchInformationText.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        // An initial request drops the old rows, which makes hasItem false below, so the adapter
        // receives the page through setContacts. Later pages are appended through addContacts.
        if(contacts.isInitialRequest) {
            mAdapter.clear();
            // The new list has its realtime range sent again, wherever the user stops.
            startIndex = -1;
        }

        if(!hasItem()) {
            mAdapter.setContacts(contacts);
        } else {
            mAdapter.addContacts(contacts);
        }
    }

    /**
     * Finds the row whose contactId matches the first refreshed contact and overwrites consecutive
     * rows from there. Example: a match at row 12 with 5 items sets rows 12 to 16, and rows past
     * the end of the list are skipped rather than appended. Nothing changes when the model is
     * empty, the first item or its id is null, or no row matches.
     */
    public void refreshContacts(Contacts contacts) {
        if(contacts == null || contacts.items == null || contacts.items.length == 0) return;

        String compactId = null;

        if(contacts.items[0] != null)
            compactId = contacts.items[0].contactId;

        if(compactId == null) return;

        mEmptyListText.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        List<Contact> all = mAdapter.getmValues();

        //find valid position
        int start = -1;

        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            if(all.get(i).contactId.equals(compactId)) {
                start = i;
                break;
            }
        }

        if (start != -1) {
            int j = 0;

            for (int i = start; i < (contacts.items.length + start); i++) {
                if(i < all.size()) {
                    all.set(i, contacts.items[j]);
                    mAdapter.notifyItemChanged(i);
                    mAdapter.notifyDataSetChanged();
                }

                j++;
            }
        }

        mAdapter.setmValues(all);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A message of -1 keeps the current text. A count of 0 shows the message and hides the list;
     * any other count does the reverse. Either way a no-result message of a search goes away.
     */
    public void showEmptyListMessage(int count, int message){
        // Example: showEmptyListMessage(0, R.string.vip_empty) sets that text and shows it in
        // place of the list.
        if (message != -1){
            mEmptyListText.setText(message);
        }
        searchInformationText.setVisibility(View.GONE);

        mRecyclerView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        mEmptyListText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sticky, so the last CallState posted is delivered again when this fragment subscribes. It
     * runs on the main thread because it touches the adapter.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {
        if (getActivity() != null) {
            ((ContactsActivity) getActivity()).checkPickableBundle(R.string.title_fragment_contacts);
        }
        mAdapter.setCallOngoing(callState.getCalls());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A realtime request scheduled before the pause is dropped, then the position saved on
        // pause or by clearAdapter is put back.
        cancelTimer();
        restoreListPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTimer();
        savePosition();
    }

    private void cancelTimer() {
        if(realTimeTimer != null) {
            realTimeTimer.cancel();
            realTimeTimer = null;
        }
    }

    /**
     * Stores the layout manager state; restoreListPosition applies it once and then clears it.
     */
    public void savePosition() {
        if(mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    private void restoreListPosition() {
        if (recyclerViewState != null && mRecyclerView.getLayoutManager() != null) {
            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            recyclerViewState = null;
        }
    }

    private Parcelable recyclerViewState;
    LinearLayoutManager mLayoutManager;
}
