/*
 * Shows a chat thread as message bubbles and feeds its list from paged loads. Each message whose
 * event type is "Sended" fills the own-message bubble, and any other non-empty type fills the
 * other-participant bubble. Labels come from the remotes array, matched by the message's thread
 * ID. setContent replaces the list, addContent appends a page (or replaces it when the page's
 * offset is 0), and setCachedContent restores a saved list and offset. Each of these, and
 * dontAddContent, reports back to the EndlessRecyclerViewScrollListener, clearing its loading flag
 * or passing the offset.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ChatMessage;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;

public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<ChatRecyclerViewAdapter.ViewHolder> {

    /**
     * Receives the loading flag, offset and invalidate calls after each content change.
     */
    private EndlessRecyclerViewScrollListener mListener;

    /**
     * Live message list. setCachedContent replaces it with the caller's list, and getMessages
     * hands it out without copying.
     */
    ArrayList<ChatMessage> mValues = new ArrayList<>();

    private TextMessage.Remote[] remotes;

    /**
     * Stores a copy. Null becomes an empty array, so later lookups find nothing instead of relying
     * on null.
     */
    public void setRemotes(TextMessage.Remote[] remotes) {
        this.remotes = remotes == null? new TextMessage.Remote[0]: Arrays.copyOf(remotes, remotes.length);
    }

    /**
     * Returns a copy, or an empty array before any remotes are set.
     */
    public TextMessage.Remote[] getRemotes() {
        return remotes == null? new TextMessage.Remote[0]: Arrays.copyOf(remotes, remotes.length);
    }

    /**
     * Linear scan for the first remote whose ID equals the given one. It returns null when remotes
     * were never set or nothing matches, and remotes with a null ID are skipped.
     */
    private TextMessage.Remote findRemote(String remoteContactID) {
        if (remotes == null) {
            return null;
        }

        for (TextMessage.Remote remote: remotes) {
            if (remote.remoteContactID != null && remote.remoteContactID.equals(remoteContactID)) {
                return remote;
            }
        }

        return null;
    }

    public ChatRecyclerViewAdapter(EndlessRecyclerViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public ChatRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_chat_list_item, parent, false);
        return new ViewHolder(view);
    }

    // Binds a chat message to its view, either as an own or as another participant's message
    @Override
    public void onBindViewHolder(final ChatRecyclerViewAdapter.ViewHolder holder, int position) {
        Context context = holder.mName.getContext();

        holder.mItem = mValues.get(position);

        // Both bubbles start hidden, so a message with a null or empty event type binds as a blank
        // row.
        holder.mOwnView.setVisibility(View.GONE);
        holder.mOtherView.setVisibility(View.GONE);

        if(holder.mItem.eventType != null && holder.mItem.eventType.length() > 0) {
            String time;

            // Displays date or time dependently on the message creation timestamp:
            if (Date.isToday(holder.mItem.creationTimeStamp)) {
                time = Date.getTimeDefault(context, holder.mItem.creationTimeStamp);
            } else {
                time = Date.getDateTimeWithDay(context, holder.mItem.creationTimeStamp);
            }

            // The label is looked up by the message's thread ID. With no match the name is blank.
            TextMessage.Remote remote = findRemote(holder.mItem.threadID);

            // Only the exact type "Sended" counts as own. Any other non-empty type is drawn as
            // another participant's message.
            if(holder.mItem.eventType.equals("Sended")){
                holder.mName.setText(remote != null ? remote.label : "");
                holder.mDate.setText(time);
                holder.mMessage.setText(mValues.get(position).messageContent);
                int themeAttrColor = Ui.getThemeAttrColor(context, R.attr.themeIconTint);
                Drawable background = holder.mOwnView.getBackground();
                // The own bubble's background is tinted with the theme icon colour.
                Ui.setColorFilter(background, themeAttrColor);

                holder.mOwnView.setVisibility(View.VISIBLE);

            } else {
                holder.mNameOther.setText(remote != null ? remote.label : "");
                holder.mDateOther.setText(time);
                holder.mMessageOther.setText(mValues.get(position).messageContent);
                // Messages from others must have the proper background color.
                int themeAttrColor = Ui.getThemeAttrColor(context, R.attr.themeIconTint);
                Drawable background = holder.mOtherView.getBackground();
                Ui.setColorFilter(background, themeAttrColor);

                holder.mOtherView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Uses the given list itself, not a copy, then rebinds all rows and hands the saved offset to
     * the scroll listener.
     */
    public void setCachedContent(ArrayList<ChatMessage> messageList, int offset) {
        mValues = messageList;
        notifyDataSetChanged();
        mListener.setOffset(offset);
    }

    /**
     * Replaces all messages with the given page, then clears the listener's loading flag and calls
     * its invalidate method.
     */
    public void setContent(ChatMessages eventHistory) {
        mValues.clear();
        mValues.addAll(Arrays.asList(eventHistory.items));
        notifyDataSetChanged();
        mListener.setLoading(false);
        mListener.invalidate();
    }

    /**
     * Called when a load brings nothing to add. It only clears the loading flag so further pages
     * can be requested.
     */
    public void dontAddContent() {
        mListener.setLoading(false);
    }

    /**
     * Offset 0 means a fresh first page, so the list is replaced. Otherwise the page is appended
     * and only the new range is announced. Example: with 20 messages held and a page of 10,
     * positions 20 to 29 are reported as inserted.
     */
    public void addContent(ChatMessages chatEventUserHistory) {
        if (chatEventUserHistory.offset == 0) {
            setContent(chatEventUserHistory);
            return;
        }

        int positionStart = mValues.size();

        mValues.addAll(Arrays.asList(chatEventUserHistory.items));
        notifyItemRangeInserted(positionStart, chatEventUserHistory.items.length);

        mListener.setLoading(false);
    }

    /**
     * Returns the live list, so changes made by the caller skip the adapter's change
     * notifications.
     */
    public ArrayList<ChatMessage> getMessages() {
        return mValues;
    }

    /**
     * Holds both bubble layouts of one row. Only one of them is made visible per bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ChatMessage mItem;
        final View mOwnView;
        final View mOtherView;
        final TextView mName;
        final TextView mMessage;
        final TextView mDate;
        final TextView mNameOther;
        final TextView mMessageOther;
        final TextView mDateOther;
        final TextView mReceivers;

        public ViewHolder(View view) {
            super(view);

            mOwnView = view.findViewById(R.id.own_message);
            mOtherView = view.findViewById(R.id.other_message);
            mName = view.findViewById(R.id.name);
            mMessage = view.findViewById(R.id.message);
            mDate = view.findViewById(R.id.date);
            mNameOther = view.findViewById(R.id.name_other);
            mMessageOther = view.findViewById(R.id.message_other);
            mDateOther = view.findViewById(R.id.date_other);
            mReceivers = view.findViewById(R.id.multi_message_receivers);
        }
    }

}
