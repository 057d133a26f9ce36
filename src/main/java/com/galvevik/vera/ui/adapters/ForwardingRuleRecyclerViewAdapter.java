/*
 * Lists call-forwarding rules as expandable rows. Tapping a row toggles an actions panel that
 * holds a details link and an activate/deactivate switch. The same row may also offer a delete
 * control. setValues replaces the whole list and redraws it. Binding works out, per row, whether
 * the rule is editable, from its update permission, the forwarding CRUD capability and whether it
 * forwards on a service. That flag drives both the delete control and the personal/company wording
 * built by getRuleDetail. A switch tap flips the rule's activated flag and repaints the row before
 * calling enable on the rule. Delete goes through a confirmation dialog, and details opens the
 * rule-creation screen with the rule in a bundle.
 */
package com.galvevik.vera.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.ForwardingRule;
import com.galvevik.vera.core.models.ForwardingRules;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.NavigateTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForwardingRuleRecyclerViewAdapter extends RecyclerView.Adapter<ForwardingRuleRecyclerViewAdapter.ViewHolder> {


    /**
     * Starts empty, so getItemCount is 0 before setValues runs. Null entries are allowed and
     * render as collapsed rows.
     */
    private List<ForwardingRule> mValues = new ArrayList<>();

    public void setValues(ForwardingRules values) {
        // Arrays.asList wraps results without copying, so the list is fixed-size and backed by
        // that array. notifyDataSetChanged then rebinds every visible row.
        mValues = Arrays.asList(values.results);
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_forwardingrule_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Context context = holder.name.getContext();
        // The holder keeps the bound rule, so the click listeners below act on the rule of the
        // current binding rather than a position.
        holder.mItem = mValues.get(position);
        // A null slot keeps its position but is collapsed with GONE. VISIBLE is set again below
        // for non-null rules because holders are reused.
        if (holder.mItem == null) {
            holder.mView.setVisibility(View.GONE);
            return;
        }
        holder.mView.setVisibility(View.VISIBLE);

        // The capability is read again on every bind.
        boolean isForwardingCRUDSupported = new ApplicationCapabilities(context).isForwardingCRUDSupported();

        final boolean isService = holder.mItem == null ? false : holder.mItem.forwardOnService;
        final boolean isNull = holder.mItem == null ? true : false;
        // Editable only when the rule allows updates, the app supports forwarding CRUD and the
        // rule does not forward on a service.
        final boolean isClickable = !isNull && holder.mItem.isUpdateAllowed() && isForwardingCRUDSupported && !isService;
        final boolean isDeleteClickable = isClickable;
        // Delete shows for editable rules. It also shows for update-allowed rules whose
        // destination is a service when CRUD is supported. Example: forwardOnService true, update
        // allowed, CRUD supported and a service destination give isClickable false but isVisible
        // true.
        final boolean isVisible = isDeleteClickable? true : !isNull && holder.mItem.isUpdateAllowed() && isForwardingCRUDSupported && ForwardingRuleConverter.isDestinationAsService(holder.mItem.destination);

        // INVISIBLE rather than GONE keeps the space of the delete control in the row layout.
        holder.forwardingDeleteContainer.setVisibility(isVisible? View.VISIBLE : View.INVISIBLE);
        // Each bind starts collapsed: panel hidden, arrow rotation 0 and selection cleared. These
        // are the starting values the row click listener toggles from.
        holder.forwardingActionsContainer.setVisibility(View.GONE);

        holder.name.setText(holder.mItem.displayLabel);
        holder.detail.setText(getRuleDetail(context, holder.mItem, holder.mItem.activated, isClickable));
        // getRuleDetail is called a second time only to decide visibility; an empty string hides
        // the detail with INVISIBLE.
        holder.detail.setVisibility(TextUtils.isEmpty(getRuleDetail(context, holder.mItem, holder.mItem.activated, isClickable)) ? View.INVISIBLE : View.VISIBLE);
        holder.mView.setSelected(false);

        holder.forwardingExpand.setRotation(0);

        // Each tap flips the panel between GONE and VISIBLE, turns the arrow another 180 degrees
        // and inverts the selected state. All three start from the values reset above, so they
        // stay in step.
        holder.mView.setOnClickListener(view -> {
            holder.forwardingActionsContainer.setVisibility(holder.forwardingActionsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            holder.forwardingExpand.setRotation(holder.forwardingExpand.getRotation() + 180);
            holder.mView.setSelected(!holder.mView.isSelected());
        });

        holder.forwardingDeleteContainer.setOnClickListener(view -> confirmDeleteForwardingRule(view.getContext(), holder.mItem));

        holder.forwardingDetailsContainer.setOnClickListener(view -> showRuleDetails(context, holder.mItem));

        // enable
        holder.forwardingStateIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), holder.mItem.activated ? R.drawable.ic_bullet_activate : R.drawable.ic_bullet_deactivate, context.getTheme()));
        holder.forwardingSwitch.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), holder.mItem.activated ? R.drawable.deactivate : R.drawable.activate, context.getTheme()));
        holder.forwardingActivateExplanation.setText(holder.mItem.activated ? R.string.forwarding_list_deactivate_button_explanation : R.string.forwarding_list_activate_button_explanation);
        // The icon and explanation updates from earlier in this method are repeated here because a
        // tap changes activated without a rebind.
        holder.forwardingSwitchContainer.setOnClickListener(view -> {
            if (holder.mItem.isEnableAllowed()) {
                // The chained assignment flips the rule's activated field in place and keeps the
                // new value. The row is repainted from it before enable is called with that value.
                final boolean enable = holder.mItem.activated = !holder.mItem.activated;
                holder.forwardingStateIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), holder.mItem.activated ? R.drawable.ic_bullet_activate : R.drawable.ic_bullet_deactivate, context.getTheme()));
                holder.forwardingSwitch.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), holder.mItem.activated ? R.drawable.deactivate : R.drawable.activate, context.getTheme()));
                holder.forwardingActivateExplanation.setText(holder.mItem.activated ? R.string.forwarding_list_deactivate_button_explanation : R.string.forwarding_list_activate_button_explanation);
                holder.detail.setText(getRuleDetail(context, holder.mItem, holder.mItem.activated, isClickable));
                holder.detail.setVisibility(TextUtils.isEmpty(getRuleDetail(context, holder.mItem, holder.mItem.activated, isClickable)) ? View.INVISIBLE : View.VISIBLE);
                holder.mItem.enable(enable);
            } else {
                // A rule that does not allow enabling keeps its state, and only a warning popup is
                // shown.
                ErrorManager.showPopup(view.getContext(), R.string.forwarding_activity_error_notallowedtoEnable, "", ErrorManager.ErrorLevel.WARNING);
            }
        });

    }

    /**
     * Builds the detail text: the active or not-active text followed by a parenthesised suffix.
     * The service suffix is used only when the rule forwards on a service and is not editable.
     * Otherwise the owner suffix is used: personal when editable, company when not. Example:
     * active, forwardOnService false, isClickable false gives the active text plus the company
     * text in parentheses.
     */
    private String getRuleDetail(Context context, ForwardingRule rule, boolean status, boolean isClickable) {
        String ruleText;
        String ruleDescription = "";
        if (rule.forwardOnService) {
            ruleDescription = " (" + context.getString(R.string.forwarding_list_service_rule_text) + ")";
        }
        String ruleOwner = " (" +
                context.getString(isClickable ? R.string.forwarding_list_personal_rule_text : R.string.forwarding_list_company_rule_text) +
                ")";
        if (status) {
            ruleText = context.getString(R.string.forwarding_list_active_text);
        } else {
            ruleText = context.getString(R.string.forwarding_list_not_active_text);
        }

        // With isClickable as computed in onBindViewHolder, a non-empty description already
        // implies the rule is not editable. So service rules get the service suffix and all others
        // the owner suffix.
        if (!TextUtils.isEmpty(ruleDescription) && !isClickable) {
            ruleText += ruleDescription;
        } else {
            ruleText += ruleOwner;
        }

        return ruleText;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Static holder that caches the row's views. mItem is its only mutable field and is reassigned
     * on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView name;
        final TextView detail;
        final ImageView forwardingSwitch;
        final ImageView forwardingStateIcon;
        final ImageView forwardingExpand;
        final ConstraintLayout forwardingActionsContainer;
        final ConstraintLayout forwardingDeleteContainer;
        final ConstraintLayout forwardingDetailsContainer;
        final ConstraintLayout forwardingSwitchContainer;
        final TextView forwardingActivateExplanation;
        ForwardingRule mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = view.findViewById(R.id.name);
            detail = view.findViewById(R.id.detail);
            forwardingSwitch = view.findViewById(R.id.forwarding_switch);
            forwardingStateIcon = view.findViewById(R.id.forwarding_state_icon);
            forwardingExpand = view.findViewById(R.id.forwarding_expand);
            forwardingActionsContainer = view.findViewById(R.id.forwarding_actions_container);
            forwardingDeleteContainer = view.findViewById(R.id.forwarding_delete_container);
            forwardingDetailsContainer = view.findViewById(R.id.forwarding_details_container);
            forwardingSwitchContainer = view.findViewById(R.id.forwarding_switch_container);
            forwardingActivateExplanation = view.findViewById(R.id.forwarding_activate_explanation);
        }
    }

    /**
     * The rule's label fills the placeholder in the confirmation text. Only OK calls delete, after
     * dismissing the dialog, and the adapter's list is not changed here.
     */
    private void confirmDeleteForwardingRule(final Context context, final ForwardingRule rule) {
        AlertDialog.Builder deleteForwardBuilder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        deleteForwardBuilder.setMessage(context.getString(R.string.forwarding_dialog_delete_text, rule.label));
        deleteForwardBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            rule.delete();
        });
        deleteForwardBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        deleteForwardBuilder.show();
    }

    private void showRuleDetails(Context context, ForwardingRule rule) {
        Bundle bundle = new Bundle();
        // The whole rule is put in the bundle as a Serializable under the key fwdObject.
        bundle.putSerializable("fwdObject", rule);
        NavigateTo.forwardingRuleCreationActivity(context, bundle);
    }

}
