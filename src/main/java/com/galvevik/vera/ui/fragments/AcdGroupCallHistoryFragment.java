/*
 * Shows a clickable group call history panel whose visibility and wording follow sticky Log events
 * from EventBus. onCreateView inflates the layout and keeps the panel hidden, and a tap opens the
 * group call logs screen. onMessageEvent then shows the panel only when the current profile allows
 * smart group history and has groups. setNotificationCounter colors the panel and sets its label
 * from the missed count.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.NavigateTo;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AcdGroupCallHistoryFragment extends EventBusSubscriberFragment {
    /**
     * Assigned in onCreateView; onMessageEvent relies on it being set before any event arrives.
     */
    private ConstraintLayout acdGroupHistoryContainer;

    public AcdGroupCallHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acd_group_history, container, false);
        acdGroupHistoryContainer = (ConstraintLayout) view.findViewById(R.id.acd_group_history_container);
        // Starts hidden so nothing shows until a Log event confirms the profile qualifies.
        acdGroupHistoryContainer.setVisibility(View.GONE);
        acdGroupHistoryContainer.setOnClickListener(v -> {
            NavigateTo.groupCallLogsActivity(v.getContext());
        });
        return view;
    }


    /**
     * Sticky delivery hands over the last posted Log even if it was posted before this subscriber
     * registered, and MAIN keeps the view calls on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null) {
            acdGroupHistoryContainer.setVisibility(View.GONE);
            return;
        }

        // Both conditions must hold; a profile with an empty groups array hides the panel even
        // when the history flag is set.
        if (userProfile.extension.isSmartGroupHistory &&
            userProfile.groups.length > 0) {
            setNotificationCounter(log.missedGroupsCallsCount, log.ongoingGroupsCallsCount);
            acdGroupHistoryContainer.setVisibility(View.VISIBLE);

        } else {
            acdGroupHistoryContainer.setVisibility(View.GONE);
        }
    }

    private void setNotificationCounter(int count, int ongoing) {
        View view = getView();
        // getView() is null before the view is created or after it is destroyed, so the counter
        // update is skipped then.
        if (view == null) {
            return;
        }

        // Only the missed count decides the style, e.g. count 3 gives the red border and the "not
        // processed" text formatted with 3, while count 0 gives green and the "all processed"
        // text.
        acdGroupHistoryContainer.setBackgroundResource( count> 0 ? 
                 R.drawable.layout_background_red_border_style :
                R.drawable.layout_background_green_border_style);

        Context context = view.findViewById(R.id.calls_label).getContext();
        TextView textView = view.findViewById(R.id.calls_label);
        textView.setText(count > 0 ? context.getString(R.string.group_call_logs_history_calls_not_processed, count)
                : context.getString(R.string.group_call_logs_history_all_calls_processed));
    }

}
