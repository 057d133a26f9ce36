package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.viewpager2.widget.ViewPager2;

import com.galvevik.vera.R;
import com.galvevik.vera.core.device.LocalContactsFinderWorker;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.ui.data.ContactShower;
import com.galvevik.vera.ui.fragments.ContactsFragment;
import com.galvevik.vera.ui.fragments.ContactsPagerFragment;
import com.galvevik.vera.ui.views.AppBottomView;
import com.galvevik.vera.ui.views.CallDialog;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The directory: favorites, VIP and all contacts (ContactsPagerFragment), and a search that finds
 * directory contacts and then the device contacts that match.
 * <p>
 * Opened with PICKABLE_CONTACT set to true, the screen picks a contact for the call named by
 * PICKABLE_CALLID: PICKABLE_ACTION says what the call button of a row does ("addParty",
 * "redirect" or "new_call") and PICKABLE_DATA gives the title (the party's name, or the title of a
 * new call). Pick mode ends when that call does.
 */
public class ContactsActivity extends BaseActivity {

    /**
     * The launch extras when PICKABLE_CONTACT is true, null otherwise or once the call is gone.
     * The rows of the list read it (ContactRecyclerViewAdapter).
     */
    @Nullable
    public Bundle pickableBundle = null;

    private ContactsPagerFragment pagerFragment;
    private AppBottomView bottomView;

    /**
     * The search shown, as typed (lowercased by the pager). Empty while the tabs' lists are
     * shown; search results that come back after that are dropped.
     */
    private String currentQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        setContentView(R.layout.activity_contacts);
        Ui.setupToolBar(this, R.id.toolbar_subpage);

        pagerFragment = (ContactsPagerFragment) getSupportFragmentManager().findFragmentById(R.id.contacts_pager_fragment);
        bottomView = findViewById(R.id.contacts_bottom_view);

        Bundle extras = getIntent().getExtras();
        // Extras without PICKABLE_CONTACT set to true are ignored: the screen is the plain directory.
        if (extras != null && extras.getBoolean("PICKABLE_CONTACT", false)) {
            pickableBundle = extras;
            bottomView.setPickableBundle(pickableBundle);
        }
        // Whether the call is still there is checked on each CallState (checkPickableBundle).
        showTitle(R.string.title_fragment_contacts);

        // The device contacts are read again on each visit, so the search finds the ones added
        // since. Without the permission nothing is queued.
        LocalContactsFinderWorker.create(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The contacts permission asked by a page (ContactsFragment): once granted, the device
        // contacts are loaded for the next search.
        if (Permission.checkContactsPermission(this)) {
            LocalContactsFinderWorker.create(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A new personal contact cannot be made while a contact is picked for a call.
        if (pickableBundle == null) {
            getMenuInflater().inflate(R.menu.menu_contacts, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.item_new_contact) {
            NavigateTo.contactCrudActivity(this, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends pick mode when the call it was opened for is gone, then sets the title. The pages call
     * it on each CallState.
     */
    public void checkPickableBundle(@StringRes int defaultTitle) {
        if (pickableBundle != null && CallState.initialize().getCall(pickableBundle.getString("PICKABLE_CALLID")) == null) {
            Logger.d("The call to pick a contact for is gone. Pick mode ends.");
            pickableBundle = null;
            bottomView.setPickableBundle(null);
            invalidateOptionsMenu();
        }
        showTitle(defaultTitle);
    }

    /**
     * The pick action in pick mode, defaultTitle otherwise.
     */
    private void showTitle(@StringRes int defaultTitle) {
        if (pickableBundle != null) {
            Ui.setToolbarTitleAction(this, pickableBundle, getString(defaultTitle));
        } else {
            Ui.setToolbarTitle(this, defaultTitle);
        }
        // The directory is a tab of the bottom bar: Up only leads back from pick mode.
        Ui.setupToolBarBackArrowVisible(this, pickableBundle != null);
    }

    /**
     * Searches the directory; the device contacts that match are added when its answer comes. An
     * empty query goes back to the list of the tab shown. May be called from a timer thread.
     */
    public void searchQuery(String query) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            currentQuery = query == null ? "" : query.trim();
            if (currentQuery.isEmpty()) {
                pagerFragment.fetch();
                return;
            }
            Contacts.fetchSearch(this, currentQuery);
        });
    }

    /**
     * The search field has the focus: the results are shown in the page shown, so the tabs are
     * hidden and the pages cannot be swiped until the search ends.
     */
    public void searchActionExpand() {
        setTabsEnabled(false);
    }

    /**
     * The search field lost the focus: the tabs come back with their list.
     */
    public void searchActionCollapse() {
        setTabsEnabled(true);
        if (!currentQuery.isEmpty()) {
            currentQuery = "";
            pagerFragment.fetch();
        }
    }

    private void setTabsEnabled(boolean enabled) {
        View tabs = findViewById(R.id.tab_layout);
        if (tabs != null) {
            tabs.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        ViewPager2 pager = findViewById(R.id.pager);
        if (pager != null) {
            pager.setUserInputEnabled(enabled);
        }
    }

    /**
     * The page shown, when its view exists.
     */
    @Nullable
    private ContactsFragment getShownPage() {
        ContactsFragment page = pagerFragment == null ? null : pagerFragment.getCurrentFragment();
        return page != null && page.getView() != null ? page : null;
    }

    //region onMessageEvent

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contacts contacts) {
        if (contacts.typeRequest == Contacts.TYPE_SEARCH_ONALL) {
            showSearchResult(contacts);
        } else if (currentQuery.isEmpty() && getShownPage() != null) {
            // The pager keeps the list of the tab shown only.
            pagerFragment.updateContactList(contacts);
        }
    }

    private void showSearchResult(Contacts contacts) {
        ContactsFragment page = getShownPage();
        if (currentQuery.isEmpty() || page == null) {
            return;
        }

        if (contacts.isRefresh) {
            page.refreshContacts(contacts);
            return;
        }
        if (!contacts.isInitialRequest) {
            // A further page of the results.
            if (!contacts.failedFetch) {
                page.updateContactList(contacts);
            }
            return;
        }
        // The first page of a search that is no longer the one typed is dropped.
        String searched = contacts.queries == null ? null : contacts.queries.get("search");
        if (searched != null && !searched.equals(currentQuery)) {
            return;
        }

        if (contacts.failedFetch || contacts.items == null || contacts.items.length == 0) {
            page.clearAdapter();
            // The empty text of the tab (no favorites, no VIP) gives way to the no-result one.
            page.showEmptyListMessage(1, -1);
            page.showNoResultMessage();
        } else {
            page.updateContactList(contacts);
        }
        // Highlights the matches and looks for the device contacts; those that match come after
        // the directory ones and replace the no-result message.
        page.setSearchText(currentQuery);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LocalContactsFinderWorker.LocalContactsList localContacts) {
        ContactsFragment page = getShownPage();
        if (!currentQuery.isEmpty() && page != null) {
            page.addLocalContacts(localContacts);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contacts.EventRealtimeActive eventRealtimeActive) {
        pagerFragment.setLastRealTimeActive(eventRealtimeActive);
    }

    /**
     * The server reports a change in the contacts listened to: the rows shown are read again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VeraFirebaseMessagingService.ContactsUpdatedMessage message) {
        ContactsFragment page = getShownPage();
        if (page != null && page.getCurrentContacts() != null) {
            Contacts.getRefresh(this, page.getCurrentContacts(), page.getLastRealtimeActive());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ContactShower.ShowDetailContactMessage message) {
        // The details screen goes on with the pick, if any.
        Bundle extras = pickableBundle != null ? new Bundle(pickableBundle) : new Bundle();
        if (message.contact != null) {
            extras.putSerializable(ContactDetailsActivity.CONTACT_DATA, message.contact);
        } else if (message.restUri != null) {
            extras.putString(NavigateTo.CONTACT_URI, message.restUri);
        } else {
            Logger.w("No contact to show. Unexpected.");
            return;
        }
        NavigateTo.contactDetailsActivity(this, extras);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.ShowCallDialogMessage message) {
        CallDialog.showCallDialog(this, message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.HideCallDialogMessage message) {
        CallDialog.hide();
    }

    //endregion onMessageEvent
}
