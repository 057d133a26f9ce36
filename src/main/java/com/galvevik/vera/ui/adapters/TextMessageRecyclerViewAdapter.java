/*
 * RecyclerView adapter for message threads: onCreateViewHolder inflates a row, and
 * onBindViewHolder fills it through ViewHolder.bind and then the base class's initBaseHolder. bind
 * reads the message at the given position from the inherited mValues list into the holder's mItem.
 * It then shows a placeholder, one remote's label and photo, or a group icon with the list of
 * receivers, and sets an unread badge, the date and a tap handler that opens the thread with its
 * semicolon-joined SMS numbers.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.ui.activities.IstraChatDetailActivity;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TextMessage}
 */
public class TextMessageRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<TextMessageRecyclerViewAdapter.ViewHolder, TextMessage> {

    public TextMessageRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener scrollListener, TextMessage removedItem) {
        super(scrollListener, removedItem);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_textmessage_list_item, parent, false);
        return new ViewHolder(view);
    }


    /**
     * A count of zero or less hides the badge. Counts above 9 are capped in the text, so 12 shows
     * "9+", while 3 shows "3".
     */
    private void setNotificationNumber(View notificationCircle, int number_of_notifications) {
        if (number_of_notifications > 0) {
            notificationCircle.setVisibility(View.VISIBLE);
            TextView txt_notification_number = notificationCircle.findViewById(R.id.notification_number);

            if (number_of_notifications > 9) {
                txt_notification_number.setText("9+");
            } else {
                txt_notification_number.setText(String.valueOf(number_of_notifications));
            }
        } else {
            notificationCircle.setVisibility(View.GONE);
        }

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // bind runs first so that mItem already holds this position's message when initBaseHolder
        // runs on the holder.
        holder.bind(position);
        initBaseHolder(holder);
    }

    public class ViewHolder extends BaseHistoryViewHolder<TextMessage> {
        final TextView mName;
        final ImageView mImage;
        final TextView mMessage;
        final TextView mDate;
        final View mItemLayout;
        final View mNotificationCircle;
        final TextView mReceivers;

        /**
         * Semicolon-joined SMS numbers of the bound row, read by the tap listener when it fires.
         * The early return for messages without remotes leaves it unchanged from the previous
         * bind.
         */
        private String smsNumbers = "";

        public ViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mMessage = view.findViewById(R.id.message);
            mDate = view.findViewById(R.id.date);
            mImage = view.findViewById(R.id.profile_image);
            mItemLayout = view.findViewById(R.id.item_layout);
            mReceivers = view.findViewById(R.id.multi_message_receivers);
            mNotificationCircle = view.findViewById(R.id.notification_circle);
        }

        private void bind(int position) {
            // bind item
            mItem = mValues.get(position);

            Context context = mName.getContext();


            // Holders are recycled, so the name and receiver texts left over from an earlier row
            // are cleared before the new values are applied.
            mName.setText("");
            mReceivers.setText("");
            mReceivers.setVisibility(View.GONE);
            // A message with a null or empty remotes array gets a placeholder image, no badge, no
            // date and no tap handler. The return skips all the remote-based layout below.
            if(mItem.remotes == null || mItem.remotes.length == 0){
                // this is not a valid message
                mImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.profile_placeholder,  context.getTheme()));
                setNotificationNumber(mNotificationCircle, 0);
                mDate.setText("");
                mMessage.setText(mItem.messageContent);
                mItemLayout.setOnClickListener(null);
                return;
            }
            setNotificationNumber(mNotificationCircle, mItem.unreadMessageCount);
            mMessage.setText(mValues.get(position).messageContent);

            // With one remote, its label is preferred over its SMS number. If both are empty,
            // mName keeps the empty text set above. smsNumbers takes the raw number, which may be
            // null.
            if (mItem.remotes.length == 1) {

                smsNumbers = mItem.remotes[0].smsNumber;
                // set single destination
                String nameLabel = null;
                if (mItem.remotes[0].remoteLabel != null && mItem.remotes[0].remoteLabel.length() > 0) {
                    nameLabel = mItem.remotes[0].remoteLabel;
                } else if (mItem.remotes[0].smsNumber != null && mItem.remotes[0].smsNumber.length() > 0) {
                    nameLabel = mItem.remotes[0].smsNumber;
                }
                if (nameLabel != null) {
                    mName.setText(nameLabel);
                    mName.setVisibility(View.VISIBLE);
                }

                // A non-empty photo URL is loaded through Ui.setImageView; otherwise the
                // placeholder drawable is shown.
                if(mItem.remotes[0].remoteUrlPhoto != null && mItem.remotes[0].remoteUrlPhoto.length() != 0){
                    Ui.setImageView(context, mImage, mItem.remotes[0].remoteUrlPhoto);
                }else {
                    mImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.profile_placeholder,  context.getTheme()));
                }


            }

            // For several remotes, only non-empty numbers are joined, so numbers "111", "" and
            // "222" give "111;222". The receiver line starts from the prefix resource, and each
            // remote with a label or number is appended to it, separated by the comma resource. A
            // remote with neither is skipped.
            if (mItem.remotes.length > 1) {
                // set group destinations in case
                mImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.group_icon,  context.getTheme()));
                String receivers = context.getResources().getString(R.string.multi_target_message_receivers);
                String coma = context.getResources().getString(R.string.comma_separation);

                smsNumbers = "";
                boolean hasReceiver = false;
                for (int i = 0; i < mItem.remotes.length; i++) {
                    String nameLabel = null;
                    TextMessage.Remote remote = mItem.remotes[i];
                    if (remote.smsNumber != null && remote.smsNumber.length() > 0) {
                        if(smsNumbers.length() > 0){
                            smsNumbers = smsNumbers.concat(";");
                        }
                        smsNumbers = smsNumbers.concat(remote.smsNumber);
                    }
                    if (remote.remoteLabel != null && remote.remoteLabel.length() > 0) {
                        nameLabel = remote.remoteLabel;
                    } else if (remote.smsNumber != null && remote.smsNumber.length() > 0) {
                        nameLabel = remote.smsNumber;
                    }
                    if (nameLabel != null) {
                        if (hasReceiver) {
                            receivers = receivers.concat(coma);
                        }
                        receivers = receivers.concat(nameLabel);
                        hasReceiver = true;
                    }
                }
                mReceivers.setText(receivers);
                mReceivers.setVisibility(View.VISIBLE);
            }

            String date = Date.getDateTimeWithDayShortTime(context, mItem.creationTimeStamp);
            mDate.setText(date);

            // The lambda reads the holder's mItem and smsNumbers fields when tapped, not when
            // bound, and isSmsMessage is evaluated only at that moment.
            mItemLayout.setOnClickListener(v -> {
                boolean isSMS = IstraChatDetailActivity.isSmsMessage(mItem.remotes);
                NavigateTo.messagesActivity(context, mItem.threadID, isSMS, smsNumbers);
            });


        }

        /**
         * Appends the message text currently shown, in single quotes, to the base description.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mMessage.getText() + "'";
        }
    }
}
