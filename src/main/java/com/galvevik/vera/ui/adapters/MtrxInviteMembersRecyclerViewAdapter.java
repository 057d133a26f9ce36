/*
 * Lists candidate members for a chat invitation, each row with a name, an external-member warning,
 * an avatar and an invite checkbox. The fragment holds the selection. Binding reads each checkbox
 * state from the fragment, and each tap on the checkbox or the row reports back through
 * updateListInvite. The room is looked up once from its ID. Rows are left unbound when the room is
 * missing, unless the fragment is creating a direct chat.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.ui.fragments.MtrxInviteMemberFragment;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MtrxInviteMembersRecyclerViewAdapter extends RecyclerView.Adapter<MtrxInviteMembersRecyclerViewAdapter.InviteMembersViewHolder> {

    /**
     * The list is a copy of the list given to the constructor, and null becomes an empty list.
     */
    private final List<MtrxInviteMemberFragment.InviteMember> contactList;
    private final MtrxInviteMemberFragment fragment;
    /**
     * This may be null if MtrxRooms has no room for the ID, and onBindViewHolder checks for that
     * case.
     */
    private final MtrxRoom room;

    public MtrxInviteMembersRecyclerViewAdapter(@Nullable List<MtrxInviteMemberFragment.InviteMember> creators
            , String roomId, MtrxInviteMemberFragment fragment) {
        this.contactList = creators == null ? new ArrayList<>(0) : new ArrayList<>(creators);
        this.fragment = fragment;
        room = MtrxRooms.getRoom(roomId);
    }

    @NonNull
    @Override
    public InviteMembersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mtrx_item_invite_members, parent, false);
        return new InviteMembersViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull InviteMembersViewHolder holder, int position) {
        MtrxInviteMemberFragment.InviteMember member;
        member = contactList.get(position);
        Context context = holder.userName.getContext();

        if (member == null) {
            Logger.w("Contact is null. This is unexpected");
            return;
        }
        // A missing room is accepted only in direct-chat creation mode. Otherwise the method
        // returns before touching the views.
        if (room == null && !fragment.isCreateDirectChat()) {
            Logger.w("Room is null. This is unexpected");
            return;
        }
        holder.userName.setText(member.displayName);

        holder.externalMemberWarning.setVisibility(member.isExternal ? View.VISIBLE : View.GONE);
        // The listener is removed before setChecked so that restoring a recycled row's state does
        // not call updateListInvite for the member the row showed before.
        holder.buttonInvite.setOnCheckedChangeListener(null);
        holder.buttonInvite.setChecked(fragment.isContactInvited(member));
        holder.buttonInvite.setOnCheckedChangeListener((buttonView, isChecked) -> fragment.updateListInvite(member, isChecked));
        // A tap on the row sends the opposite of the checkbox's current state. The checkbox itself
        // is not toggled here.
        holder.memberLine.setOnClickListener(v -> fragment.updateListInvite(member, !holder.buttonInvite.isChecked()));


        // Cancelling any pending Glide load stops a late image for the row's previous member from
        // replacing this member's avatar.
        Glide.with(holder.userAvatar.getContext()).clear(holder.userAvatar);
        if (member.avatarURL != null)
            Ui.setImageView(context, holder.userAvatar, member.avatarURL);
        else {
            holder.userAvatar.setImageDrawable(ResourcesCompat.getDrawable(
                    context.getResources(), R.drawable.profile_placeholder, context.getTheme()));
        }
        // The contact details screen opens only for members that have a restUri, which is passed
        // under the "CONTACT_URI" key.
        holder.userAvatar.setOnClickListener(view -> {
            if (member.restUri != null) {
                Bundle bundle = new Bundle();
                bundle.putString("CONTACT_URI", member.restUri);
                NavigateTo.contactDetailsActivity(view.getContext(), bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contactList.size();
    }


    static class InviteMembersViewHolder extends RecyclerView.ViewHolder {
        LinearLayout memberLine;
        TextView userName;
        TextView externalMemberWarning;
        CircleImageView userAvatar;
        CheckBox buttonInvite;


        InviteMembersViewHolder(@NonNull View itemView) {
            super(itemView);
            memberLine = itemView.findViewById(R.id.member_line);
            userName = itemView.findViewById(R.id.member_name);
            externalMemberWarning = itemView.findViewById(R.id.external_member_warning);
            buttonInvite = itemView.findViewById(R.id.button_invite_member);
            userAvatar = itemView.findViewById(R.id.member_avatar);
        }
    }
}
