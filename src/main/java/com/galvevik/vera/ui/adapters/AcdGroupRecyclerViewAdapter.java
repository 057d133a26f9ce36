/*
 * Shows one row per ACD group: photo, name, open or closed state, working and free counts, a
 * colored queue-status badge, and an optional membership switch. The adapter keeps its own copy of
 * the group array, and setContent swaps in a new copy and redraws every row. Tapping a row opens
 * group details only when the supervisor capability holds and the group has operators. Clicking
 * the switch first disables the owning AcdAgentFragment, then asks the group to switch the
 * operator's login.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.ACDUtils;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.groups.GroupSummary;
import com.galvevik.vera.ui.fragments.AcdAgentFragment;
import com.galvevik.vera.utils.AcdGroupUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;

public class AcdGroupRecyclerViewAdapter extends RecyclerView.Adapter<AcdGroupRecyclerViewAdapter.AcdGroupHolder> {
    
    /**
     * Fragment disabled on a switch click through disableListener; it may be null, in which case
     * nothing is disabled.
     */
    private final AcdAgentFragment listener;
    /**
     * Read only during binding. setSwitchVisibility does not notify, so rows already on screen
     * keep their old switch state until they are rebound.
     */
    private boolean isSwitchVisible = true;
    private GroupSummary[] arrayACDGroups;
    
    public AcdGroupRecyclerViewAdapter(GroupSummary[] arrayACDGroups, AcdAgentFragment listener) {
        // A null input becomes an empty array, so getItemCount and binding never see null. Copying
        // the array, not its elements, means later changes to the caller's array are not shown.
        this.arrayACDGroups = arrayACDGroups == null ? new GroupSummary[0] : Arrays.copyOf(arrayACDGroups, arrayACDGroups.length);
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public AcdGroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View group = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_acd_group_list, parent, false);
        return new AcdGroupHolder(group);
    }
    
    public void setContent(GroupSummary[] arrayACDGroups) {
        this.arrayACDGroups = arrayACDGroups == null ? new GroupSummary[0] : Arrays.copyOf(arrayACDGroups, arrayACDGroups.length);
        this.notifyDataSetChanged();
    }
    
    @Override
    public void onBindViewHolder(@NonNull AcdGroupHolder holder, int position) {
        
        GroupSummary group = this.arrayACDGroups[position];
        Context context = holder.name.getContext();
        
        // Groups with restUri_GroupInfo open details as a non-supervisor with that URI. All others
        // use restUri with isSupervisor true.
        Bundle bundle = new Bundle();
        bundle.putString("groupId", group.groupId);
        
        if (group.restUri_GroupInfo != null) {
            bundle.putString("restUri", group.restUri_GroupInfo);
            bundle.putBoolean("isSupervisor", false);

        }
        else {
            bundle.putString("restUri", group.restUri);
            bundle.putBoolean("isSupervisor", true);
        }
        
        holder.container.setOnClickListener(v -> {
            // The capability is checked on every tap, not at bind time, so taps do nothing while
            // it is unsupported.
            if (!new ApplicationCapabilities(App.getAppContext()).isACDGroupSupervisorSupported()) {
                Logger.i("API broken > 10.2.41. Capability forced to false.");
                return;
            }
            // Zero operators shows an info popup instead, and its text follows the same
            // restUri_GroupInfo test that sets isSupervisor.
            if (group.nbOperators != 0) {
                NavigateTo.acdGroupDetailsActivity(context, bundle);
            } else {
                ErrorManager.showPopup(App.getAppContext(), group.restUri_GroupInfo != null
                        ? R.string.acd_group_detail_no_details_dialog
                        : R.string.acd_group_detail_supervisor_no_details_dialog, "", ErrorManager.ErrorLevel.INFO, false);

            }
        });
        
        if (group.urlPhoto != null) {
            Ui.setImageView(context, holder.urlPhoto, group.urlPhoto);
        } else {
            // Clears the image so a recycled row does not keep the previous group's photo.
            holder.urlPhoto.setImageDrawable(null);
        }
        
        holder.name.setText(group.label);

        // The state reads open only when isOpen and active are both true.
        int stringIdOpen = (group.isOpen && group.active) ? R.string.acd_groups_group_state_open : R.string.acd_groups_group_state_closed;
        holder.groupState.setText(stringIdOpen);
        
        int working = ACDUtils.computeWorking(group);
        int free = ACDUtils.computeFee(group);

        // formatInt clamps negative counts, so a computed -2 is displayed as "0".
        holder.activeLabel.setText(String.valueOf(formatInt(working)));
        holder.freeLabel.setText(String.valueOf(formatInt(free)));
        
        int stringId = 0;
        int background = 0;
        
        // Reset on every bind because the closed cases below switch to the theme color, and a
        // recycled row would otherwise keep it.
        holder.queueLabel.setTextColor(context.getColor(R.color.white));
        
        // The category comes from the queue count, queue size, isOpen and active. Any value other
        // than the five listed falls through to the operator-based default.
        switch (AcdGroupUtils.Companion.getSquareToDisplay(group.nbClientsInQueue, group.queueSize, group.isOpen, group.active)) {
            case AcdGroupUtils.queueFull:
                stringId = R.string.acd_groups_queue_full;
                background = R.drawable.layout_background_red_2dp;
                break;
            case AcdGroupUtils.queueSuperior50:
                stringId = R.string.acd_groups_queue_over_50;
                background = R.drawable.layout_background_orange_2dp;
                break;
            case AcdGroupUtils.queueInferior50:
                stringId = R.string.acd_groups_queue_under_50;
                background = R.drawable.layout_background_yellow_2dp;
                break;
    
            case AcdGroupUtils.queueManualClose:
                stringId = R.string.acd_groups_queue_manual_close;
                background = R.drawable.layout_background_grey_2dp;
                holder.queueLabel.setTextColor(Ui.getThemeAttrColor(context, R.attr.themeAcdQueueClosedText));
                break;
    
            case AcdGroupUtils.queueCalendarClose:
                stringId = R.string.acd_groups_queue_calendar_close;
                background = R.drawable.layout_background_grey_2dp;
                holder.queueLabel.setTextColor(Ui.getThemeAttrColor(context, R.attr.themeAcdQueueClosedText));
                break;
    
            default:
                // In the default case, zero operators gives a grey badge. Otherwise a computeFee
                // of 0 gives yellow, and anything else gives green.
                if (group.nbOperators == 0) {
                    stringId = R.string.acd_groups_queue_no_agents_in_group;
                    background = R.drawable.layout_background_grey_2dp;
                    holder.queueLabel.setTextColor(Ui.getThemeAttrColor(context, R.attr.themeAcdQueueClosedText));
                } else if (ACDUtils.computeFee(group) == 0) {
                    stringId = R.string.acd_groups_queue_no_agents;
                    background = R.drawable.layout_background_yellow_2dp;
                } else {
                    stringId = R.string.acd_groups_queue_free;
                    background = R.drawable.layout_background_green_2dp;
                }
                break;
        }
        
        holder.queueLabel.setText(stringId);
        holder.queueLabel.setBackgroundResource(background);
        
        if (isSwitchVisible) {
            
            holder.switchAcd.setVisibility(View.VISIBLE);
            holder.switchAcd.setEnabled(true);
            holder.switchAcd.setChecked(group.activeMember);
            // Returning true only for ACTION_MOVE consumes drags so the switch cannot be slid,
            // while taps still reach the click listener.
            holder.switchAcd.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_MOVE);
            // The fragment is disabled before the login switch is requested, which blocks further
            // interaction while it runs.
            holder.switchAcd.setOnClickListener((v) -> {
                disableListener();
                arrayACDGroups[position].switchLoginOperator(context);
            });

        } else {
            // INVISIBLE rather than GONE keeps the switch's space, so row layout stays the same
            // either way.
            holder.switchAcd.setVisibility(View.INVISIBLE);
        }
        
    }
    
    public void setSwitchVisibility(boolean isVisible) {
        this.isSwitchVisible = isVisible;
    }
    
    private int formatInt(int value) {
        return Math.max(value, 0);
    }
    
    @Override
    public int getItemCount() {
        return this.arrayACDGroups.length;
    }
    
    /**
     * Looks up each row's views once per inflated layout so binding only sets values.
     */
    public static class AcdGroupHolder extends RecyclerView.ViewHolder {
        
        ConstraintLayout container;
        CircleImageView urlPhoto;
        TextView name;
        TextView groupState;
        TextView activeLabel;
        TextView freeLabel;
        TextView queueLabel;
        SwitchCompat switchAcd;
        
        AcdGroupHolder(View view) {
            super(view);
            
            this.container = view.findViewById(R.id.acd_item_container);
            this.urlPhoto = view.findViewById(R.id.urlPhoto);
            this.name = view.findViewById(R.id.name);
            this.groupState = view.findViewById(R.id.group_state);
            this.activeLabel = view.findViewById(R.id.online_members);
            this.freeLabel = view.findViewById(R.id.free_members);
            this.queueLabel = view.findViewById(R.id.queue_status_color);
            this.switchAcd = view.findViewById(R.id.switchAcd);
            
        }
        
    }
    
    private void disableListener() {
        if (listener != null) {
            listener.setEnabled(false);
        }
    }
    
}
