/*
 * Shows the occurrences of one group call as rows, one per entry in a list copied at construction.
 * For each row, onBindViewHolder picks an icon and a label from two things: whether any talk time
 * was recorded and the call direction. It then fills in the duration, the time and an optional
 * agent line. The holder class caches the row's views so binding never has to look them up again.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.groupcalls.GroupCalls;
import com.galvevik.vera.utils.Date;

import java.util.ArrayList;
import java.util.List;

public class GroupCallLogsDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<GroupCalls.Occurence> ocurrenceList;

    public GroupCallLogsDetailAdapter(List<GroupCalls.Occurence> ocurrenceList) {
        // Copying the list means later changes to the caller's list do not reach the adapter, and
        // a null argument becomes an empty list so getItemCount returns 0.
        this.ocurrenceList = ocurrenceList == null ? new ArrayList<>(0) : new ArrayList<>(ocurrenceList);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_call_logs_detail_item, parent, false);
        return new GroupCallLogsDetailAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GroupCalls.Occurence ocurrence = ocurrenceList.get(position);
        // This cast holds because onCreateViewHolder only ever creates
        // GroupCallLogsDetailAdapterViewHolder instances.
        GroupCallLogsDetailAdapterViewHolder recyclerViewHolder = (GroupCallLogsDetailAdapterViewHolder) holder;
        // The context is taken from the row view so that drawables and colors resolve against the
        // theme of the screen showing the list.
        Context context = recyclerViewHolder.callStatusIcon.getContext();

        // Any duration below one second, including 0 or a negative value, counts as not connected
        // and is shown in red. Incoming becomes a missed call, while outgoing keeps the outgoing
        // label but gets the rejected icon.
        if (ocurrence.talkDurationSecond < 1) {
            if (ocurrence.isIncoming) {
                recyclerViewHolder.callStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_call_incoming_rejected, context.getTheme()));
                recyclerViewHolder.callDirection.setText(context.getString(R.string.missed_call));
            } else {
                recyclerViewHolder.callStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_call_outgoing_rejected, context.getTheme()));
                recyclerViewHolder.callDirection.setText(context.getString(R.string.outgoing_call));
            }
            recyclerViewHolder.callDirection.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            if (ocurrence.isIncoming) {
                recyclerViewHolder.callStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_call_incoming, context.getTheme()));
                recyclerViewHolder.callDirection.setText(context.getString(R.string.incoming_call));
            } else {
                recyclerViewHolder.callStatusIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_call_outgoing, context.getTheme()));
                recyclerViewHolder.callDirection.setText(context.getString(R.string.outgoing_call));
            }
        }
        // Negative durations are clamped before formatting, so -1 is formatted as 0 seconds.
        String callDuration = Date.getDuration(context, ocurrence.talkDurationSecond > -1 ? ocurrence.talkDurationSecond : 0);
        recyclerViewHolder.callDuration.setText(callDuration);
        // The duration is shown only when it is strictly positive, so the clamped text for 0 or
        // less is never visible.
        recyclerViewHolder.callDuration.setVisibility(ocurrence.talkDurationSecond > 0 ? View.VISIBLE : View.GONE);

        String callTime = Date.getDateTimeWithDayShortTime(context, ocurrence.timestamp);
        recyclerViewHolder.time.setText(callTime);

        // The label and the number are joined with a space, with null parts dropped. For example,
        // a null label with the number "204" gives " 204", which is not empty after trim(), so the
        // agent line is shown.
        String agentDisplayName = ((ocurrence.agentLabel == null) ? "" : ocurrence.agentLabel) +
                ((ocurrence.agentAddressNumber != null) ? " " + ocurrence.agentAddressNumber : "");
        if (!TextUtils.isEmpty(agentDisplayName.trim())) {
            // The string resource is expected to hold one placeholder, which receives the combined
            // agent name.
            String callProcessedByAgent = String.format(context.getString(R.string.group_call_logs_call_processed_by_agent), agentDisplayName);
            recyclerViewHolder.agentDisplayName.setText(callProcessedByAgent);
            recyclerViewHolder.agentDisplayName.setVisibility(View.VISIBLE);
        } else {
            recyclerViewHolder.agentDisplayName.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return ocurrenceList.size();
    }

    private class GroupCallLogsDetailAdapterViewHolder extends RecyclerView.ViewHolder {
        ImageView callStatusIcon;
        TextView time;
        TextView callDirection;
        TextView callDuration;
        TextView agentDisplayName;

        GroupCallLogsDetailAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            callStatusIcon = itemView.findViewById(R.id.call_status_icon);
            time = itemView.findViewById(R.id.time);
            callDirection = itemView.findViewById(R.id.call_direction);
            callDuration = itemView.findViewById(R.id.call_duration);
            agentDisplayName = itemView.findViewById(R.id.agent_displayName);
        }
    }
}
