/*
 * Hosts the call-history and voicemail tabs on a ViewPager2. Sticky Log events set the unread
 * badges on both tabs and choose the page: the initPage extra first, then the voicemail page if
 * there are unread voicemails, else calls. Sticky CallLogs events record whether any calls exist;
 * together with the current page and a capability check, this decides if the edit menu is
 * inflated. Selecting the calls tab posts CallLogRefresh(-1) and rebuilds the options menu.
 * Voicemail download events show and hide the loading popup.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.CallLogs;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.voicemail.VoicemailDetail;
import com.galvevik.vera.ui.adapters.HistoryPagerAdapter;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PermissionsDialogs;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import lombok.AllArgsConstructor;

/**
 * Contains the call history and voicemails tabs.
 */
public class HistoryActivity extends BaseActivity
{
    /**
     * These indices match the order in which the tabs are added and the positions in the mediator
     * callback.
     */
    public static final int CALL_INDEX       = 0;
    public static final int VOICEMAILS_INDEX = 1;
    HistoryPagerAdapter mAdapter;
    ViewPager2 mViewPager;

    /**
     * -1 means no page has been chosen yet. The value comes from the initPage extra, and
     * setCurrentPageTitle overwrites it, so afterwards it holds the page last shown.
     */
    public int mInitPage = -1;

    /**
     * Set from sticky CallLogs events; onCreateOptionsMenu inflates the edit menu only while this
     * is true.
     */
    boolean hasCallItems = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Logger.in();
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setupToolBarBackArrowVisible(this, false);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.bottom_view_explanation_icon_calls));        // Call history : Index 0
        tabLayout.addTab(tabLayout.newTab().setText(R.string.explanation_icon_voicemails));                // Voicemails : Index 1
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        mViewPager = findViewById(R.id.pager);
        // The tab count is read after the two addTab calls, so the adapter is built for two pages.
        mAdapter = new HistoryPagerAdapter(getSupportFragmentManager(), getLifecycle(), tabLayout.getTabCount());
        mViewPager.setAdapter(mAdapter);

        new TabLayoutMediator(tabLayout, mViewPager, (tab, position) -> {
            switch (position){
                case CALL_INDEX:
                    tab.setText(R.string.bottom_view_explanation_icon_calls);
                    break;
                case VOICEMAILS_INDEX:
                    tab.setText(R.string.explanation_icon_voicemails);
                    break;
            }}
        ).attach();

        // A limit of 3 with only two pages keeps both pages created.
        mViewPager.setOffscreenPageLimit(3);
        mInitPage =  getIntent().getIntExtra("initPage", -1);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(final TabLayout.Tab tab)
            {
                mViewPager.setCurrentItem(tab.getPosition());
                setCurrentPageTitle(tab.getPosition());
                logCurrentPageAnalytic(tab.getPosition());

                // Each time the calls tab is selected, a refresh request with -1 is posted.
                if (tab.getPosition() == 0)
                    EventBus.getDefault().post(new CallLogRefresh(-1));

                // The edit menu depends on the current page, so the menu is rebuilt on every tab
                // change.
                invalidateOptionsMenu();
            }

            @Override public void onTabUnselected(final TabLayout.Tab tab) {}
            @Override public void onTabReselected(final TabLayout.Tab tab) {}
        });

        // A count of 0 hides each badge until the first Log event arrives.
        setBadgeTab( CALL_INDEX, R.string.bottom_view_explanation_icon_calls, 0 );
        setBadgeTab( VOICEMAILS_INDEX, R.string.explanation_icon_voicemails, 0 );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        checkForPermissions();
    }

    @Override
    public void onStop()
    {
        super.onStop ();
        PopupLoadInProgress.hide();
    }

    /**
     * The dialog appears only when contacts permission is missing and the rationale check returns
     * false; when it returns true, nothing is shown.
     */
    private void checkForPermissions(){
        if (!Permission.checkContactsPermission(this)) {
            if (!Permission.shouldShowRequestContactsPermissionRationale(this)) {
                PermissionsDialogs.permissionContactsDialog(this).show();
            }
        }
    }

    /**
     * Inflates the badge layout into the tab on first use and reuses it afterwards. It writes the
     * title and count, and hides the badge for counts of zero or below.
     */
    private void setBadgeTab(int tab_index, int tab_title_id, int number){
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        TabLayout.Tab history_tab = tabLayout.getTabAt( tab_index );
        if (null != history_tab){

            View version_tab_label = history_tab.getCustomView();

            if (null == version_tab_label) {
                version_tab_label = history_tab.setCustomView( R.layout.mtrx_room_tab_layout_badge ).getCustomView();
            }

            if (null != version_tab_label) {
                TextView titleTxtView = version_tab_label.findViewById(R.id.label);
                titleTxtView.setText(tab_title_id);

                TextView badgeTxtView = version_tab_label.findViewById(R.id.badge_notification_number);
                badgeTxtView.setText( String.valueOf(number) );
                int visibility = (number > 0) ? View.VISIBLE : View.GONE;
                badgeTxtView.setVisibility(visibility);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log notifsCount) {
        Logger.i("RCV notifs new calls/messages/voicemails: "+notifsCount.unreadMissedCalls+"/"+notifsCount.unreadTextMessages+"/"+notifsCount.unreadVoiceMails);
        setBadgeTab( CALL_INDEX, R.string.bottom_view_explanation_icon_calls, notifsCount.unreadMissedCalls );
        setBadgeTab( VOICEMAILS_INDEX, R.string.explanation_icon_voicemails, notifsCount.unreadVoiceMails );

        // setCurrentPageTitle stores the page in mInitPage. Because of that, the unread-voicemail
        // fallback applies only while no page has been shown yet, and later Log events keep the
        // page last shown. For example, initPage 1 from the intent opens voicemails even with zero
        // unread.
        if ( mInitPage >= 0 )
        {
            setCurrentPageTitle( mInitPage );
            mViewPager.setCurrentItem(mInitPage);
        }
        else if (notifsCount.unreadVoiceMails > 0){
            setCurrentPageTitle( 1 );
            mViewPager.setCurrentItem(1);
        } else {
            setCurrentPageTitle( 0 );
            mViewPager.setCurrentItem(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VoicemailDetail.DownloadedVoiceMailMessage e) {
        PopupLoadInProgress.hide();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VoicemailDetail.DownloadingVoiceMailMessage e) {
        PopupLoadInProgress.show(this);

    }

    private void logCurrentPageAnalytic(int page){
        if (page == CALL_INDEX){
            FirebaseHandler.logAnalytics( this, "call_history_view" );
        } else if (page == VOICEMAILS_INDEX){
            FirebaseHandler.logAnalytics( this, "voicemail_history_view" );
        }
    }

    private void setCurrentPageTitle(int page){
        mInitPage = page;
        if (page == CALL_INDEX){
            Ui.setToolbarTitle(this, R.string.history_callhistory_title);
        } else if (page == VOICEMAILS_INDEX){
            Ui.setToolbarTitle(this, R.string.history_voicemail_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home only goes to the main activity when this activity is the task root; otherwise the
        // default handling applies.
        if ((item.getItemId() == android.R.id.home) && (isTaskRoot())) {
            NavigateTo.mainActivity(this);
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.item_edit_call) {
            NavigateTo.callLogsActivity(this);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The edit menu is inflated only on the calls page, when clearing history is supported and
        // there is at least one call item.
        boolean verifyDeleteHistory = new ApplicationCapabilities(getApplicationContext()).isClearHistorySupported();
        if (mViewPager.getCurrentItem() == 0 && verifyDeleteHistory && hasCallItems) {
            getMenuInflater().inflate(R.menu.menu_history_call, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallLogs item){
        // A null event, null items or an empty array all count as no call items.
        hasCallItems = (item != null && item.items != null && item.items.length > 0);
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // As task root, the task is also removed from the recent-apps list instead of only
        // finishing.
        if (isTaskRoot()){
            finishAndRemoveTask();
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Lombok generates the single-int constructor used as new CallLogRefresh(-1).
     */
    @AllArgsConstructor
    public static class CallLogRefresh
    {
        public int  currentUnreadMessage;
    }
}
