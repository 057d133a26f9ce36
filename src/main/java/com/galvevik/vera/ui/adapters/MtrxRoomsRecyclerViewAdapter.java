/*
 * Turns the fragment's CompositeItem list into rows. getItemViewType hands back each item's type
 * constant, onCreateViewHolder picks a layout and holder kind for it, and onBindViewHolder
 * switches on the same constant to fill that holder and set the divider tag. The list is held as
 * given, so changes made to it by its owner show once the adapter is notified. Taps keep no state
 * here: invitation buttons show a progress popup and call accept or decline on the invitation, and
 * a room tap posts an event on the default EventBus.
 */
package com.galvevik.vera.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MtrxInvitation;
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.ui.fragments.MtrxRoomsFragment.CompositeItem;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Rows of the room list built by MtrxRoomsFragment: section headers, invitations (accept or
 * decline), rooms (last message, time and unread count) and the footer. A room tap posts
 * MtrxRooms.RoomSelected. Every row carries the room_line tag read by
 * MtrxRoomsDividerItemDecoration: only room and invitation rows get a divider.
 */
public class MtrxRoomsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed in, not copied. getItemCount reads null as empty, and RecyclerView asks for
     * view types and bindings only below that count.
     */
    private final List<CompositeItem> items;

    public MtrxRoomsRecyclerViewAdapter(List<CompositeItem> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type, so onCreateViewHolder and
        // onBindViewHolder switch on the same CompositeItem constants.
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Favourite and room rows share one layout and holder. The three header types, like any
        // type not listed, fall to the default header layout, which the header cases of
        // onBindViewHolder rely on when they cast.
        switch (viewType) {
            case CompositeItem.TYPE_INVITE:
                // The parent is passed so the row gets its layout params, and false leaves
                // attaching the row to RecyclerView.
                return new InvitationViewHolder(inflater.inflate(R.layout.mtrx_item_rooms_invitation, parent, false));
            case CompositeItem.TYPE_FAVORITE:
            case CompositeItem.TYPE_ROOM:
                return new RoomViewHolder(inflater.inflate(R.layout.mtrx_item_rooms_room, parent, false));
            case CompositeItem.TYPE_FOOTER:
                return new SimpleViewHolder(inflater.inflate(R.layout.mtrx_item_rooms_footer, parent, false));
            default:
                return new HeaderViewHolder(inflater.inflate(R.layout.mtrx_item_rooms_header, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CompositeItem item = items.get(position);
        boolean hasLine = false;
        // Each cast matches the holder onCreateViewHolder made for the same type. The footer
        // reaches the default case and is left as inflated.
        switch (item.type) {
            case CompositeItem.TYPE_HEADER_INVITE:
                ((HeaderViewHolder) holder).label.setText(R.string.mtrx_rooms_header_invitations);
                break;
            case CompositeItem.TYPE_HEADER_FAVORITE:
                ((HeaderViewHolder) holder).label.setText(R.string.mtrx_rooms_header_favorites);
                break;
            case CompositeItem.TYPE_HEADER_ROOM:
                ((HeaderViewHolder) holder).label.setText(R.string.mtrx_rooms_header_rooms);
                break;
            case CompositeItem.TYPE_INVITE:
                bindInvitation((InvitationViewHolder) holder, item.mtrxInvitation);
                hasLine = true;
                break;
            case CompositeItem.TYPE_FAVORITE:
            case CompositeItem.TYPE_ROOM:
                bindRoom((RoomViewHolder) holder, item.mtrxRoom);
                hasLine = true;
                break;
            default:
                break;
        }
        // Set on every bind, true only for invitation and room rows, so the divider decoration
        // always finds a Boolean under room_line on each row.
        holder.itemView.setTag(R.id.room_line, hasLine);
    }

    private void bindInvitation(InvitationViewHolder holder, MtrxInvitation invitation) {
        Context context = holder.itemView.getContext();
        holder.name.setText(invitation.name);
        Ui.setMtrxAvatar(context, holder.avatar, invitation.urlAvatar, invitation.name);
        // The inviter line is left out when the inviter's name is unknown.
        holder.inviter.setVisibility(TextUtils.isEmpty(invitation.senderInviteDisplayName) ? View.GONE : View.VISIBLE);
        // The text is set even when the line is hidden, so a later bind only needs to switch the
        // visibility.
        holder.inviter.setText(context.getString(R.string.mtrx_rooms_invitation_from, invitation.senderInviteDisplayName));
        // MtrxRoomsFragment hides the progress popup when the MtrxInvitationEvent arrives.
        holder.accept.setOnClickListener(v -> {
            // The popup is shown before the call, and it stays up until the invitation's outcome
            // comes back.
            showProgress(context);
            invitation.accept();
        });
        holder.decline.setOnClickListener(v -> {
            showProgress(context);
            invitation.decline();
        });
    }

    /**
     * Every view is set on each bind, including empty texts and GONE states, because a recycled
     * holder may still show another room.
     */
    private void bindRoom(RoomViewHolder holder, MtrxRoom room) {
        Context context = holder.itemView.getContext();
        holder.name.setText(room.name);
        Ui.setRoomAvatar(context, holder.avatar, room);

        // A room with no latest event gets a blank preview and a blank time.
        MtrxMessage last = room.getLatestEvent();
        holder.lastEvent.setText(last == null ? "" : lastEventText(context, last));
        // A message from today shows its time of day, an older one its date, both formatted by
        // Utils.
        holder.time.setText(last == null ? "" : DateUtils.isToday(last.timestamp) ?
                Utils.formatTimeEvent(last.timestamp) : Utils.formatEventDate(last.timestamp));

        // The badge counts the unread messages; a room with unread messages has its name in bold.
        int unread = room.unreadMessages;
        // Zero hides the badge. For example, 3 unread shows a visible "3" and a bold name, while 0
        // sets the text "0" but hides it and sets the name back to normal.
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(unread));
        holder.name.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
        // A mention of me is shown by the highlight mark.
        holder.highlight.setVisibility(room.highlightsCount > 0 ? View.VISIBLE : View.GONE);

        // The listener is replaced on each bind, so a tap posts the room bound now. A null room
        // name travels as an empty string.
        holder.itemView.setOnClickListener(v ->
                EventBus.getDefault().post(new MtrxRooms.RoomSelected(room.roomId, room.name == null ? "" : room.name)));
    }

    /**
     * The preview of the room's last message: its text, or the kind of media it carries.
     */
    private String lastEventText(Context context, MtrxMessage message) {
        // Media, encrypted and system messages get a fixed label. Any other type is read as HTML
        // and flattened to plain text, then trimmed of the spacing that parsing adds, so
        // "<b>hi</b>" previews as "hi".
        switch (message.type) {
            case MtrxMessage.TYPE_IMAGE:
                return context.getString(R.string.mtrx_rooms_last_event_image);
            case MtrxMessage.TYPE_AUDIO:
                return context.getString(R.string.mtrx_rooms_last_event_audio);
            case MtrxMessage.TYPE_FILE:
                return context.getString(R.string.mtrx_rooms_last_event_file);
            case MtrxMessage.TYPE_VIDEO:
                return context.getString(R.string.mtrx_rooms_last_event_video);
            case MtrxMessage.TYPE_ENCRYPTED:
                return context.getString(R.string.mtrx_room_messages_encrypted_message);
            case MtrxMessage.TYPE_SYSTEM:
                return context.getString(R.string.mtrx_rooms_last_event_default_system);
            default:
                return message.text == null ? "" : Html.fromHtml(message.text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        }
    }

    private void showProgress(Context context) {
        // A popup needs an Activity. With any other context the popup is skipped, but the accept
        // or decline still runs.
        if (context instanceof Activity) {
            PopupLoadInProgress.show((Activity) context);
        }
    }

    /**
     * Holder for the footer, which binds nothing.
     */
    static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        HeaderViewHolder(View itemView) {
            super(itemView);
            // Looked up once when the holder is made; every header type reuses it.
            label = itemView.findViewById(R.id.rooms_header_label);
        }
    }

    /**
     * Views of an invitation row, found once per holder and filled by bindInvitation.
     */
    static class InvitationViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView inviter;
        Button accept;
        Button decline;

        InvitationViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.invitation_avatar);
            name = itemView.findViewById(R.id.invitation_name);
            inviter = itemView.findViewById(R.id.invitation_inviter);
            accept = itemView.findViewById(R.id.invitation_accept);
            decline = itemView.findViewById(R.id.invitation_decline);
        }
    }

    /**
     * Views of a room or favourite row, found once per holder and filled by bindRoom.
     */
    static class RoomViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView lastEvent;
        TextView time;
        TextView unread;
        View highlight;

        RoomViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.room_avatar);
            name = itemView.findViewById(R.id.room_name);
            lastEvent = itemView.findViewById(R.id.room_last_event);
            time = itemView.findViewById(R.id.room_last_event_time);
            unread = itemView.findViewById(R.id.room_unread_count);
            highlight = itemView.findViewById(R.id.room_highlight);
        }
    }
}
