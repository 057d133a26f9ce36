/*
 * Renders a group call history as one flat list that mixes date headers and call rows; each
 * SummaryUI entry's type picks the row kind, 0 for a header and 1 for a call summary.
 * getItemViewType passes that type to onCreateViewHolder, which inflates the header layout for 0
 * and the call layout for any other value. onBindViewHolder switches on the same value to fill the
 * row. Call rows show the remote party, the group, the call count, the duration, a status line
 * coloured by outcome, a thread-state icon partly gated by showIcon and an optional agent line.
 * Tapping a row opens the detail screen by index, and the call button places a call through
 * OpenNumber.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.OpenNumber;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.Utils;

import java.util.ArrayList;
import java.util.List;

public class GroupCallLogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Never null and never reassigned, so positions stay fixed for the adapter's life.
     */
    private List<GroupCallLogsActivity.SummaryUI> summaryList;

    private static final String ANONYMOUS = "anonymous";
    /**
     * Decides whether thread states 2 and 3 show their icon; state 1 shows it regardless.
     */
    private boolean showIcon;

    public GroupCallLogsAdapter(List<GroupCallLogsActivity.SummaryUI> summaryList, boolean showIcon) {
        // A null list becomes empty. The list is copied, so later changes to the caller's list are
        // not seen here.
        this.summaryList = summaryList == null ? new ArrayList<>(0) : new ArrayList<>(summaryList);
        this.showIcon = showIcon;
    }

    private class GroupCallLogsHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView dateTime;
        LinearLayout headerDateTimeMessageSeparator;

        GroupCallLogsHeaderViewHolder(View itemView) {
            super(itemView);

            dateTime = itemView.findViewById(R.id.header_date_time);
            headerDateTimeMessageSeparator = itemView.findViewById(R.id.header_date_time_message_separator);

        }
    }

    private class GroupCallLogsViewHolder extends RecyclerView.ViewHolder {
        TextView remoteDisplayName;
        TextView groupName;
        TextView groupDuration;
        TextView time;
        TextView groupStatus;
        ImageView threadState;
        ImageView groupCallButton;
        View item;
        TextView count;
        TextView agentDisplayName;

        GroupCallLogsViewHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            threadState = itemView.findViewById(R.id.thread_state);
            remoteDisplayName = itemView.findViewById(R.id.remote_displayName);
            groupName = itemView.findViewById(R.id.group_displayname);
            groupDuration = itemView.findViewById(R.id.call_duration);
            time = itemView.findViewById(R.id.time);
            groupStatus = itemView.findViewById(R.id.group_status);
            groupCallButton = itemView.findViewById(R.id.group_call_button);
            count = itemView.findViewById(R.id.count);
            agentDisplayName = itemView.findViewById(R.id.agent_display_name);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        // Unknown view types fall through to the call-row layout.
        switch (viewType) {
            case 0:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_call_logs_item_header, parent, false);
                viewHolder = new GroupCallLogsHeaderViewHolder(header);
                break;
            case 1:
            default:
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_call_logs_item, parent, false);
                viewHolder = new GroupCallLogsViewHolder(item);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        GroupCallLogsActivity.SummaryUI summary = summaryList.get(position);

        // A type other than 0 or 1 gets a call-row holder, but nothing is bound to it.
        switch (summary.type) {
            case 0:

                String timeString = Utils.formatEventDate(Long.valueOf(summary.summary.timestamp));
                ((GroupCallLogsHeaderViewHolder) holder).dateTime.setText(timeString);
                break;
            case 1:

                GroupCallLogsViewHolder groupCallLogsViewHolder = (GroupCallLogsViewHolder) holder;
                Context context = groupCallLogsViewHolder.threadState.getContext();
                Resources resources = context.getResources();

                groupCallLogsViewHolder.time.setText(Utils.formatTimeEvent(Long.valueOf(summary.summary.timestamp)));

                // The call is anonymous when either number field equals "anonymous", ignoring
                // case. This also hides the call button further down.
                boolean isAnonymous = ANONYMOUS.equalsIgnoreCase(summary.summary.remoteNumberE164)
                        || ANONYMOUS.equalsIgnoreCase(summary.summary.remoteNumber);
                String remoteDisplayName = "";
                if (isAnonymous) {
                    groupCallLogsViewHolder.remoteDisplayName.setText(context.getResources().getString(R.string.anonymous));
                }
                else {
                    // External numbers always show the E.164 form, prefixed by the label only when
                    // the label is non-empty and does not itself match Patterns.PHONE. Example:
                    // label "Reception" gives "Reception " followed by the E.164 number, while a
                    // label that looks like a phone number is dropped.
                    if ("EXTERNAL_NUMBER".equals(summary.summary.remoteType))
                        remoteDisplayName = (TextUtils.isEmpty(summary.summary.remoteLabel) || Patterns.PHONE.matcher(summary.summary.remoteLabel).matches() ? "" : summary.summary.remoteLabel + " ") + summary.summary.remoteNumberE164;
                    else {
                        // Other remote types use the plain number. Each missing part is skipped,
                        // so an empty label and an empty number give an empty name.
                        remoteDisplayName = (TextUtils.isEmpty(summary.summary.remoteLabel) ? "" : summary.summary.remoteLabel + " ") + (TextUtils.isEmpty(summary.summary.remoteNumber) ? "" : summary.summary.remoteNumber);
                    }
                    groupCallLogsViewHolder.remoteDisplayName.setText(remoteDisplayName);
                }

                // Same label-then-number joining for the group. A label with no number leaves a
                // trailing space, for example "Sales ".
                String groupName = (TextUtils.isEmpty(summary.summary.groupLabel) ? "" : summary.summary.groupLabel + " ") + (TextUtils.isEmpty(summary.summary.groupAddressNumber) ? "" : summary.summary.groupAddressNumber);
                groupCallLogsViewHolder.groupName.setText(groupName);

                groupCallLogsViewHolder.count.setVisibility(View.VISIBLE);
                // nbCalls is converted to a string and substituted into the format resource.
                String callCount = String.format(context.getResources().getString(R.string.group_call_logs_numbers), String.valueOf(summary.summary.nbCalls));
                groupCallLogsViewHolder.count.setText(callCount);

                // Passes summary.index to the detail screen, not the adapter position, which also
                // counts header rows.
                groupCallLogsViewHolder.item.setOnClickListener((v) -> {
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", summary.index);
                    NavigateTo.groupCallLogsDetailActivity(context, bundle);
                });

                // A negative duration is clamped to 0 for the text. The view is hidden unless the
                // duration is strictly positive.
                int duration = summary.summary.talkDurationSecond > 0 ? summary.summary.talkDurationSecond : 0;
                groupCallLogsViewHolder.groupDuration.setText(Date.getDuration(context, duration));
                groupCallLogsViewHolder.groupDuration.setVisibility(summary.summary.talkDurationSecond > 0 ? View.VISIBLE : View.GONE);

                // Missed, rejected, or incoming with under one second of talk is shown as a failed
                // call: red status and red remote name, with the rejected wording only when
                // isRejected is set. An outgoing call with no talk time and neither flag gets the
                // normal outgoing wording.
                if (summary.summary.isMissed
                        || summary.summary.isRejected
                        || (summary.summary.talkDurationSecond < 1 && summary.summary.isIncoming)) {
                    groupCallLogsViewHolder.groupStatus.setTextColor(ContextCompat.getColor(context, R.color.red));
                    groupCallLogsViewHolder.groupStatus.setText(context.getString(summary.summary.isRejected ? R.string.rejected_call : R.string.missed_call));
                    groupCallLogsViewHolder.remoteDisplayName.setTextColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    // Both colours are set on every bind because a recycled row may still carry
                    // red from an earlier call.
                    groupCallLogsViewHolder.groupStatus.setTextColor(Ui.getThemeAttrColor(context, R.attr.themeTextColor));
                    groupCallLogsViewHolder.groupStatus.setText(context.getString(summary.summary.isIncoming ? R.string.incoming_call : R.string.outgoing_call));
                    groupCallLogsViewHolder.remoteDisplayName.setTextColor(Ui.getThemeAttrColor(context, R.attr.themeTextColor));
                }

                // Cancels any Glide request tied to this ImageView before a fixed drawable is set,
                // so an earlier load cannot replace it.
                Glide.with(context).clear(groupCallLogsViewHolder.threadState);
                // Thread status picks the icon: 1 a green check, always visible; 2 a red important
                // mark; 3 a yellow call icon; any other value hides it. The colour filter is
                // reapplied in each case because the view is reused.
                switch (summary.summary.getThreadStatus()) {
                    case 1:
                        groupCallLogsViewHolder.threadState.setVisibility(View.VISIBLE);
                        groupCallLogsViewHolder.threadState.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_check, context.getTheme()));
                        groupCallLogsViewHolder.threadState.setColorFilter(ContextCompat.getColor(context, R.color.green), PorterDuff.Mode.SRC_IN);
                        break;
                    case 2:
                        groupCallLogsViewHolder.threadState.setVisibility(this.showIcon == true ? View.VISIBLE : View.GONE);
                        groupCallLogsViewHolder.threadState.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_important, context.getTheme()));
                        groupCallLogsViewHolder.threadState.setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_IN);
                        break;
                    case 3:
                        // State 3 overrides the status text and colour set above, so this switch
                        // must stay after the failed-call block.
                        groupCallLogsViewHolder.groupStatus.setTextColor(resources.getColor(R.color.yellow));
                        groupCallLogsViewHolder.groupStatus.setText(context.getString(R.string.group_call_logs_threadstate_in_progress));
                        groupCallLogsViewHolder.threadState.setVisibility(this.showIcon == true ? View.VISIBLE : View.GONE);
                        groupCallLogsViewHolder.threadState.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.call_icon_modal, context.getTheme()));
                        groupCallLogsViewHolder.threadState.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        groupCallLogsViewHolder.threadState.setVisibility(View.GONE);
                        break;
                }

                // Anonymous calls and thread state 3 hide the button with INVISIBLE, which keeps
                // its space in the layout.
                if (isAnonymous || summary.summary.getThreadStatus() == 3)
                    groupCallLogsViewHolder.groupCallButton.setVisibility(View.INVISIBLE);
                else {

                    groupCallLogsViewHolder.groupCallButton.setOnClickListener((v) -> {
                        OpenNumber.fetchCallAsGroup(v.getContext(), summary.summary);
                        Ui.blockButtonInputTemporarily(v);
                    });
                    groupCallLogsViewHolder.groupCallButton.setVisibility(View.VISIBLE);

                }
                // Joins the label and the number, each optional. A null label with a number gives
                // a leading space, so emptiness is tested on the trimmed string while the
                // untrimmed text is what gets formatted.
                String agentDisplayName = "";
                agentDisplayName += summary.summary.agentLabel == null ? "" : summary.summary.agentLabel;
                agentDisplayName += summary.summary.agentAddressNumber == null ? "" : " " + summary.summary.agentAddressNumber;
                if (!TextUtils.isEmpty(agentDisplayName.trim())) {
                    agentDisplayName = String.format(context.getString(R.string.group_call_logs_call_processed_by_agent), agentDisplayName);
                    groupCallLogsViewHolder.agentDisplayName.setText(agentDisplayName);
                    groupCallLogsViewHolder.agentDisplayName.setVisibility(View.VISIBLE);
                }
                else {
                    groupCallLogsViewHolder.agentDisplayName.setVisibility(View.GONE);
                }
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The entry's own type is used as the view type, so onCreateViewHolder and
        // onBindViewHolder must keep agreeing on 0 for a header and 1 for a call row.
        return summaryList.get(position).type;
    }

    @Override
    public int getItemCount() {
        return summaryList.size();
    }
}
