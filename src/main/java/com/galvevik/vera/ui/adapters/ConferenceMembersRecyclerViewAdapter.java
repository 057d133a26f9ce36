/*
 * Shows each party of a conference call as a row with name, number and photo, and offers a drop
 * button on every row except the user's own when the capability check allows it. The constructor
 * takes a snapshot of the parties array and reads the capability once. Binding reads both. The
 * button passes the party's REST URI to the phone controls singleton.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;

public class ConferenceMembersRecyclerViewAdapter extends RecyclerView.Adapter<ConferenceMembersRecyclerViewAdapter.ConferenceMembersHolder> {

    /**
     * Never null. Holds a copy of the array given to the constructor (the Party objects themselves
     * are shared), so later changes to the caller's array are not seen, and nothing here replaces
     * it.
     */
    private Call.Party[] parties;
    /**
     * Set once in the constructor from the call-parties notification capability, and used to gate
     * the drop button on every row.
     */
    boolean isRemovePartySupported = false;

    public ConferenceMembersRecyclerViewAdapter(Context context, Call.Party[] parties) {
        // A null array becomes an empty one, so getItemCount returns 0 instead of failing.
        this.parties = parties != null ? Arrays.copyOf(parties, parties.length) : new Call.Party[0];
        isRemovePartySupported = new ApplicationCapabilities(context).isCallPartiesNotificationSupported();
    }


    public ConferenceMembersRecyclerViewAdapter.ConferenceMembersHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_conference_members_item, parent, false);

        return new ConferenceMembersRecyclerViewAdapter.ConferenceMembersHolder(view);
    }

    @Override
    public void onBindViewHolder(final ConferenceMembersHolder holder, final int position) {

        final Call.Party party = parties[position];

        holder.conferenceMemberName.setText(party.label);
        holder.conferenceMemberNumber.setText(party.number);
        // Without a photo URL the placeholder is set explicitly, so a recycled row never keeps the
        // previous party's image.
        if (party.urlPhoto != null) {
            Ui.setImageView(holder.itemView.getContext(), holder.conferenceMemberImage, party.urlPhoto);
        } else {
            holder.conferenceMemberImage.setImageDrawable(ResourcesCompat.getDrawable(holder.itemView.getResources(), R.drawable.profile_placeholder, holder.itemView.getContext().getTheme()));
        }
        // The user's own entry never gets the drop control. The listener is only set in this
        // branch, and rows in the else branch have the whole options layout hidden.
        if (isRemovePartySupported && !party.isMyself) {
            holder.conferenceMemberOptionsButton.setOnClickListener(view -> {
                Logger.d("drop conference party " + party.partyId);
                // The party is disconnected by its restUri; partyId is only logged.
                PhoneControls.getInstance().disconnectParty(party.restUri);
            });
            holder.conferenceMemberOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            holder.conferenceMemberOptionsLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return parties.length;
    }

    /**
     * Inner class that looks up the row's views once at creation, so binding does no findViewById
     * calls.
     */
    public class ConferenceMembersHolder extends RecyclerView.ViewHolder {

        CircleImageView conferenceMemberImage;
        TextView conferenceMemberName;
        TextView conferenceMemberNumber;
        TextView conferenceMemberStatus;
        View conferenceMemberOptionsLayout;
        Button conferenceMemberOptionsButton;

        ConferenceMembersHolder(View itemView) {
            super(itemView);

            conferenceMemberImage = itemView.findViewById(R.id.conference_member_image);
            conferenceMemberName = itemView.findViewById(R.id.conference_member_name);
            conferenceMemberNumber = itemView.findViewById(R.id.conference_member_number);
            conferenceMemberStatus = itemView.findViewById(R.id.conference_member_status);
            conferenceMemberOptionsLayout = itemView.findViewById(R.id.conference_member_options_layout);
            conferenceMemberOptionsButton = itemView.findViewById(R.id.conference_member_options_button);

        }
    }


}
