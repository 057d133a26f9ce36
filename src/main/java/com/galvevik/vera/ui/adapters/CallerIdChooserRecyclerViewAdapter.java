/*
 * Lists the caller IDs the user may present and marks the one in use. On each bind, the selection
 * is taken from the dialog fragment if it holds one with a restUri, and otherwise from the current
 * user profile. The matching row is shown as selected, written back to the fragment and scrolled
 * to. Tapping any row stores it in the fragment and rebinds every row, so the check mark moves to
 * the tapped entry.
 */
package com.galvevik.vera.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.core.models.CallerIdsAllowed;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.views.CallerIdChooserDialogFragment;

import java.util.ArrayList;

public class CallerIdChooserRecyclerViewAdapter extends
        RecyclerView.Adapter<CallerIdChooserRecyclerViewAdapter.CallerIdChooserHolder> {


    /**
     * Holds the number, label, check mark and tappable container of one caller ID row.
     */
    public static class CallerIdChooserHolder extends RecyclerView.ViewHolder {
        TextView callerIdChooserPhoneNumber;
        TextView callerIdChooserUsername;
        ImageView selected;
        ConstraintLayout itemContainer;

        CallerIdChooserHolder(View fragmentView) {
            super(fragmentView);
            // Localize all the views from the item
            // XML layout.
            callerIdChooserPhoneNumber = fragmentView.findViewById(R.id.caller_id_chooser_phone_number);
            callerIdChooserUsername = fragmentView.findViewById(R.id.caller_id_chooser_username);
            selected = fragmentView.findViewById(R.id.selected);
            itemContainer = fragmentView.findViewById(R.id.item_container);
        }
    }

    /**
     * Private copy of the caller IDs, fixed at construction.
     */
    ArrayList<CallerIdsAllowed.CallerID> callerIdArrayList;
    CallerIdChooserDialogFragment callerIdChooserDialogFragment;

    public CallerIdChooserRecyclerViewAdapter(CallerIdChooserDialogFragment callerIdChooserDialogFragment,
                                              ArrayList<CallerIdsAllowed.CallerID> callerIdArrayList) {
        // Copies the given list, so later changes to the caller's list do not alter the rows
        // shown.
        this.callerIdArrayList = new ArrayList<>(0);
        this.callerIdArrayList.clear();
        this.callerIdArrayList.addAll(callerIdArrayList);
        this.callerIdChooserDialogFragment = callerIdChooserDialogFragment;
    }


    @Override
    public CallerIdChooserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the caller id item layout.

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_caller_id, parent, false);
        return new CallerIdChooserHolder(view);

    }

    @Override
    public void onBindViewHolder(CallerIdChooserHolder holder, int position) {
        final CallerIdsAllowed.CallerID callerID = callerIdArrayList.get(position);

        // Mark as selected the remoteUri that is currently in use:
        String currentUserCallerId = UserProfile.getCurrent().customCallerIDs.call.restUri;
        CallerId.Call fragmentCallerId = callerIdChooserDialogFragment.getSelectionCallerId();

        if(fragmentCallerId != null && fragmentCallerId.restUri != null) {
            currentUserCallerId = fragmentCallerId.restUri;
         }

        // Rows are matched by restUri only. If no row matches, no row is marked and the fragment
        // is not updated.
        final boolean isCurrentUserCallerId = callerID.restUri.equals(currentUserCallerId);
        if (isCurrentUserCallerId) {
            // Binding the matching row also pushes it into the fragment, so the fragment holds the
            // shown selection even before any tap.
            callerIdChooserDialogFragment.setCallerId(callerID);
        }

        holder.selected.setVisibility(isCurrentUserCallerId
                ? View.VISIBLE
                : View.GONE);

        holder.itemContainer.setSelected(isCurrentUserCallerId);

        // After storing the tap, every row is rebound so the new selection is compared again and
        // the old mark is cleared.
        holder.itemContainer.setOnClickListener(v -> {
            callerIdChooserDialogFragment.setCallerId(callerID);
            notifyDataSetChanged();
        });

        holder.callerIdChooserPhoneNumber.setText(callerID.displayNumber);
        holder.callerIdChooserUsername.setText(callerID.label);

        // Runs each time the selected row is bound, which includes binds caused by a tap or a
        // scroll.
        if(isCurrentUserCallerId){
            // scroll to the current selection
            callerIdChooserDialogFragment.scrollToSelectedCallerId(position);
        }

    }

    @Override
    public int getItemCount() {
        return callerIdArrayList.size();
    }
}
