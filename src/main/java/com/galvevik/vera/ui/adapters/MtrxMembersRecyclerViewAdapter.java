/*
 * Lists room members with their names, avatars, an external-user warning and a state or role
 * label. For members this user may manage, it offers a popup menu with role changes, kick and ban.
 * Two flags gate those actions. isMyselfHasPowerUser comes from setKickAllowed and decides whether
 * the action button is visible. canIMoveOutMemmber is read once from the first member and decides
 * whether the kick and ban items appear. Avatar taps and admin promotion go through the hosting
 * MtrxRoomMembersActivity, so the rows' context has to be that activity.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MemberHeader;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

public class MtrxMembersRecyclerViewAdapter extends RecyclerView.Adapter<MtrxMembersRecyclerViewAdapter.MembersViewHolder> {

    private List<MemberHeader> roomMembersList;
    /**
     * This is set through setKickAllowed, and rows already bound keep the old visibility until
     * they are bound again.
     */
    private boolean isMyselfHasPowerUser = false;
    private boolean canIMoveOutMemmber = false;

    public MtrxMembersRecyclerViewAdapter(@Nullable List<MemberHeader> members) {
        this.roomMembersList = members == null ? new ArrayList<>(0) : new ArrayList<>(members);
        // The permission is read from the first member only, and an empty list leaves it false.
        this.canIMoveOutMemmber =  ( roomMembersList.size() > 0 ) &&
                roomMembersList.get(0).canIMoveOut();
    }

    @NonNull
    @Override
    public MembersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mtrx_item_members, parent, false);
        return new MembersViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull MembersViewHolder holder, int position) {
        MemberHeader member;
        member = roomMembersList.get(position);
        Context mContext = holder.memberName.getContext();

        if (member != null) {

            holder.labelWarningExternal.setVisibility(member.isInternalUser ? View.GONE : View.VISIBLE);
            holder.memberName.setText(member.name);

            // The member actions popup opens only for members with a name. The cast needs the
            // row's context to be a MtrxRoomMembersActivity.
            if (!TextUtils.isEmpty(member.name)) {
                holder.memberAvatar.setOnClickListener(view -> {
                    MtrxRoomMembersActivity activity = (MtrxRoomMembersActivity) mContext;
                    activity.getMtrxPopupMemberActions().setPopupMenu(member.id, activity);
                });
            } else {
                holder.memberAvatar.setOnClickListener(null);
            }

            Ui.setMtrxAvatar(mContext, holder.memberAvatar, member.urlAvatar,member.name);

            // The invited, left and banned states take precedence over roles. Only a member in
            // none of those states gets an admin or moderator label, and any other member keeps an
            // empty label.
            String memberStateLabel = "";

            // state: 2 = invited, 1 = kicked, 3 = banned
            if (member.state == MemberHeader.STATE_INVITE)
                memberStateLabel = mContext.getResources().getString(R.string.mtrx_member_pending);
            else if (member.state == MemberHeader.STATE_LEFT)
                memberStateLabel = mContext.getResources().getString(R.string.mtrx_member_kicked);
            else if (member.state == MemberHeader.STATE_BAN)
                memberStateLabel = mContext.getResources().getString(R.string.mtrx_member_banned);
            else {
                if (member.getMemberPowerLevel() == MtrxRoom.POWERLEVEL_ADMIN) {
                    memberStateLabel = mContext.getResources().getString(R.string.mtrx_user_power_admin);
                }
                if (member.getMemberPowerLevel() == MtrxRoom.POWERLEVEL_MODERATOR) {
                    memberStateLabel = mContext.getResources().getString(R.string.mtrx_user_power_moderator);
                }
            }

            holder.memberState.setText(memberStateLabel);
            // INVISIBLE rather than GONE keeps the label's space, so rows line up whether or not a
            // label is shown.
            holder.memberState.setVisibility(TextUtils.isEmpty(memberStateLabel) ? View.INVISIBLE : View.VISIBLE);

            // The button is hidden if this user lacks power, if the row is the user's own, if the
            // label equals the kicked text, or if the member is an admin. For example, with
            // setKickAllowed(true), a banned moderator who is someone else still gets the button.
            holder.removeMemberButton.setVisibility(!isMyselfHasPowerUser || member.isMyself
                            || memberStateLabel.equals(mContext.getResources().getString(R.string.mtrx_member_kicked))
                            || member.getMemberPowerLevel() == MtrxRoom.POWERLEVEL_ADMIN ?
                    View.INVISIBLE : View.VISIBLE);



            if (!member.isMyself) {
                holder.removeMemberButton.setBackgroundResource(R.drawable.ic_more_vert);
            }


            holder.removeMemberButton.setOnClickListener(view -> {
                Logger.in();
                try {
                    // The popup is built on the application context wrapped in the popup menu
                    // style, not on the activity context.
                    Context wrapper = new ContextThemeWrapper(App.getAppContext(), R.style.MtrxPopupMenuStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, holder.removeMemberButton);
                    popupMenu.inflate(R.menu.menu_mtrx_room_detail_users);

                    // For a moderator, this item becomes the option to return to normal user.
                    if (member.getMemberPowerLevel() == MtrxRoom.POWERLEVEL_MODERATOR ){
                        popupMenu.getMenu().findItem(R.id.action_moderator).setTitle(R.string.mtrx_user_normal_menu_item);
                    }

                    popupMenu.getMenu().findItem(R.id.action_ban).setVisible(canIMoveOutMemmber);
                    popupMenu.getMenu().findItem(R.id.action_kick).setVisible(canIMoveOutMemmber);

                    // For a banned member, the ban item turns into unban and every other action is
                    // hidden.
                    if (member.state == MemberHeader.STATE_BAN) {
                        popupMenu.getMenu().findItem(R.id.action_ban).setTitle(R.string.mtrx_user_unban_menu_item);
                        popupMenu.getMenu().findItem(R.id.action_admin).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.action_moderator).setVisible(false);
                        popupMenu.getMenu().findItem(R.id.action_kick).setVisible(false);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_admin:
                                    // Raising a member below admin to admin first asks for
                                    // confirmation through the activity. A member already at admin
                                    // level or higher is updated directly.
                                    if (member.getMemberPowerLevel() < MtrxRoom.POWERLEVEL_ADMIN) {
                                        ((MtrxRoomMembersActivity) mContext).confirmUpdateUserPowerLevels(member, MtrxRoom.POWERLEVEL_ADMIN);
                                    } else {
                                        member.updateMemberPowerLevels(member.id, MtrxRoom.POWERLEVEL_ADMIN);
                                    }
                                    return true;
                                case R.id.action_moderator:
                                    // This item toggles the role: a moderator goes back to normal
                                    // user, and any other level becomes moderator, so an admin who
                                    // picks it is demoted to moderator.
                                    int newPowerLevel = member.getMemberPowerLevel() != MtrxRoom.POWERLEVEL_MODERATOR ? MtrxRoom.POWERLEVEL_MODERATOR : MtrxRoom.POWERLEVEL_USER;
                                    member.updateMemberPowerLevels(member.id, newPowerLevel);
                                    return true;
                                case R.id.action_kick:
                                    member.kick();
                                    return true;
                                case R.id.action_ban:
                                    if (member.state == MemberHeader.STATE_BAN)
                                        member.unban();
                                    else
                                        member.ban();
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popupMenu.show();

                } catch (Exception e) {
                    Logger.w("Error : " + e.getLocalizedMessage());
                }


            });
        }
    }

    @Override
    public int getItemCount() {
        return roomMembersList.size();
    }

    /**
     * The value passed here controls only whether the action button is visible on rows bound
     * afterwards.
     */
    public void setKickAllowed(boolean allowKick) {
        this.isMyselfHasPowerUser = allowKick;
    }


    class MembersViewHolder extends RecyclerView.ViewHolder {
        LinearLayout memberLine;
        ImageView memberAvatar;
        TextView memberName;
        TextView labelWarningExternal;
        TextView memberState;
        Button removeMemberButton;


        MembersViewHolder(@NonNull View itemView) {
            super(itemView);
            memberLine = itemView.findViewById(R.id.member_line);
            memberAvatar = itemView.findViewById(R.id.member_avatar);
            memberName = itemView.findViewById(R.id.member_name);
            labelWarningExternal = itemView.findViewById(R.id.label_warning_member_ext);
            memberState = itemView.findViewById(R.id.member_state);
            removeMemberButton = itemView.findViewById(R.id.remove_member);
        }
    }
}
