/*
 * Shows call history rows and, in edit mode, lets the user tick rows for deletion.
 * onBindViewHolder takes each CallLog in turn and picks a dialable number from its remote fields.
 * It then sets the name, photo, date, status colour and duration, and calls formatMissedInfo for
 * the reason a missed or rejected call ended. The set of ticked callHistoryId values is the one
 * piece of state shared by the checkbox listeners, the row click handler and the getter and
 * setter. Callers read that set through getCallLogsToDeleteList and can restore it through
 * setCallLogsToDeleteList, which rebinds every row.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.CallLog;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import java.util.HashSet;
import java.util.Set;

public class CallLogsRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<CallLogsRecyclerViewAdapter.ViewHolder, CallLog> {
    /**
     * Compared case-insensitively with the E164 number, the label and the raw number of an
     * incoming call to detect a hidden caller.
     */
    private static final String ANONYMOUS = "anonymous";
    /**
     * Remote type for which no raw number is trusted. A number is taken only from a field that
     * matches Patterns.PHONE, and a row click opens an ad-hoc contact screen.
     */
    public final static String REMOTE_TYPE_EXTERNAL = "EXTERNAL_NUMBER";

    /**
     * Fixed at construction. When true, the call button is hidden, a checkbox is shown, and row
     * clicks toggle selection instead of navigating.
     */
    private boolean editMode = false;
    /**
     * Holds callHistoryId values of ticked rows. It is filled and emptied by the checkbox listener
     * set in onBindViewHolder.
     */
    private Set<String> callLogsToDeleteList = new HashSet<>();


    public CallLogsRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener mListener, CallLog callLog,
                                       boolean editMode) {
        super(mListener, callLog);
        this.editMode = editMode;
    }

    /**
     * Returns a copy, so later ticks do not change a set the caller already holds, and the caller
     * cannot alter the adapter's set.
     */
    public Set<String> getCallLogsToDeleteList() {
        return new HashSet<String>(callLogsToDeleteList);
    }

    /**
     * Stores a copy, then rebinds every row so each checkbox reflects the new set.
     */
    public void setCallLogsToDeleteList(Set<String> callLogsToDeleteList) {
        this.callLogsToDeleteList = new HashSet<String>(callLogsToDeleteList);
        notifyDataSetChanged();
    }

    @Override
    public CallLogsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_calllog_list_item, parent, false);
        return new CallLogsRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CallLogsRecyclerViewAdapter.ViewHolder holder, int position) {
        // Views are recycled, so every visibility, colour and listener below is set on each bind
        // rather than left from an earlier row.
        holder.mItem = mValues.get(position);
        Logger.d("Call Log " + holder.mItem.toString());

        // Cancels any Glide load still pending for this recycled image view, so an earlier row's
        // photo cannot arrive after the new one is set.
        Glide.with(holder.mName.getContext()).clear(holder.mImage);

        // Only incoming calls can be anonymous. A match in any one of the three fields is enough.
        final boolean isAnonymous = holder.mItem.isIncoming &&
                (ANONYMOUS.equalsIgnoreCase(holder.mItem.remoteNumberE164) ||
                        ANONYMOUS.equalsIgnoreCase(holder.mItem.remoteLabel) ||
                        ANONYMOUS.equalsIgnoreCase(holder.mItem.remoteNumber));

        String anumber = null;

        // Non-external calls use remoteNumber as is, even if null. External calls take the first
        // of E164 number, label and raw number that looks like a phone number. Example: an
        // external call with E164 "+4712345678" uses that value and ignores the label. If none
        // match, anumber stays null.
        if (!isAnonymous){
            if (!REMOTE_TYPE_EXTERNAL.equals(holder.mItem.remoteType)) {
                anumber = holder.mItem.remoteNumber;
            } else if (holder.mItem.remoteNumberE164 != null && Patterns.PHONE.matcher(holder.mItem.remoteNumberE164).matches()) {
                anumber = holder.mItem.remoteNumberE164;
            } else if (holder.mItem.remoteLabel != null && Patterns.PHONE.matcher(holder.mItem.remoteLabel).matches()) {
                anumber = holder.mItem.remoteLabel;
            } else if (holder.mItem.remoteNumber != null && Patterns.PHONE.matcher(holder.mItem.remoteNumber).matches()) {
                anumber = holder.mItem.remoteNumber;
            }
        }

        // Without a number there is nothing to show or dial, so both the number text and the call
        // button are hidden.
        if (anumber == null) {
            holder.mPhoneNumber.setVisibility(View.GONE);
            holder.mButton.setVisibility(View.GONE);
        } else {
            holder.mPhoneNumber.setText(anumber);
            holder.mButton.setVisibility(View.VISIBLE);
            holder.mPhoneNumber.setVisibility(View.VISIBLE);
        }

        // Applied after the block above, so edit mode hides the call button even when a number
        // exists.
        if (editMode) {
            holder.mButton.setVisibility(View.GONE);
        }

        // Reset first so a name left visible by a recycled row cannot remain when the label is
        // empty.
        holder.mName.setVisibility(View.GONE);

        if (isAnonymous) {
            holder.mName.setText(R.string.anonymous);
            holder.mName.setVisibility(View.VISIBLE);

        } else {
            holder.mName.setText(holder.mItem.remoteLabel);
            holder.mName.setVisibility(TextUtils.isEmpty(holder.mItem.remoteLabel) ? View.GONE : View.VISIBLE);

            // When the label itself looks like a phone number, it already shows the number, so the
            // separate number line is hidden.
            boolean hasOrNonEmptyLabel = (holder.mItem.remoteLabel != null && Patterns.PHONE.matcher(holder.mItem.remoteLabel).matches());
            if (hasOrNonEmptyLabel) {
                holder.mPhoneNumber.setVisibility(View.GONE);
            }

            // A row linked to a contact also hides the number line, even when the label is not a
            // phone number.
            if (!TextUtils.isEmpty(holder.mItem.remoteContactId)) {
                holder.mPhoneNumber.setVisibility(View.GONE);
            }
        }

        Context context = holder.mName.getContext();

        String date = Date.getDateTimeWithDayShortTime(context, holder.mItem.timestamp);
        holder.mDate.setText(date);

        // If the call log has a remote photo then load it.
        if (holder.mItem.remoteUrlPhoto != null) {
            Ui.setImageView(context, holder.mImage, holder.mItem.remoteUrlPhoto);
        } else {
            // If no remote photo then use a placeholder.
            holder.mImage.setImageDrawable(
                    ResourcesCompat.getDrawable(context.getResources(), com.galvevik.vera.R.drawable.profile_placeholder, context.getTheme())
            );
        }


        holder.mDuration.setVisibility(View.GONE);
        holder.missedAdditionalInfo.setVisibility(View.GONE);
        // An incoming call with under one second of talk time is also shown as missed. For
        // example, incoming with talkDurationSecond 0 turns red even if isMissed and isRejected
        // are false. The rejected flag alone picks the rejected text over the missed text.
        if (holder.mItem.isMissed || holder.mItem.isRejected || (holder.mItem.talkDurationSecond < 1 && holder.mItem.isIncoming)) {
            holder.mCallStatus.setTextColor(ContextCompat.getColor(context, R.color.red));
            String status = context.getString(holder.mItem.isRejected ? R.string.rejected_call : R.string.missed_call);
            holder.mCallStatus.setText(status);
            holder.mName.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.mPhoneNumber.setTextColor(ContextCompat.getColor(context, R.color.red));

            // Returns null when no reason applies, in which case the extra line stays hidden from
            // the reset above.
            String additionalInformation = formatMissedInfo(holder.mItem, context.getResources());
            if (additionalInformation != null) {
                holder.missedAdditionalInfo.setText(additionalInformation);
                holder.missedAdditionalInfo.setVisibility(View.VISIBLE);
            }
        } else {
            // Answered and outgoing rows go back to the theme text colour, undoing red left by a
            // recycled missed row.
            holder.mCallStatus.setTextColor(Ui.getThemeAttrColor(holder.mCallStatus.getContext(), R.attr.themeTextColor));
            String status = context.getString(holder.mItem.isIncoming ? R.string.incoming_call : R.string.outgoing_call);
            holder.mCallStatus.setText(status);
            holder.mName.setTextColor(Ui.getThemeAttrColor(holder.mName.getContext(), R.attr.themeTextColor));
            holder.mPhoneNumber.setTextColor(Ui.getThemeAttrColor(holder.mPhoneNumber.getContext(), R.attr.themeTextColor));

            // A zero duration, for example an unanswered outgoing call, leaves the duration line
            // hidden.
            if (holder.mItem.talkDurationSecond > 0) {
                String duration = Date.getDuration(context, holder.mItem.talkDurationSecond);
                holder.mDuration.setText(duration);
                holder.mDuration.setVisibility(View.VISIBLE);
            }
        }

        // The click listener is only attached when the button can be visible, that is with a
        // number and outside edit mode.
        if (anumber != null && !editMode) {
            // The lambdas need an effectively final copy because anumber is reassigned above.
            final String finalAnumber = anumber;
            holder.mButton.setOnClickListener(v -> {
                CallLocal callLocal = CallLocal.createOutgoingCall(finalAnumber, 511, null, false);
                com.galvevik.vera.core.domain.calls.CallMaker.getInstance().makeCall(callLocal);

                Ui.blockButtonInputTemporarily(v);
            });
        }

        final String finalAnumber1 = anumber;


        holder.mItemLayout.setOnClickListener(v -> {
            if(editMode){
                // In edit mode a row tap flips the checkbox, and the checkbox listener below
                // updates callLogsToDeleteList.
                holder.mSelectedItem.setChecked(!callLogsToDeleteList.contains(holder.mItem.callHistoryId));
            } else {
                // A row with a contact URI opens that contact. An external row with a usable
                // number opens the contact screen with the "EXTERNAL_CONTACT" marker plus the
                // shown name and number. Any other row does nothing on tap.
                if (holder.mItem.restUriContact != null) {
                    // Starts ContactDetailsActivity
                    Bundle bundle = new Bundle();
                    bundle.putString("CONTACT_URI", holder.mItem.restUriContact);
                    NavigateTo.contactDetailsActivity(context, bundle);

                    Ui.blockButtonInputTemporarily(v);
                } else if (REMOTE_TYPE_EXTERNAL.equals(holder.mItem.remoteType) && finalAnumber1 != null) {
                    // Starts ContactDetailsActivity
                    Bundle bundle = new Bundle();

                    bundle.putString("CONTACT_URI", "EXTERNAL_CONTACT");
                    bundle.putString("name", holder.mName.getText().toString());
                    bundle.putString("number", finalAnumber1);

                    NavigateTo.contactDetailsActivity(context, bundle);

                    Ui.blockButtonInputTemporarily(v);
                }
            }
        });

        holder.mSelectedItem.setVisibility(editMode ? View.VISIBLE : View.GONE);

        if (editMode) {
            // Adds or removes this row's callHistoryId as the box is ticked or cleared.
            CheckBox.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        callLogsToDeleteList.add(holder.mItem.callHistoryId);
                    } else {
                        callLogsToDeleteList.remove(holder.mItem.callHistoryId);
                    }
                }
            };

            // The old listener is removed before restoring the checked state. Otherwise setChecked
            // on a recycled view would fire the previous row's listener and change the wrong entry
            // in the set.
            holder.mSelectedItem.setOnCheckedChangeListener(null);
            holder.mSelectedItem.setChecked(callLogsToDeleteList.contains(holder.mItem.callHistoryId));
            holder.mSelectedItem.setOnCheckedChangeListener(listener);
        }

        // The called-line info appears only when both the called label and number are non-empty.
        // The format arguments are number first, then label.
        holder.calledInformation.setVisibility(TextUtils.isEmpty(holder.mItem.calledLabel) || TextUtils.isEmpty(holder.mItem.calledNumber)? View.GONE: View.VISIBLE);
        if(!TextUtils.isEmpty(holder.mItem.calledLabel) && !TextUtils.isEmpty(holder.mItem.calledNumber)) {
            String labelTemplate = context.getString(R.string.history_called_information);
            String calledMessage = String.format(labelTemplate, holder.mItem.calledNumber, holder.mItem.calledLabel);
            holder.calledInformation.setText(calledMessage);
        }

        initBaseHolder(holder);
    }

    /**
     * Explains why a missed or rejected call ended. A forwarding rule wins when both
     * redirectedToLabel and fwdAppliedType are set, and its destination is turned into a label.
     * Otherwise disconnectCause is mapped to a string. ROUTE_CALL_FAILURE and NOT_AVAILABLE share
     * one text. FORWARDED without a label, an unknown cause or a null cause return null, and the
     * first two also log a warning.
     */
    private String formatMissedInfo(CallLog callLog, Resources resources) {
        String result = null;

        if (callLog.redirectedToLabel != null && callLog.fwdAppliedType != null) {
            result = resources.getString(R.string.history_missedcall_cause_forward_rule,
                    ForwardingRuleConverter.getForwardingDestinationLabel(App.getAppContext(), callLog.redirectedToLabel)
            );
        } else if (callLog.disconnectCause != null) {
            switch (callLog.disconnectCause) {
                case "IVR_DISCONNECT": {
                    result = resources.getString(R.string.history_missedcall_cause_ivr);
                    break;
                }
                case "BUSY": {
                    result = resources.getString(R.string.history_missedcall_cause_busy);
                    break;
                }
                case "CALLER_CANCEL": {
                    result = resources.getString(R.string.history_missedcall_cause_caller_cancel);
                    break;
                }
                case "CALL_DECLINED": {
                    result = resources.getString(R.string.history_missedcall_cause_declined);
                    break;
                }
                case "ROUTE_CALL_FAILURE":
                case "NOT_AVAILABLE": {
                    result = resources.getString(R.string.history_missedcall_cause_not_available);
                    break;
                }
                case "NOT_ANSWERED": {
                    result = resources.getString(R.string.history_missedcall_cause_no_answer);
                    break;
                }
                case "FORWARDED": {
                    Logger.w("Unexpected. cause forwarded but redirectToLabel is null. Nothing to display.");
                    break;
                }
                case "REDIRECTED": {
                    result = resources.getString(R.string.history_missedcall_cause_redirected);
                    break;
                }
                default: {
                    Logger.w("Unexpected.  disconnect cause not handled: " + callLog.toString());
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Looks up each view of the row layout once, so binding does not search the view tree again.
     */
    class ViewHolder extends BaseHistoryViewHolder<CallLog> {
        final View mView;
        final TextView mName;
        final TextView mPhoneNumber;
        final TextView mDate;
        final TextView mDuration;
        final ImageView mImage;
        final ImageButton mButton;
        final TextView mCallStatus;
        final TextView calledInformation;
        final CheckBox mSelectedItem;
        final View mItemLayout;

        final TextView missedAdditionalInfo;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.name);
            mPhoneNumber = view.findViewById(R.id.phone_number);
            mDate = view.findViewById(R.id.date);
            mDuration = view.findViewById(R.id.duration);
            missedAdditionalInfo = view.findViewById(R.id.missedAdditionalInfo);
            mImage = view.findViewById(R.id.profile_image);
            mButton = view.findViewById(R.id.call_button);
            mCallStatus = view.findViewById(R.id.call_status);
            calledInformation = view.findViewById(R.id.called_information);
            mItemLayout = view.findViewById(R.id.item_layout);

            mSelectedItem = view.findViewById(R.id.selected_item);
        }

        @Override
        public String toString() {
            // Adds the shown name to the base text to tell rows apart in logs.
            return super.toString() + " '" + mName.getText() + "'";
        }
    }
}
