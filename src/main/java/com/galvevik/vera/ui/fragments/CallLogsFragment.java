package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallLog;
import com.galvevik.vera.core.models.CallLogs;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.adapters.CallLogsRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The calls page of HistoryActivity: the call history, LOG_RESULT_NR_OF_VALUES entries a page,
 * the latest first. A row calls back or opens the contact (CallLogsRecyclerViewAdapter). While
 * the page is the one shown, its unread entries are marked read on the server.
 */
public class CallLogsFragment extends EventBusSubscriberFragment {

    static final int LOG_RESULT_NR_OF_VALUES = 50;
    /**
     * End of the last requested page: scrolling back up does not fetch again.
     */
    private int mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;

    private RecyclerView mRecyclerView;
    private TextView mEmptyText;
    private CallLogsRecyclerViewAdapter mAdapter;
    private UpdatingRangeRecyclerViewScrollListener mScrollListener;
    /**
     * Entries already marked read, so that a page shown again sends no second request.
     */
    private final Set<String> mMarkedRead = new HashSet<>();

    public CallLogsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.history_list);
        mEmptyText = view.findViewById(R.id.history_empty);
        mEmptyText.setText(R.string.history_calls_empty);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mScrollListener = new UpdatingRangeRecyclerViewScrollListener(layoutManager, LOG_RESULT_NR_OF_VALUES, 0, 10, 0, false) {
            @Override
            public void onLoadRange(Range rangeToLoad) {
                if (mSavedRangeEnd < rangeToLoad.endIndex && getContext() != null) {
                    mSavedRangeEnd = rangeToLoad.startIndex + LOG_RESULT_NR_OF_VALUES;
                    CallLogs.fetch(getContext(), LOG_RESULT_NR_OF_VALUES, rangeToLoad.startIndex);
                }
            }
        };
        mAdapter = new CallLogsRecyclerViewAdapter(mScrollListener, new CallLog(), false);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        markShownAsRead();
    }

    /**
     * Fetches the first page again; its answer replaces the whole list.
     */
    private void refresh() {
        mSavedRangeEnd = LOG_RESULT_NR_OF_VALUES;
        CallLogs.fetch(requireContext(), LOG_RESULT_NR_OF_VALUES, 0);
    }

    /**
     * Only the page shown (resumed by the pager) marks its entries read.
     */
    private void markShownAsRead() {
        if (!isResumed() || mAdapter == null) {
            return;
        }
        for (CallLog callLog : mAdapter.getItems()) {
            if (callLog != null && !callLog.getRead() && mMarkedRead.add(callLog.callHistoryId)) {
                callLog.markAsRead(requireContext());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HistoryActivity.CallLogRefresh refresh) {
        refresh();
    }

    /**
     * Sticky: the last page fetched (here or by CallLogsActivity) shows at once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallLogs callLogs) {
        if (!callLogs.failedFetch) {
            if (callLogs.offset == 0) {
                // A first page starts the list again, so entries deleted meanwhile go away.
                mScrollListener.reset();
                mAdapter.setContent(new ArrayList<>());
            }
            mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(callLogs.items)), callLogs.count, callLogs.offset);
            markShownAsRead();
        }
        mEmptyText.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
