/*
 * Shows group call logs in two tabs, "not processed" and "all", on a ViewPager2. Each start asks
 * GroupCallsLogs for a fresh summary, and so does every history-changed event; failure events
 * raise a warning popup. The summary comes back as a sticky GroupCalls.Summary[] event. It is
 * split into two row lists, with a date header row placed before each change of calendar day, and
 * each list is posted on the EventBus wrapped in a SummaryTabs.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.groupcalls.GroupCalls;
import com.galvevik.vera.core.models.groupcalls.GroupCallsLogs;
import com.galvevik.vera.ui.adapters.GroupCallLogsPagerAdapter;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.notifications.NotificationsDispatcher;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupCallLogsActivity extends BaseActivity {


    public static final String BUNDLE_POSITION = "position";
    /**
     * These values double as tab positions in the mediator and as SummaryTabs.position, so they
     * must match the order of the pager pages.
     */
    public static final int FILTER_NOT_PROCESSED = 0;
    public static final int FILTER_ALL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_call_logs);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.group_call_logs_activity_title);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.group_call_logs_tabs_not_processed));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.group_call_logs_tabs_all));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager2 viewPager = findViewById(R.id.pager);
        GroupCallLogsPagerAdapter pagerAdapter = new GroupCallLogsPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(pagerAdapter);

        // Sets the tab text for each pager position; a position other than the two filters would
        // get no text.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                switch (position){
                    case FILTER_NOT_PROCESSED:
                        tab.setText(R.string.group_call_logs_tabs_not_processed);
                        break;
                    case FILTER_ALL:
                        tab.setText(R.string.group_call_logs_tabs_all);
                        break;
                }}
        ).attach();

        // With only two pages, a limit of 2 keeps both pages created while the other one is shown.
        viewPager.setOffscreenPageLimit(2);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Position 0 is the not-processed tab; every other position logs the "all" view
                // event.
                FirebaseHandler.logAnalytics(App.getAppContext(), tab.getPosition() == 0 ? "groups_calls_cases_open_view" : "groups_calls_all_view");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public void onStart(){
        super.onStart();

        Logger.in();
        // Runs on every start, so the list is refetched each time the activity comes back to the
        // foreground.
        GroupCallsLogs.fetchSummary(App.getAppContext(), true);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NotificationsDispatcher.EventGroupCallsHistoryChanged e) {
        GroupCallsLogs.fetchSummary(App.getAppContext(), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCalls.EventFailed e) {
        Logger.w("Call GroupCallsLogs.fetchSummary error!");
        ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
    }

    /**
     * Sticky, so a subscriber registered after the last summary was posted still gets that array
     * right away.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCalls.Summary[] array){


        List<SummaryUI> listNotProcessed = new ArrayList<>();
        List<SummaryUI> listAll = new ArrayList<>();

        // Starting at 0 (the epoch) means the first kept summary gets a header unless it falls on
        // the epoch's local day.
        long lastDateAll = 0;
        long lastDateNotProcessed = 0;
        for (int i=0; i < array.length;i++) {
            GroupCalls.Summary summary = array[i];
            // Timestamps are parsed as epoch milliseconds, since isSameDay feeds them to
            // setTimeInMillis; a non-numeric value throws NumberFormatException and stops this
            // handler.
            long summaryDate = Long.parseLong(summary.timestamp);


            // thread status 1: processed
            if (summary.getThreadStatus() != 1) {
                // A header row is added only when the day differs from the previous row kept in
                // this list, so the array is assumed to be ordered by time. For example, summaries
                // on days A, A, B give header A, s0, s1, header B, s2. If a day reappears later,
                // it gets a second header.
                if (!isSameDay(lastDateNotProcessed, summaryDate))
                    listNotProcessed.add(new SummaryUI(summary, 0, 0));

                // The index is the position in the full array, not in the filtered list, so a row
                // can always be mapped back to array[i].
                listNotProcessed.add(new SummaryUI(summary, 1, i));
                lastDateNotProcessed = summaryDate;
            }
            if (!isSameDay(lastDateAll, summaryDate))
                listAll.add(new SummaryUI(summary, 0, 0));
            listAll.add(new SummaryUI(summary, 1 , i));
            lastDateAll = summaryDate;
        }

        // Only the "all" tab shows the icon; both tabs are posted as separate events, "all" first.
        SummaryTabs tabAll = new SummaryTabs(FILTER_ALL, listAll, true);
        SummaryTabs tabNotProcessed = new SummaryTabs(FILTER_NOT_PROCESSED, listNotProcessed, false);
        EventBus.getDefault().post(tabAll);
        EventBus.getDefault().post(tabNotProcessed);
    }

    /**
     * Compares day-of-year and year in the default time zone, so the result depends on the
     * device's zone.
     */
    private boolean isSameDay(long aTimestamp, long bTimestamp){
        Calendar aDate = Calendar.getInstance();
        aDate.setTimeInMillis(aTimestamp);

        Calendar bDate = Calendar.getInstance();
        bDate.setTimeInMillis(bTimestamp);


        boolean sameDay  = aDate.get(Calendar.DAY_OF_YEAR) == bDate.get(Calendar.DAY_OF_YEAR);
        boolean sameYear = aDate.get(Calendar.YEAR) == bDate.get(Calendar.YEAR);
        return (sameDay && sameYear);
    }

    /**
     * One row of a tab list, carrying its summary and the row's index in the source array; header
     * rows carry index 0.
     */
    public static class SummaryUI {
        public GroupCalls.Summary  summary;
        public int type;
        public int index;
        /**
         * type = 0 date.
         * type = 1 summary.
         */
        SummaryUI(GroupCalls.Summary summary_, int type_, int index){
            summary = summary_;
            type = type_;
            this.index = index;
        }
    }

    /**
     * The payload posted for one tab: its filter position, its rows and whether its rows show the
     * icon.
     */
    public static class SummaryTabs{
        public int  position;
        public List<SummaryUI> list;
        public boolean showIcon;

        SummaryTabs(int position_, List<SummaryUI> list_, boolean showIcon){
            position = position_;
            list = list_;
            this.showIcon = showIcon;

        }
    }

}
