package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.groupcalls.GroupCallsLogs;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.adapters.GroupCallLogsAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A page of GroupCallLogsActivity: the rows of the SummaryTabs whose position is the argument
 * "position" (GroupCallLogsActivity.FILTER_NOT_PROCESSED or FILTER_ALL).
 */
public class GroupCallLogsFragment extends EventBusSubscriberFragment {

    private int mPosition;
    private RecyclerView mRecyclerView;
    private TextView mEmptyText;

    public GroupCallLogsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPosition = getArguments().getInt(GroupCallLogsActivity.BUNDLE_POSITION, GroupCallLogsActivity.FILTER_NOT_PROCESSED);
        }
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
        mEmptyText.setText(R.string.group_call_logs_empty);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
    }

    /**
     * The activity posts the pages' rows (not sticky) whenever the threads arrive: the threads
     * already fetched are posted again, so that a page started after them gets its rows too.
     */
    @Override
    public void onStart() {
        super.onStart();
        GroupCallsLogs.fetchSummary(requireContext(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCallLogsActivity.SummaryTabs tabs) {
        if (tabs.position != mPosition) {
            return;
        }
        mRecyclerView.setAdapter(new GroupCallLogsAdapter(tabs.list, tabs.showIcon));
        mEmptyText.setVisibility(tabs.list.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
