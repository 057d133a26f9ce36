/*
 * Shows the call history as a paged list, loading pages of 50 entries as the user scrolls, and
 * lets the user select entries and delete them after a confirmation. Fetches and deletions go
 * through CallLogs, and their results come back as EventBus messages handled on the main thread.
 * Those messages either feed the adapter or trigger a reload. reset() builds the adapter, the
 * scroll listener and the control listeners, so it needs the views that onCreate looks up first.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallLog;
import com.galvevik.vera.core.models.CallLogs;
import com.galvevik.vera.ui.adapters.CallLogsRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallLogsActivity extends BaseActivity {

    /**
     * Page size: each scroll-triggered fetch asks for this many entries, and the initial window
     * ends here.
     */
    static final int LOG_RESULT_NR_OF_VALUES = 50;
    /**
     * Window of the most recently requested page; onLoadRange moves it forward and reset puts it
     * back to 0..50.
     */
    int mSavedRangeStart = 0;
    int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;
    /**
     * The number of entries of the whole history, as the last page loaded gave it.
     */
    int mHistoryCount = 0;

    RecyclerView mRecyclerView;
    CallLogsRecyclerViewAdapter mAdapter;
    LinearLayoutManager mLayoutManager;

    CheckBox selectAllItems;
    TextView selectAllItemsLabel;

    Button buttonDeleteCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_logs);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.history_callhistory_title);
        mRecyclerView = (RecyclerView) findViewById(R.id.calllogs_recyclerview);
        selectAllItems = (CheckBox) findViewById(R.id.select_all_items);
        selectAllItemsLabel = (TextView) findViewById(R.id.select_all_items_label);
        buttonDeleteCall = (Button) findViewById(R.id.button_delete_call);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        reset();
    }

    /**
     * Rebuilds the list from scratch. It restores the first-page window, creates a new adapter
     * bound to a new scroll listener, and removes earlier scroll listeners so an old one cannot
     * keep fetching.
     */
    private void reset() {
        mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;
        mSavedRangeStart = 0;

        UpdatingRangeRecyclerViewScrollListener scrollListener =
                new UpdatingRangeRecyclerViewScrollListener(mLayoutManager,
                        LOG_RESULT_NR_OF_VALUES, 0, 10, 0, false) {

                    @Override
                    public void onLoadRange(Range rangeToLoad) {
                        // Fetches only when the requested range reaches past the last requested
                        // end. With the window at 0..50, a request for 50..100 moves it to 50..100
                        // and fetches 50 entries from offset 50; a later request ending at 100 or
                        // below is ignored, so that page is not fetched twice.
                        if (mSavedRangeEnd < rangeToLoad.endIndex) {

                            mSavedRangeStart = rangeToLoad.startIndex;
                            mSavedRangeEnd = mSavedRangeStart + LOG_RESULT_NR_OF_VALUES;
                            CallLogs.fetch(CallLogsActivity.this, LOG_RESULT_NR_OF_VALUES, rangeToLoad.startIndex);
                        }
                    }
                };


        mAdapter = new CallLogsRecyclerViewAdapter(scrollListener, new CallLog(), true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(scrollListener);

        selectAllItems.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        if (isChecked) {
                            selectAllItemsLabel.setText(R.string.unselect_all);
                            // The selection covers only the entries already loaded in the adapter.
                            List<CallLog> callLogList = mAdapter.getItems();
                            Logger.d("Select all isChecked ? " + isChecked + " size call logs " + callLogList.size());

                            Set<String> callLogsIds = new HashSet<>();

                            for (CallLog callLog : callLogList) {
                                callLogsIds.add(callLog.callHistoryId);
                            }

                            mAdapter.setCallLogsToDeleteList(callLogsIds);
                        } else {

                            mAdapter.setCallLogsToDeleteList(new HashSet<String>());
                            selectAllItemsLabel.setText(R.string.select_all);
                        }
                    }
                });

        buttonDeleteCall.setOnClickListener(e -> {
            // With an empty selection the button does nothing, so the confirmation only appears
            // when there is something to delete.
            if (mAdapter.getCallLogsToDeleteList().size() > 0) {
                confirmDeleteCall();
            }
        });

        selectAllItemsLabel.setOnClickListener(e -> {
            // Tapping the label toggles the checkbox, which runs the listener above and updates
            // the selection.
            selectAllItems.setChecked(!selectAllItems.isChecked());
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start reloads using the saved window, with the end value passed where onLoadRange
        // passes the page size and the start as the offset; on first start that is 50 and 0.
        CallLogs.fetch(this, mSavedRangeEnd, mSavedRangeStart);
    }

    //Dialog related methods
    private void confirmDeleteCall() {

        // The dialog is not cancelable, so only Cancel or OK closes it, and only OK performs the
        // deletion.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setMessage(getString(R.string.history_call_delete_confirmation))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (di, i) -> {
                    di.dismiss();
                })
                .setPositiveButton(R.string.ok, (di, i) -> {
                    deleteCAllLogs();
                    di.dismiss();
                }).create().show();
    }

    private void deleteCAllLogs() {

        List<CallLog> callLogList = mAdapter.getItems();
        Set<String> callIdList = mAdapter.getCallLogsToDeleteList();

        // When the selection covers every item of the history, one clear request replaces sending
        // each id. Entries of pages not loaded yet are not selected, so they are not cleared.
        if (callLogList.size() == callIdList.size() && callIdList.size() >= mHistoryCount) {
            // Example: a history of 30 with all 30 loaded and selected is cleared at once; a
            // history of 120 with 50 loaded and all 50 selected fails the count check, and those
            // ids are deleted one by one.
            Logger.d("Will delete all calss " + callLogList.size() + " /" + callIdList.size() + " isAllSelected ? " + selectAllItems.isChecked());
            // The delete button stays hidden until a DeleteStatus event arrives, so no second
            // request can be sent in the meantime.
            buttonDeleteCall.setVisibility(View.INVISIBLE);
            CallLogs.clear(this);
            return;
        }

        if (callIdList.size() > 0) {
            buttonDeleteCall.setVisibility(View.INVISIBLE);
            CallLogs.delete(this, callIdList.toArray(new String[0]));
        }
    }

    //EventBus methods
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallLogs callLogs) {
        if (!callLogs.failedFetch) {
            // An empty first page means there is no history, so the screen closes; the count and
            // adapter update below still run.
            if (callLogs.items.length == 0 && callLogs.offset == 0) {
                finish();
            }
            mHistoryCount = callLogs.count;
            // The page is passed with the total count and its offset so the adapter can place it
            // in the list.
            mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(callLogs.items)), callLogs.count, callLogs.offset);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallLogs.DeleteStatus deleteStatus) {

        // The button comes back whether or not the deletion succeeded.
        buttonDeleteCall.setVisibility(View.VISIBLE);

        if (deleteStatus.success) {
            Logger.d("RCV delete status OK");
            // After a successful delete the list is rebuilt and the first page is fetched again,
            // since the earlier offsets no longer match the history.
            reset();
            CallLogs.fetch(this, LOG_RESULT_NR_OF_VALUES, mSavedRangeStart);
        }
    }
}
