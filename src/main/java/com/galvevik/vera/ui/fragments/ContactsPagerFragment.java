/*
 * Hosts three ContactsFragment pages (favorites, VIP and all) in a ViewPager2 under tabs, with a
 * search field above them. Selecting a tab fetches its list through Contacts, and leaving a tab
 * clears that page's fragment. Results come back through updateContactList, which hands them only
 * to the visible page and only when their request type matches that page. Typed search text is
 * sent to ContactsActivity.searchQuery after 800 ms without further typing, and the keyboard
 * search key sends it at once. In onStop the pending search is cancelled, realtime is stopped and
 * the EventBus subscription is dropped.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.utils.AnnotationUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ContactsPagerFragment extends Fragment{

    private ViewPager2 viewPager;
    private PageAdapter pageAdapter;

    /**
     * Quiet time after the last keystroke before the search request is sent.
     */
    private final long SEARCH_QUERY_TIMER = 800; //miliseconds
    private Timer timer = null;

    private Button edit_text_x;
    public static final int POS_FAVORITES = 0;
    public static final int POS_VIP = 1;
    public static final int POS_ALL = 2;
    /**
     * Latest text of the search field as typed; getQuery returns it lowercased.
     */
    private String savedQueryText = "";
    private EditText mFilterText;
    private Button informationButton;

    public ContactsPagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contacts_pager, container, false);
        timer = new Timer();

        edit_text_x = view.findViewById(R.id.edit_text_x);
        mFilterText = (EditText) view.findViewById(R.id.search_field);
        informationButton = (Button) view.findViewById(R.id.information_button);

        // This will get the ViewPager and attach an adapter to it.
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        TabLayout.Tab firstTab = tabLayout.newTab().setText(R.string.contact_filter_favorite_text);
        tabLayout.addTab(firstTab);

        TabLayout.Tab secondTab = tabLayout.newTab().setText(R.string.contact_filter_vip_text);
        tabLayout.addTab(secondTab);

        TabLayout.Tab thirdTab = tabLayout.newTab().setText(R.string.contact_filter_all_text);
        tabLayout.addTab(thirdTab);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = view.findViewById(R.id.pager);
        this.pageAdapter = new PageAdapter(getChildFragmentManager(), getLifecycle());
        viewPager.setAdapter(this.pageAdapter);

        // attach() rebuilds the tabs from the adapter's three pages and labels them through this
        // switch.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            switch (position) {
                case POS_FAVORITES:
                    tab.setText(R.string.contact_filter_favorite_text);
                    break;
                case POS_VIP:
                    tab.setText(R.string.contact_filter_vip_text);
                    break;
                case POS_ALL:
                    tab.setText(R.string.contact_filter_all_text);
                    break;
            }
        });

        tabLayoutMediator.attach();

        // With three pages, a limit of 3 keeps every page within the offscreen range of the
        // current one.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(POS_FAVORITES);

        // When the All tab is selected again after being left, the clear done in onTabUnselected
        // makes hasItem false, so fetch loads it from the start.
        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                        fetch();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        // The fragment comes from getRegisteredFragment, which creates it when
                        // needed, so clearAdapter has a page to act on.
                        ContactsFragment f = (ContactsFragment) pageAdapter.getRegisteredFragment(tab.getPosition());
                        f.clearAdapter();
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

        initUi();
        initInformationButtonListener();

        return view;
    }

    private void initUi() {
        // Setting empty text fires afterTextChanged, which schedules a search. The cancelTimer
        // call that follows drops it, so clearing the field sends no query.
        edit_text_x.setOnClickListener(v -> {
            mFilterText.setText("");
            mFilterText.clearFocus();

            cancelTimer();
            Ui.hideSoftKeyboard(mFilterText);
        });

        mFilterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each edit cancels the pending search and starts a new one, so only text left
                // unchanged for 800 ms is searched. The task runs on the Timer's thread.
                cancelTimer();
                timer = new Timer();
                savedQueryText = editable.toString();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ContactsActivity activity = getMyActivity();

                        if (activity != null) {
                            activity.searchQuery(getQuery());
                        }
                    }
                }, SEARCH_QUERY_TIMER);
            }
        });

        mFilterText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ContactsActivity activity = getMyActivity();

                // Empty text sends nothing, but the key press is still consumed by returning true.
                if (activity != null && !TextUtils.isEmpty(savedQueryText)) {
                    // do not wait with query to start a search at this point
                    cancelTimer();
                    activity.searchQuery(getQuery());
                }

                return true;
            }

            return false;
        });

        mFilterText.setOnFocusChangeListener((v, hasFocus) -> {
            ContactsActivity activity = getMyActivity();
            if (activity == null) return;

            // Gaining focus expands the search and runs the current query right away; losing focus
            // only collapses it.
            if (hasFocus) {
                edit_text_x.setVisibility(View.VISIBLE);
                activity.searchActionExpand();
                activity.searchQuery(getQuery());
            } else {
                edit_text_x.setVisibility(View.GONE);
                activity.searchActionCollapse();
            }
        });
    }

    private ContactsActivity getMyActivity() {
        return (ContactsActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration and unregistration in onStop use the same check, so they stay paired.
        if(AnnotationUtils.isAnnotationPresent(this, Subscribe.class)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the search field has focus the list is not refetched, so search results stay on
        // screen.
        if(!mFilterText.hasFocus()) {
            fetch();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTimer();

       if(getActivity() != null) {
           // Realtime is stopped here for all pages; the child fragments only cancel their own
           // timers.
           Contacts.stopRealtime(getActivity());
       }

       if(AnnotationUtils.isAnnotationPresent(this, Subscribe.class)){
            EventBus.getDefault().unregister(this);
        }
    }

    private void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public static class PageAdapter extends FragmentStateAdapter {
        /**
         * Position-to-fragment map, filled by getItem and by the tag lookups in
         * getRegisteredFragment.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        /**
         * One instance per position, reused each time the pager or fetch asks for it.
         */
        private ContactsFragment favoriteFragment = null; //we keep fragment
        private ContactsFragment vipFragment = null;
        private ContactsFragment allFragment = null;
        private final FragmentManager fragmentManager;

        public PageAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
            fragmentManager = fm;
        }

        /**
         * After the screen is recreated, the pager restores its own pages, under the tag "f" and
         * the page id (its position), without asking this adapter. Falls back to getItem, which
         * creates the fragment if the pager has not asked for it yet.
         */
        private Fragment getRegisteredFragment(int position) {
            Fragment f = registeredFragments.get(position);
            if(f == null) {
                f = fragmentManager.findFragmentByTag("f" + position);
                if (f != null) {
                    registeredFragments.put(position, f);
                }
            }
            if(f == null) {
                return getItem(position);
            }

            return f;
        }

        @Override
        public Fragment createFragment(int position) {
            return getItem(position);
        }

        /**
         * Returns null for any position other than 0, 1 or 2.
         */
        public Fragment getItem(int position) {
            switch (position) {
                case POS_FAVORITES:
                    if(favoriteFragment == null) {
                        favoriteFragment = new ContactsFragment();
                    }
                    registeredFragments.put(position, favoriteFragment);
                    return favoriteFragment;
                case POS_VIP:
                    if(vipFragment == null) {
                        vipFragment = new ContactsFragment();
                    }

                    registeredFragments.put(position, vipFragment);
                    return vipFragment;
                case POS_ALL:
                    if(allFragment == null) {
                        allFragment = new ContactsFragment();
                    }

                    registeredFragments.put(position, allFragment);
                    return allFragment;
            }

            return null;
        }

        @Override
        public int getItemCount() {
            // Matches the three POS_ constants.
            return 3;
        }
    }

    public String getQuery() {
        Logger.in(savedQueryText);
        return savedQueryText.toLowerCase(Locale.getDefault());
    }

    public void getSearchFocus(){
        mFilterText.requestFocus();
    }

    public void initInformationButtonListener(){
        // The text is built once when the listener is set up: the favorites and VIP titles, each
        // followed by its explanation, separated by blank lines.
        String informationText = getResources().getString(R.string.contact_filter_favorite_text) + "\n" + "\n" +
                getResources().getString(R.string.information_contact_favorites) + "\n" + "\n" +
                getResources().getString(R.string.contact_filter_vip_text) + "\n" + "\n" +
                getResources().getString(R.string.information_contact_vip);

        informationButton.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                    .setMessage(informationText)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss())
                    .create();
            dialog.show();
            FirebaseHandler.logAnalytics(activity, "information_contacts");
        });
    }

    /**
     * Favorites and VIP are cleared and fetched anew on every call. All is fetched from the start
     * only when it is empty; otherwise refreshCurrentFragment reissues fetchAll without clearing,
     * which keeps the rows and the position.
     */
    public void fetch() {
        int pos = viewPager.getCurrentItem();
        ContactsFragment fragment = (ContactsFragment) pageAdapter.getRegisteredFragment(pos);

        switch (pos) {
            case POS_FAVORITES:
                fragment.clearAdapter();
                FirebaseHandler.logAnalytics(getContext(), "contacts_list_favorites_view");
                Contacts.fetchFavorites(getContext());
                break;
            case POS_VIP:
                fragment.clearAdapter();
                FirebaseHandler.logAnalytics(getContext(), "contacts_list_vip_view");
                Contacts.fetchVip(getContext());
                break;
            case POS_ALL:
                if(!fragment.hasItem()) {
                    fragment.clearAdapter();
                    FirebaseHandler.logAnalytics(getContext(), "contacts_list_all_view");
                    Contacts.fetchAll(getContext());
                } else {
                    refreshCurrentFragment();
                }
                break;
        }
    }

    public void setLastRealTimeActive(Contacts.EventRealtimeActive activeEvent) {
        ContactsFragment f = getCurrentFragment();

        if(f == null) {
            Logger.w("Unexpected fragment null !");
            return;
        }

        f.setLastRealTimeActive(activeEvent);
    }

    /**
     * Sends the fetch for the current tab without clearing its fragment.
     */
    public void refreshCurrentFragment() {
        ContactsFragment contactsFragment = getCurrentFragment();

        if(contactsFragment == null) {
            Logger.w("Unexpected fragment null !");
            return;
        }

        switch (viewPager.getCurrentItem()){
            case POS_FAVORITES:
                Contacts.fetchFavorites(getContext());
                break;
            case POS_VIP:
                Contacts.fetchVip(getContext());
                break;
            case POS_ALL:
                Contacts.fetchAll(getContext());
                break;
        }
    }

    public void updateContactList(Contacts contacts) {
        int pos = viewPager.getCurrentItem();
        ContactsFragment currentFragment = getCurrentFragment();
        boolean matchTypeRequest = false;
        int emptyMessageType = -1;

        if(currentFragment == null) {
            Logger.w("Unexpected fragment is null !");
            return;
        }

        // request types: 1 favorites, 2 vip, 0 all
        switch (pos) {
            case POS_FAVORITES:
                if(contacts.typeRequest == Contacts.TYPE_REQUEST_FAVORITES) {
                    matchTypeRequest = true;
                }
                emptyMessageType = R.string.favorites_empty;
                break;
            case POS_VIP:
                if (contacts.typeRequest == Contacts.TYPE_REQUEST_VIP) {
                    matchTypeRequest = true;
                }

                emptyMessageType = R.string.vip_empty;
                break;
            case POS_ALL:
                if(contacts.typeRequest == Contacts.TYPE_REQUEST_ALL){
                    matchTypeRequest = true;
                }
                break;
        }

        // A response whose type differs from the visible tab is dropped, so a late answer for a
        // tab already left does not fill the wrong list. A count of 0 shows the tab's empty
        // message; for All, emptyMessageType stays -1 and the current text is kept. isRefresh
        // responses replace rows in place, and all others set or append pages.
        if (matchTypeRequest) {
            if (contacts.count == 0) {
                currentFragment.showEmptyListMessage(contacts.count, emptyMessageType);
                return;
            }

            if(contacts.isRefresh) {
                currentFragment.refreshContacts(contacts);
            } else {
                currentFragment.updateContactList(contacts);
            }
        }
    }

    /**
     * Current page from the adapter; it is created through getItem if the pager has not made it
     * yet.
     */
    public ContactsFragment getCurrentFragment() {
        return (ContactsFragment) pageAdapter.getRegisteredFragment(viewPager.getCurrentItem());
    }
}
