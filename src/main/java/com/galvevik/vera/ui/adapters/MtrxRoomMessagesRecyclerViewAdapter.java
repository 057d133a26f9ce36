/*
 * Binds a room's timeline of MtrxMessage items to RecyclerView rows, with one layout and view
 * holder per message type: date headers, text (plain, replied or encrypted), membership notices,
 * audio, images, files and videos. The adapter keeps its own copy of the message list. setData
 * replaces that list, setQuery turns on search highlighting, and setDetailsMessage switches to a
 * display-only mode that blocks most tap actions. onBindViewHolder looks at the previous row to
 * decide whether to show the sender and time block, then hands off to per-type helpers that set
 * bubble margins and background, avatars, reply quotes, hashtag and search spans, and click
 * handlers. Many handlers cast the row's Context to MtrxRoomMessagesActivity to play media,
 * search, open popups or read its display mode, so rows must be inflated inside that activity.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoomMessages;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.mtrxwrapper.utils.MtrxMediasUtils;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.utils.ColorPalette;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupMessageAction;
import com.galvevik.vera.utils.mtrx.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MtrxRoomMessagesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Reply quote times use a locale-chosen arrangement of month, day and 24-hour time built from
     * the "MMM dd HH:mm" skeleton. The pattern is fixed when the adapter is created, so a later
     * locale change does not reach it.
     */
    private SimpleDateFormat sdfReply = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(),"MMM dd HH:mm"),Locale.getDefault());
    /**
     * Search text to highlight in text messages; null means no highlighting. Only rows bound after
     * a change pick up the new value.
     */
    private String query = null;
    /**
     * Position i in the RecyclerView is index i in this list. The constructor stores null for a
     * null input, and setData ignores null, so after that the list is only ever replaced by a
     * non-null copy.
     */
    private List<MtrxMessage> roomMessagesList;
    private String roomId = null;
    /**
     * When true, hashtags stay plain text. It is read once from the room found for roomId when the
     * adapter is built.
     */
    private boolean isRoomEncrypted = false;
    /**
     * When true, rows are display-only: play buttons and video icons are hidden and tap handlers
     * return early. Long presses on images, files and videos still call selectMessageAction, which
     * then returns at once.
     */
    private boolean isDetailsMessage = false;
    /**
     * Minimum gap in milliseconds (three minutes) between two grouped consecutive messages before
     * the sender and time block is shown again on the later one.
     */
    private final static int LAST_MESSAGE_TIME = 180000; // 180000 =  delay between 2 message to show infos

    public MtrxRoomMessagesRecyclerViewAdapter(List<MtrxMessage> items, String roomIdItem) {
        // This is a shallow copy. Positions do not shift when the caller's list changes, but the
        // message objects themselves are shared.
        roomMessagesList = items == null ? null : new ArrayList<>(items);
        MtrxRoom room = MtrxRooms.getRoom(roomIdItem);
        roomId = roomIdItem;
        // An unknown room counts as not encrypted, so hashtags get highlighted.
        isRoomEncrypted = room != null && room.isEncrytped;
    }

    /**
     * Replaces the list with a copy of items; null leaves the current list in place. No notify
     * call is made here, so the caller has to notify the RecyclerView afterwards.
     */
    public void setData(List<MtrxMessage> items) {
        if(items != null ){
            roomMessagesList = new ArrayList<>(items);
        }
    }

    public void setQuery(String value){
        query = value;
    }


    public void setDetailsMessage(boolean isDetailsMessage){
        this.isDetailsMessage = isDetailsMessage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        // The view type is the message's type field. TEXT, ENCRYPTED and TEXT_REPLIED share the
        // text layout and holder. VIDEO reuses the file holder class with its own layout, so that
        // layout must carry the message_file and file_name ids. Any type not listed is logged and
        // gets a null holder.
        switch (viewType) {
            case MtrxMessage.TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_header, parent, false);
                viewHolder = new RoomMessagesHeaderViewHolder(view);
                break;
            case MtrxMessage.TYPE_TEXT:
            case MtrxMessage.TYPE_ENCRYPTED:
            case MtrxMessage.TYPE_TEXT_REPLIED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_messages, parent, false);
                viewHolder = new RoomMessagesTextViewHolder(view);
                break;
            case MtrxMessage.TYPE_SYSTEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_system, parent, false);
                viewHolder = new RoomMessagesSystemViewHolder(view);
                break;
            case MtrxMessage.TYPE_AUDIO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_audio, parent, false);
                viewHolder = new RoomMessagesAudioViewHolder(view);
                break;
            case MtrxMessage.TYPE_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_images, parent, false);
                viewHolder = new RoomMessagesImageViewHolder(view);
                break;
            case MtrxMessage.TYPE_FILE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_file, parent, false);
                viewHolder = new RoomMessagesFileViewHolder(view);
                break;
            case MtrxMessage.TYPE_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_room_video, parent, false);
                viewHolder = new RoomMessagesFileViewHolder(view);
                break;
            default:
                viewHolder = null;
                Logger.d("View type is not supported: " + viewType);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position){        return roomMessagesList.get(position).type;    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The flow is: work out own versus other and whether to group with the previous row, then
        // configure the holder for its message type. Everything set here is rewritten on each bind
        // because the holder may last have shown a different message.
        MtrxMessage currMessage = roomMessagesList.get(position);
        String myMtrxUserId = MtrxControl.getInstance().getMyMtrxUserId();
        Context context = holder.itemView.getContext();
        int currType;
        String dateTime;
        boolean isMyself;
        // A null entry returns early and leaves the holder showing whatever it was last bound to.
        if(currMessage == null) return;
        dateTime = Utils.formatTimeEvent(currMessage.timestamp);
        // A null senderId counts as another user's message.
        isMyself = currMessage.senderId != null && currMessage.senderId.equals(myMtrxUserId);
        boolean showInfo = true;
        // Header rows and rows right after a header always show their info block; only two
        // adjacent non-header rows can be grouped.
        if(currMessage.type != MtrxMessage.TYPE_HEADER) {
            int previewPositionMessage = position - 1;
            if (previewPositionMessage >= 0) {
                MtrxMessage previewMessage = roomMessagesList.get(previewPositionMessage);
                if(previewMessage != null && previewMessage.type != MtrxMessage.TYPE_HEADER){
                    boolean isSystemMessages = currMessage.type == MtrxMessage.TYPE_SYSTEM && previewMessage.type == MtrxMessage.TYPE_SYSTEM;
                    boolean isEncryptedMessages = currMessage.type == MtrxMessage.TYPE_ENCRYPTED && previewMessage.type == MtrxMessage.TYPE_ENCRYPTED;
                    // && binds tighter than ||, so rows group when they have the same display name
                    // and neither is a system row, when both are system rows, or when both are
                    // encrypted. Example: the same sender at 1,000,000 then 1,120,000 gives a gap
                    // of 120,000, below 180,000, so showInfo is false and the bubble joins the
                    // previous one; a gap of 200,000 shows the block again.
                    if (previewMessage.senderDisplayName != null && currMessage.senderDisplayName != null && currMessage.senderDisplayName.equals(previewMessage.senderDisplayName) && currMessage.type != MtrxMessage.TYPE_SYSTEM && previewMessage.type != MtrxMessage.TYPE_SYSTEM || isSystemMessages || isEncryptedMessages) {
                        showInfo = (currMessage.timestamp - previewMessage.timestamp) >= LAST_MESSAGE_TIME;
                    }
                }
            }
        }
        switch (currMessage.type){
            case MtrxMessage.TYPE_HEADER:
                ((RoomMessagesHeaderViewHolder)holder).dateTime.setText(Utils.formatEventDate(currMessage.timestamp));
                break;
            case MtrxMessage.TYPE_TEXT_REPLIED:
            case MtrxMessage.TYPE_TEXT:
                RoomMessagesTextViewHolder textMessage = ((RoomMessagesTextViewHolder) holder);
                setBackgroundLayout(context, isMyself, textMessage.layoutBackground,false, currMessage.state, textMessage.messageSending);
                textMessage.message.setTextColor(Ui.getThemeAttrColor(context,isMyself ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
                // The order matters. HTML is parsed first, then hashtag spans are added, then
                // search spans. Each step copies the earlier spans into a new SpannableString, so
                // search highlights sit on top of the clickable hashtags.
                if(query != null)textMessage.message.setText(highlightSearchText(context,highlightHashTag(context,formatTextMessage(currMessage.isNominative,currMessage.text)),query));
                else textMessage.message.setText(highlightHashTag(context,formatTextMessage(currMessage.isNominative,currMessage.text)));
                // LinkMovementMethod lets ClickableSpan hashtags and HTML links receive taps;
                // without it they would be inert text.
                textMessage.message.setMovementMethod(LinkMovementMethod.getInstance());
                textMessage.layoutBackground.setOnClickListener(v -> selectMessageAction(context, currMessage));
                textMessage.message.setOnClickListener(v -> {
                    if(isDetailsMessage)return;
                    int startSelection = ((RoomMessagesTextViewHolder)holder).message.getSelectionStart();
                    int endSelection = ((RoomMessagesTextViewHolder)holder).message.getSelectionEnd();
                    // Both ends are -1 only when the text has no selection. A selection, such as
                    // the one LinkMovementMethod leaves around a tapped link, skips the action
                    // popup so that a link tap does not also open it.
                    if(startSelection == -1 && endSelection == -1){
                        selectMessageAction(context, currMessage);
                    }
                });
                // Own messages use the myself block, which carries only the date. Others get
                // avatar, name and date. Each branch hides the other block because the same holder
                // is reused for both own and others' messages.
                if(isMyself){
                    textMessage.messageDateMyself.setText(dateTime);
                    textMessage.messageTopMyself.setVisibility(showInfo ? View.VISIBLE : View.GONE);
                    textMessage.messageTop.setVisibility(View.GONE);
                } else{
                    textMessage.messageTopMyself.setVisibility(View.GONE);
                    textMessage.messageDate.setText(dateTime);
                    Ui.setMtrxAvatar(context, textMessage.userAvatar, currMessage.urlAvatar, currMessage.senderDisplayName);
                    // A tap on the avatar opens the member popup for senderId.
                    addMtrxPopupMemberActions(context,currMessage.senderId, textMessage.userAvatar);
                    textMessage.userName.setText(TextUtils.isEmpty(currMessage.senderDisplayName)? context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name) : currMessage.senderDisplayName);
                    textMessage.messageTop.setVisibility(showInfo ? View.VISIBLE : View.GONE);
                }

                // In details mode the quote shows whenever a reply exists. Otherwise it is hidden
                // while the activity shows a sub-thread. setRepliedThreadMessage also hides it
                // when the thread root is missing.
                if(isDetailsMessage && currMessage.repliedThread != null && currMessage.repliedThread.reply !=null) setRepliedThreadMessage(context,isMyself,currMessage,textMessage.quote_sender_name,textMessage.quote_date_time,textMessage.messageQuote,textMessage.quoteMessageLayout);
                else if(currMessage.repliedThread != null && currMessage.repliedThread.reply !=null && ((MtrxRoomMessagesActivity)context).currentDisplay != MtrxRoomMessagesActivity.ACTION_DISPLAY_SUB_THREAD) setRepliedThreadMessage(context,isMyself,currMessage,textMessage.quote_sender_name,textMessage.quote_date_time,textMessage.messageQuote,textMessage.quoteMessageLayout);
                else textMessage.quoteMessageLayout.setVisibility(View.GONE);

                break;
            case MtrxMessage.TYPE_AUDIO:
                RoomMessagesAudioViewHolder audioMessage = ((RoomMessagesAudioViewHolder)holder);
                setBackgroundLayout(context, isMyself, audioMessage.layoutBackground,false, currMessage.state, audioMessage.messageSending);
                audioMessage.messageTopMyself.setVisibility(isMyself ? View.VISIBLE : View.GONE);
                audioMessage.messageTop.setVisibility(isMyself ? View.GONE : View.VISIBLE);
                if(isMyself) { // Myself message
                    audioMessage.messageDateMyself.setText(dateTime);
                    audioMessage.playButton.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)));
                } else {
                    // The avatar listener is cleared, not left alone, when the name is empty, so a
                    // reused holder does not keep the previous sender's popup.
                    if(!TextUtils.isEmpty(currMessage.senderDisplayName))addMtrxPopupMemberActions(context,currMessage.senderId, audioMessage.userAvatar);
                    else audioMessage.userAvatar.setOnClickListener(null);
                    Ui.setMtrxAvatar(context, audioMessage.userAvatar, currMessage.urlAvatar, currMessage.senderDisplayName);
                    audioMessage.userName.setText(TextUtils.isEmpty(currMessage.senderDisplayName) ? context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name) : currMessage.senderDisplayName);
                    audioMessage.messageDate.setText(dateTime);
                    audioMessage.messageTop.setVisibility(showInfo ? View.VISIBLE : View.GONE);
                }

                MtrxMessage.AudioDetail audioDetail = currMessage.audioDetail;
                // The player widgets are reset on every bind because the holder may last have
                // shown a message that was playing. The activity's media player is not touched
                // here.
                audioMessage.playButton.setChecked(false);
                audioMessage.seekBar.setEnabled(false);
                audioMessage.playerlBar.setVisibility(View.INVISIBLE);
                // Play and seek listeners are attached only for audio MIME types. When audioDetail
                // is present its mimeType must be non-null, since startsWith is called on it.
                if(audioDetail != null && audioDetail.mimeType.startsWith("audio/")){
                    if(isDetailsMessage) audioMessage.playButton.setVisibility(View.INVISIBLE);
                    String str = audioDetail.fileName;
                    audioMessage.fileName.setText(str);
                    audioMessage.fileName.setTextColor(Ui.getThemeAttrColor(context,isMyself ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
                    audioMessage.fileName.setOnClickListener(v -> selectMessageAction(context, currMessage));
                    audioMessage.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged (SeekBar seekBar,int progress, boolean fromUser){
                            // Only user drags seek the player. Progress set from code arrives with
                            // fromUser false and is ignored, so moving the bar in code never
                            // seeks.
                            if(((MtrxRoomMessagesActivity)context).getMediaPlayer() != null){
                                if(fromUser) ((MtrxRoomMessagesActivity)context).getMediaPlayer().seekTo(progress);
                            }
                        }
                        public void onStartTrackingTouch (SeekBar seekBar){}
                        public void onStopTrackingTouch (SeekBar seekBar){}
                    });
                    audioMessage.playButton.setOnClickListener(v -> {
                        if(isDetailsMessage)return;
                        RoomMessagesAudioViewHolder newAudioMessage = ((RoomMessagesAudioViewHolder)holder);
                        // CheckBox flips its checked state before the click listener runs, so
                        // isChecked is the new state. Checked with nothing playing starts this
                        // message. Checked while something plays stops that and starts this one.
                        // Unchecked stops playback. getMediaPlayer must be non-null whenever the
                        // button ends up checked.
                        if((newAudioMessage.playButton.isChecked() && !((MtrxRoomMessagesActivity)context).getMediaPlayer().isPlaying())) ((MtrxRoomMessagesActivity)context).playMedia(currMessage,currMessage.timestamp);
                        else if((newAudioMessage.playButton.isChecked() && ((MtrxRoomMessagesActivity)context).getMediaPlayer().isPlaying())){
                            ((MtrxRoomMessagesActivity) context).stopMedia();
                            ((MtrxRoomMessagesActivity) context).playMedia(currMessage,currMessage.timestamp);
                        }
                        else ((MtrxRoomMessagesActivity)context).stopMedia();
                    });
                }
                break;
            case MtrxMessage.TYPE_IMAGE:
                RoomMessagesImageViewHolder imageMessage = ((RoomMessagesImageViewHolder)holder);
                // Image rows pass true so the background from the layout is kept instead of the
                // bubble drawable.
                setBackgroundLayout(context, isMyself, imageMessage.layoutBackground,true, currMessage.state, imageMessage.messageSending);
                imageMessage.messageTopMyself.setVisibility(isMyself ? View.VISIBLE : View.GONE);
                imageMessage.messageTop.setVisibility(isMyself ? View.GONE : View.VISIBLE);
                // The loader stays hidden unless setMessageImageLayout starts a remote load.
                imageMessage.dot_loader.setVisibility(View.GONE);
                // Own messages pass null avatar and name so the helper skips them and fills only
                // the myself date block.
                setMessageImageLayout(context,currMessage, showInfo, dateTime, isMyself ? imageMessage.messageTopMyself : imageMessage.messageTop, isMyself ? imageMessage.messageDateMyself : imageMessage.messageDate, isMyself ? null : imageMessage.userAvatar, isMyself ? null : imageMessage.userName, imageMessage.image, imageMessage.dot_loader);
                break;
            case MtrxMessage.TYPE_SYSTEM:
                RoomMessagesSystemViewHolder systemMessage = (RoomMessagesSystemViewHolder) holder;
                systemMessage.messageDate.setText(dateTime);
                systemMessage.messageTop.setVisibility(showInfo ? View.VISIBLE : View.GONE);
                systemMessage.message.setVisibility(View.VISIBLE);
                MtrxMessage.SystemDetail localSystemDetail = currMessage.systemDetail;
                if (localSystemDetail == null) break;
                currType = localSystemDetail.memberEvent;
                // Maps the member event code to its notice string; for example MEMBER_LEAVE gives
                // the leave text. Any other code gives "", which leaves just the name followed by
                // a space.
                String str = currType != MtrxMessage.SystemDetail.MEMBER_INVITE ? currType != MtrxMessage.SystemDetail.MEMBER_JOIN ? currType != MtrxMessage.SystemDetail.MEMBER_LEAVE ? currType != MtrxMessage.SystemDetail.MEMBER_BAN ? currType != MtrxMessage.SystemDetail.MEMBER_NA ? "" : context.getResources().getString(R.string.mtrx_system_member_na) : context.getResources().getString(R.string.mtrx_system_member_ban_room) : context.getResources().getString(R.string.mtrx_system_member_leave_room) : context.getResources().getString(R.string.mtrx_system_member_join_room) : context.getResources().getString(R.string.mtrx_system_member_invite);
                String text = (TextUtils.isEmpty(currMessage.senderDisplayName) ? context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name) : currMessage.senderDisplayName) + " " + str;
                // The name slot always shows the fixed system label; the sender's name goes into
                // the message text instead.
                systemMessage.userName.setText(R.string.mtrx_room_messages_user_system);
                systemMessage.message.setText(text);
                break;
            case MtrxMessage.TYPE_FILE:
                RoomMessagesFileViewHolder fileMessage = ((RoomMessagesFileViewHolder)holder);
                setBackgroundLayout(context, isMyself, fileMessage.layoutBackground,false, currMessage.state, fileMessage.messageSending);
                fileMessage.messageTopMyself.setVisibility(isMyself ? View.VISIBLE : View.GONE);
                fileMessage.messageTop.setVisibility(isMyself ? View.GONE : View.VISIBLE);
                // Own bubbles tint the file icon white with SRC_IN. Others clear the filter so a
                // reused holder does not keep the tint.
                if(isMyself) fileMessage.image.setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                else fileMessage.image.clearColorFilter();
                setMessageFileLayout(context, currMessage, showInfo, dateTime, isMyself ? fileMessage.messageTopMyself : fileMessage.messageTop, isMyself ? fileMessage.messageDateMyself : fileMessage.messageDate, isMyself ? null : fileMessage.userAvatar, isMyself ? null : fileMessage.userName, fileMessage.image, fileMessage.fileName);
                fileMessage.fileName.setTextColor(Ui.getThemeAttrColor(context,isMyself ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
                break;
            case MtrxMessage.TYPE_VIDEO:
                RoomMessagesFileViewHolder videoMessage = ((RoomMessagesFileViewHolder)holder);
                setBackgroundLayout(context, isMyself, videoMessage.layoutBackground,false, currMessage.state, videoMessage.messageSending);
                videoMessage.messageTopMyself.setVisibility(isMyself ? View.VISIBLE : View.GONE);
                videoMessage.messageTop.setVisibility(isMyself ? View.GONE : View.VISIBLE);
                if(isDetailsMessage) videoMessage.image.setVisibility(View.INVISIBLE);
                if(isMyself) videoMessage.image.setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
                else videoMessage.image.clearColorFilter();
                setMessageVideoLayout(context, currMessage, showInfo, dateTime, isMyself ? videoMessage.messageTopMyself : videoMessage.messageTop, isMyself ? videoMessage.messageDateMyself : videoMessage.messageDate, isMyself ? null : videoMessage.userAvatar, isMyself ? null : videoMessage.userName, videoMessage.image, videoMessage.fileName);
                videoMessage.fileName.setTextColor(Ui.getThemeAttrColor(context,isMyself ? R.attr.themeMtrxMyselfMessageText : R.attr.themeMtrxMessageText));
                break;
            case MtrxMessage.TYPE_ENCRYPTED:
                RoomMessagesTextViewHolder encryptedMessage = ((RoomMessagesTextViewHolder)holder);
                // Encrypted rows get a placeholder avatar, a fixed name and an HTML notice. No
                // background, listeners or own/other split are set, so every encrypted row is laid
                // out as another user's message.
                Ui.setMtrxAvatar(context, encryptedMessage.userAvatar, null, null);
                encryptedMessage.userName.setText(context.getResources().getString(R.string.mtrx_room_messages_encrypted_user_name));
                encryptedMessage.messageDate.setText(dateTime);
                encryptedMessage.messageTop.setVisibility(showInfo ? View.VISIBLE : View.GONE);
                // Flag 0 equals Html.FROM_HTML_MODE_LEGACY.
                encryptedMessage.message.setText(Html.fromHtml(context.getResources().getString(R.string.mtrx_room_messages_encrypted_message),0));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return roomMessagesList.size();
    }

    @Override
    public long getItemId(int position) { return roomMessagesList.get(position).timestamp; }

    /**
     * Linear scan that returns the first row whose timestamp matches. With no match, or an empty
     * list, it returns 0, the same value as a match in the first row.
     */
    public int getItemPosition(long timestamp){
        for(int i = 0; i < roomMessagesList.size(); i++){
            if( roomMessagesList.get(i).timestamp == timestamp){ return i; }
        }
        return 0;
    }

    /**
     * Same scan and the same 0 fallback as getItemPosition, but keyed on the transaction id of
     * locally sent messages.
     */
    public int getItemPositionFromTransactionID(long transactionID){
        for(int i = 0; i < roomMessagesList.size(); i++){
            if( roomMessagesList.get(i).transactionID == transactionID){ return i; }
        }
        return 0;
    }

    /**
     * Action on a message
     */
    private void selectMessageAction(Context context, MtrxMessage currMessage){
        // Details mode and own messages still in SEND_ERROR, SENDING or SENT get no action.
        if(isDetailsMessage)return;
        if(currMessage.state != MtrxRoomMessages.NewMessage.SEND_ERROR && currMessage.state != MtrxRoomMessages.NewMessage.SENDING && currMessage.state != MtrxRoomMessages.NewMessage.SENT)
        {
            MtrxRoomMessagesActivity mtrxRoomMessagesActivity = ((MtrxRoomMessagesActivity)context);
            // In search or sub-thread display, a tap reopens the room positioned at this event.
            // Otherwise the message action popup is shown over the current room.
            if(mtrxRoomMessagesActivity.currentDisplay == MtrxRoomMessagesActivity.ACTION_DISPLAY_SEARCH || mtrxRoomMessagesActivity.currentDisplay == MtrxRoomMessagesActivity.ACTION_DISPLAY_SUB_THREAD) NavigateTo.roomMessagesActivityEventId(context, mtrxRoomMessagesActivity.roomId, currMessage.id);
            else MtrxPopupMessageAction.show(mtrxRoomMessagesActivity, currMessage,mtrxRoomMessagesActivity.roomId);
        }
    }

//______________ text message ________________________________________________________________________
    private class RoomMessagesTextViewHolder extends RoomMessagesViewHolder {
        TextView message;
        LinearLayout quoteMessageLayout;
        TextView messageQuote;
        TextView quote_sender_name;
        TextView quote_date_time;
        /**
         * Adds the message text and reply quote views to the shared fields. Encrypted rows use the
         * same layout and leave the quote views untouched.
         */
        RoomMessagesTextViewHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.user_message);
            quoteMessageLayout = itemView.findViewById(R.id.quote_layout);
            messageQuote = itemView.findViewById(R.id.quote_message);
            quote_sender_name = itemView.findViewById(R.id.quote_sender_name);
            quote_date_time = itemView.findViewById(R.id.quote_date_time);
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * String
     * --------------------------------------------------------------------------------------------
     */
    private Spanned formatTextMessage(boolean isNominative, String textMessage){
        // A null text renders as an empty string instead of failing in Html.fromHtml.
        if(textMessage == null)return new SpannedString("");
        // Html.fromHtml treats newlines as plain whitespace, so each one becomes <br> to keep line
        // breaks. For example, "hi\nthere" renders on two lines. The text is parsed as HTML, so
        // tags in it are interpreted.
        textMessage = textMessage.replace("\n", "<br>");
        return Html.fromHtml(textMessage,Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Fills the quote box from the reply and colours its side line from the thread root. Each
     * guard hides the box, so it shows only when the message, thread, reply and root are all
     * present.
     */
    private void setRepliedThreadMessage(Context context, boolean isMyself, MtrxMessage currMessage, TextView quote_sender_name, TextView quote_date_time, TextView messageQuote, LinearLayout quoteMessageLayout){
        if(currMessage == null){
            quoteMessageLayout.setVisibility(View.GONE);
            return;
        }
        if(currMessage.repliedThread == null){
            quoteMessageLayout.setVisibility(View.GONE);
            return;
        }
        if(currMessage.repliedThread.reply == null){
            quoteMessageLayout.setVisibility(View.GONE);
            return;
        }
        if(currMessage.repliedThread.root == null){
            quoteMessageLayout.setVisibility(View.GONE);
            return;
        }
        quote_sender_name.setText(currMessage.repliedThread.reply.displayName);
        // With a long argument, SimpleDateFormat.format treats the timestamp as milliseconds since
        // the epoch.
        quote_date_time.setText(sdfReply.format(currMessage.repliedThread.reply.timestamp));
        messageQuote.setText(formatTextMessage(false,currMessage.repliedThread.reply.content));
        // A fresh drawable is loaded on every bind and then cast to StateListDrawable. Both reply
        // background resources must be selectors whose first item is a layer list with a shape as
        // its first layer.
        quoteMessageLayout.setBackground(ResourcesCompat.getDrawable(context.getResources(), isMyself ? R.drawable.mtrx_background_message_myself_reply :R.drawable.mtrx_background_message_from_reply, context.getTheme()));
        // The root's event id picks the colour, so all replies to the same root share a line
        // colour.
        setReplyLineColor((StateListDrawable) quoteMessageLayout.getBackground(),currMessage.repliedThread.root.eventId);
        quoteMessageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Image Message
     * --------------------------------------------------------------------------------------------
     */
    private class RoomMessagesImageViewHolder extends RoomMessagesViewHolder {
        ImageView image;
        RelativeLayout dot_loader;
        /**
         * Adds the image view and the loading indicator shown while the image downloads.
         */
        RoomMessagesImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.message_image);
            dot_loader = itemView.findViewById(R.id.dot_loader);
        }
    }

    /**
     * Sizes the image box to the original aspect ratio before loading, so the row height is known
     * up front. It then starts the download, or shows a placeholder for local or missing images.
     */
    private void setMessageImageLayout(Context context, MtrxMessage currMessage, boolean showInfo, String dateTime, LinearLayout LinearLayoutMessageTop, TextView message_date, ImageView userAvatar, TextView userName, ImageView image, RelativeLayout dotLoader){
        if(userAvatar != null) {
            addMtrxPopupMemberActions(context,currMessage.senderId, userAvatar);
            Ui.setMtrxAvatar(context, userAvatar, currMessage.urlAvatar,currMessage.senderDisplayName);
        }
        if(userName != null) userName.setText(TextUtils.isEmpty(currMessage.senderDisplayName) ? context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name) : currMessage.senderDisplayName);
        message_date.setText(dateTime);
        LinearLayoutMessageTop.setVisibility(showInfo ? View.VISIBLE : View.GONE);

        // The base box is 180 dp square; one side is then shrunk to keep the original ratio.
        float sizeImageInitial = 180;
        float w = Ui.dpToPx(context,(int) (sizeImageInitial));
        float h = Ui.dpToPx(context,(int) (sizeImageInitial));

        if(currMessage.imageDetail != null && currMessage.imageDetail.originalurl != null && !currMessage.imageDetail.originalurl.startsWith("content://")){
            // Clearing Glide cancels any load still aimed at this reused view, so an older request
            // cannot land in this row.
            Glide.with(context).clear(image);
            if(currMessage.imageDetail.getOriginalW() != null && currMessage.imageDetail.getOriginalH() != null && !currMessage.imageDetail.getOriginalW().equals(currMessage.imageDetail.getOriginalH())){
                //Format Landscape
                if(currMessage.imageDetail.getOriginalW() > currMessage.imageDetail.getOriginalH()){
                    float ratio = currMessage.imageDetail.getOriginalW() / w;
                    h = currMessage.imageDetail.getOriginalH() / ratio;
                    //Format Portrait
                } else {
                    float ratio = currMessage.imageDetail.getOriginalH() / h;
                    w = currMessage.imageDetail.getOriginalW() / ratio;
                }
            }
            // The layout params are changed in place, so requestLayout is needed for the new size
            // to apply.
            image.getLayoutParams().width = Math.round(w);
            image.getLayoutParams().height = Math.round(h);
            image.requestLayout();
            image.setImageResource(R.color.transparent);
            image.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            dotLoader.setVisibility(View.VISIBLE);
            // The loader is passed along so the loading helper can manage it for this view.
            MtrxMediasUtils.loadImage(context, currMessage, image, dotLoader, roomId);
            image.setOnLongClickListener(view -> {
                selectMessageAction(context, currMessage);
                return true;
            });
            // A tap opens the full-screen viewer, keyed by event and room ids; a long press opens
            // the message actions.
            image.setOnClickListener(view -> {
                if(isDetailsMessage)return;
                Bundle bundle = new Bundle();
                bundle.putString("eventId", currMessage.id);
                bundle.putString("roomId", roomId);
                NavigateTo.imageViewerActivity(context, bundle);
            });
        } else {
            Glide.with(context).clear(image);
            image.getLayoutParams().width = Math.round(w);
            image.getLayoutParams().height = Math.round(h);
            image.requestLayout();
            // The placeholder branch also clears both listeners so a reused row cannot open a
            // previous message's image.
            image.setImageResource(R.drawable.ic_image);
            image.setOnLongClickListener(null);
            image.setOnClickListener(null);
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Audio Message
     * --------------------------------------------------------------------------------------------
     */
    public class RoomMessagesAudioViewHolder extends RoomMessagesViewHolder {
        TextView fileName;
        public TextView currentTime;
        public LinearLayout playerlBar;
        public SeekBar seekBar;
        public TextView maxDuration;
        public CheckBox playButton;
        RoomMessagesAudioViewHolder(View itemView) {
            super(itemView);
            playerlBar = itemView.findViewById(R.id.player_bar);
            fileName = itemView.findViewById(R.id.file_name);
            currentTime = itemView.findViewById(R.id.currentTime);
            seekBar = itemView.findViewById(R.id.seek_bar);
            maxDuration = itemView.findViewById(R.id.maxDuration);
            playButton = itemView.findViewById(R.id.play_button);
        }
        /**
         * Example: a duration of 65,400 sets the seek bar max to 65,400 and shows
         * getDurationOnlyNumbers(65); anything under 1000 shows "0:00". Seek progress uses the
         * same units and goes straight to MediaPlayer.seekTo, which takes milliseconds.
         */
        public void initTimeToolBar(int duration){
            playerlBar.setVisibility(View.VISIBLE);
            seekBar.setProgress(0);
            seekBar.setEnabled(true);
            seekBar.setMax(duration);
            currentTime.setText(R.string.mtrx_room_messages_player_timer_default_value);
            String local = duration >= 1000 ? Date.getDurationOnlyNumbers(duration / 1000) : "0:00";
            maxDuration.setText(local);
        }
        /**
         * setChecked does not fire the click listener, so unchecking here does not trigger
         * stopMedia or playMedia.
         */
        public void resetTimeToolBar() {
            playerlBar.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            currentTime.setText(R.string.mtrx_room_messages_player_timer_default_value);
            maxDuration.setText(R.string.mtrx_room_messages_player_timer_default_value);
            playButton.setChecked(false);
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * File Message
     * --------------------------------------------------------------------------------------------
     */
    private class RoomMessagesFileViewHolder extends RoomMessagesViewHolder {
        /**
         * Used for both file and video rows; image is the type icon and fileName the caption.
         */
        ImageView image;
        TextView fileName;
        RoomMessagesFileViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.message_file);
            fileName = itemView.findViewById(R.id.file_name);
        }
    }

    /**
     * Fills the header, shows the name and MIME type, and attaches share and action listeners only
     * once the message has left the pending states.
     */
    private void setMessageFileLayout(Context context, MtrxMessage currMessage, boolean showInfo, String dateTime, LinearLayout LinearLayoutMessageTop, TextView message_date, ImageView userAvatar, TextView userName, ImageView image, TextView fileName){
        if(userAvatar != null) {
            addMtrxPopupMemberActions(context,currMessage.senderId, userAvatar);
            Ui.setMtrxAvatar(context, userAvatar, currMessage.urlAvatar, currMessage.senderDisplayName);
        }
        if(userName != null) userName.setText(TextUtils.isEmpty(currMessage.senderDisplayName)? context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name) : currMessage.senderDisplayName);

        message_date.setText(dateTime);
        LinearLayoutMessageTop.setVisibility(showInfo ? View.VISIBLE : View.GONE);

        MtrxMessage.FileDetail fileDetail = currMessage.fileDetail;
        if(fileDetail != null){
            // Name and MIME type go on two lines, for example "report.pdf" then
            // "(application/pdf)".
            fileName.setText(fileDetail.fileName + "\n(" + fileDetail.mimeType+")");
        }

        // All four listeners are cleared first so a reused holder does not keep listeners from
        // another message, including one that is now pending.
        fileName.setOnClickListener(null);
        image.setOnClickListener(null);
        fileName.setOnLongClickListener(null);
        image.setOnLongClickListener(null);
        //Share this file
        if(currMessage.state != MtrxRoomMessages.NewMessage.SEND_ERROR && currMessage.state != MtrxRoomMessages.NewMessage.SENDING && currMessage.state != MtrxRoomMessages.NewMessage.SENT){
            View.OnClickListener onClickListener =  (View v) ->{
                if(isDetailsMessage)return;
                // Sharing uses the application context instead of the row's context.
                MtrxMediasUtils.shareFile(App.getAppContext(), currMessage, roomId,false);
            };
            fileName.setOnClickListener(onClickListener);
            image.setOnClickListener(onClickListener);

            //Context menu for long touch on event
            View.OnLongClickListener onLongClickListener  = (View v) -> {
                selectMessageAction(context, currMessage);
                return true;
            };
            fileName.setOnLongClickListener(onLongClickListener);
            image.setOnLongClickListener(onLongClickListener);
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Video Message
     * --------------------------------------------------------------------------------------------
     */
    private void setMessageVideoLayout(Context context, MtrxMessage currMessage, boolean showInfo, String dateTime, LinearLayout LinearLayoutMessageTop, TextView message_date, ImageView userAvatar, TextView userName, ImageView image, TextView fileName){
        if(userAvatar != null) {
            addMtrxPopupMemberActions(context,currMessage.senderId, userAvatar);
            Ui.setMtrxAvatar(context, userAvatar, currMessage.urlAvatar, currMessage.senderDisplayName);
        }
        if(userName != null) userName.setText(TextUtils.isEmpty(currMessage.senderDisplayName)? context.getResources().getString(R.string.mtrx_room_messages_unknow_user_name) : currMessage.senderDisplayName);
        message_date.setText(dateTime);
        LinearLayoutMessageTop.setVisibility(showInfo ? View.VISIBLE : View.GONE);

        MtrxMessage.VideoDetail videoDetail = currMessage.videoDetail;
        if(videoDetail != null){
            fileName.setText(videoDetail.fileName + "\n(" + videoDetail.mimeType+")");
        }

        fileName.setOnClickListener(null);
        image.setOnClickListener(null);
        fileName.setOnLongClickListener(null);
        image.setOnLongClickListener(null);
        //Open this video in the viewer
        if(currMessage.state != MtrxRoomMessages.NewMessage.SEND_ERROR && currMessage.state != MtrxRoomMessages.NewMessage.SENDING && currMessage.state != MtrxRoomMessages.NewMessage.SENT){
            View.OnClickListener onClickListener =  (View v) ->{
                if(isDetailsMessage)return;
                // The progress popup is shown before the asynchronous lookup and hidden in both
                // callbacks, so it never stays up.
                PopupLoadInProgress.show((MtrxRoomMessagesActivity) context);
                MtrxMediasUtils.getVideoUrl(context,currMessage, roomId, new MtrxMediasUtils.VideoCallBack() {
                    @Override
                    public void onSuccess(String videoUrl) {
                        PopupLoadInProgress.hide();
                        // An empty URL closes the popup and opens nothing.
                        if(!TextUtils.isEmpty(videoUrl)){
                            Bundle bundle = new Bundle();
                            bundle.putString("url", videoUrl);
                            NavigateTo.videoViewerActivity(context,bundle);
                        }
                    }
                    @Override
                    public void onError(String error) {
                        PopupLoadInProgress.hide();
                    }
                });
            };
            fileName.setOnClickListener(onClickListener);
            image.setOnClickListener(onClickListener);

            //Context menu for long touch on event
            View.OnLongClickListener onLongClickListener  = (View v) -> {
                selectMessageAction(context, currMessage);
                return true;
            };
            fileName.setOnLongClickListener(onLongClickListener);
            image.setOnLongClickListener(onLongClickListener);
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Section system
     * --------------------------------------------------------------------------------------------
     */
    private class RoomMessagesSystemViewHolder extends RoomMessagesViewHolder {
        TextView message;
        RoomMessagesSystemViewHolder(View itemView) {
            super(itemView);
            // System rows add only the message text to the shared fields.
            message = itemView.findViewById(R.id.user_message);
        }
    }

    /**
     * Default viewHolder
     */
    private class RoomMessagesViewHolder extends RecyclerView.ViewHolder {
        LinearLayout message_line;
        LinearLayout layoutBackground;
        LinearLayout messageTop;
        LinearLayout messageTopMyself;
        TextView messageDateMyself;
        ImageView userAvatar;
        TextView userName;
        TextView messageDate;
        TextView messageSending;
        RoomMessagesViewHolder(View itemView) {
            super(itemView);
            message_line = itemView.findViewById(R.id.message_line);
            layoutBackground = itemView.findViewById(R.id.layout_background);
            messageTop = itemView.findViewById(R.id.message_top);
            messageTopMyself = itemView.findViewById(R.id.message_top_myself);
            messageDateMyself = itemView.findViewById(R.id.message_date_myself);
            userAvatar = itemView.findViewById(R.id.user_avatar);
            userName = itemView.findViewById(R.id.user_name);
            messageDate = itemView.findViewById(R.id.message_date);
            messageSending = itemView.findViewById(R.id.sending);
        }
    }

    /**
     * Header rows share no views with message rows, so this holder extends ViewHolder directly.
     */
    private class RoomMessagesHeaderViewHolder extends RecyclerView.ViewHolder {
        LinearLayout headerDateTimeMessageSeparator;
        TextView dateTime;
        RoomMessagesHeaderViewHolder(View itemView) {
            super(itemView);
            dateTime = itemView.findViewById(R.id.header_date_time);
            headerDateTimeMessageSeparator = itemView.findViewById(R.id.header_date_time_message_separator);
        }
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Set Layout background message
     * --------------------------------------------------------------------------------------------
     */
    private void setBackgroundLayout(Context context, boolean isMyself,LinearLayout layoutBackground, boolean layoutVisibility, short state, TextView messageSending)
    {
        // New params on each bind let a reused holder switch sides. Own bubbles get start 112 dp,
        // end 16 dp and END gravity; others get 64 dp, 58 dp and START. The top margin of 16 is in
        // raw pixels, not passed through dpToPx.
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Ui.dpToPx(context, isMyself ? 112 : 64), 16, Ui.dpToPx(context, isMyself ? 16 : 58), 0);
        params.gravity = isMyself ? Gravity.END : Gravity.START;
        layoutBackground.setLayoutParams(params);
        // Skipped when layoutVisibility is true, so image rows keep their layout's background.
        if(!layoutVisibility) layoutBackground.setBackground(ResourcesCompat.getDrawable(context.getResources(), isMyself ? R.drawable.mtrx_background_message_myself :R.drawable.mtrx_background_message_from, context.getTheme()));
        // Others' bubbles are always enabled; own ones only at ROUNDTRIP_COMPLETE or state -1. A
        // disabled bubble shows its selector's disabled state, and taps on it do not fire its
        // click listener.
        layoutBackground.setEnabled(!isMyself || state == MtrxRoomMessages.NewMessage.ROUNDTRIP_COMPLETE || state == -1);
        if(messageSending != null){
            // The label shows only in the three pending states: the failure text for SEND_ERROR
            // and the sending text for SENDING and SENT.
            messageSending.setText( state == MtrxRoomMessages.NewMessage.SEND_ERROR ? R.string.mtrx_message_not_sending :R.string.mtrx_message_sending);
            messageSending.setVisibility( state == MtrxRoomMessages.NewMessage.SEND_ERROR || state == MtrxRoomMessages.NewMessage.SENDING || state == MtrxRoomMessages.NewMessage.SENT ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * --------------------------------------------------------------------------------------------
     * Set lines and color layout
     * --------------------------------------------------------------------------------------------
     */
    private void setReplyLineColor(StateListDrawable background, String userId){
        // Recolours the first layer of the first state of a reply background. A null id leaves the
        // drawable's default colour.
        if(userId == null)return;
        // mutate gives this drawable its own state, so the colour change does not leak to other
        // views built from the same resource.
        background.mutate();
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState)
                background.getConstantState();

        if(drawableContainerState != null){
            LayerDrawable layerDrawable = (LayerDrawable)drawableContainerState.getChildren()[0];
            GradientDrawable gradientDrawable = (GradientDrawable)layerDrawable.getDrawable(0);
            ColorPalette palette = ColorPalette.COLORS;
            // Only the part before the first colon picks the colour; for example "a:b" uses "a".
            // An id without a colon is used whole, so equal keys always get equal colours.
            if(userId.contains(":")) {
                String[] userIdSplitter = userId.split(":");
                gradientDrawable.setColor(palette.getColor(userIdSplitter[0]));
            } else {
                gradientDrawable.setColor(palette.getColor(userId));
            }
        }
    }

    /**
     * Highlight text
     */
    private Spannable highlightHashTag(Context context,Spanned text) {
        // Encrypted rooms get a plain copy with no clickable hashtags.
        if(isRoomEncrypted) return new SpannableString(text);
        Spannable span = new SpannableString(text);
        // Matches # followed by letters, digits, underscores or hyphens. For example, "see
        // #build_2-x now" gets one span over "#build_2-x"; a lone "#" matches nothing.
        Pattern hashTags = Pattern.compile("#([A-Za-z0-9_-]+)");
        Matcher matcher = hashTags.matcher(span);
        int hashTagColor = ContextCompat.getColor(context, R.color.yellow);
        while (matcher.find()) {
            span.setSpan(new ClickableSpan() {
                             @Override
                             public void onClick(View widget) {
                                 Spanned spanned = (Spanned)((TextView)widget).getText();
                                 // The span reads its own bounds from the widget's current text,
                                 // so the search term keeps the "#", as in "#build_2-x".
                                 String stringSearch = spanned.subSequence(spanned.getSpanStart(this),spanned.getSpanEnd(this)).toString();
                                 ((MtrxRoomMessagesActivity)context).searchText(stringSearch);
                             }

                             @Override
                             public void updateDrawState(TextPaint ds) {
                                 // linkColor is set before super because ClickableSpan's default
                                 // draw state colours the text and underline from linkColor.
                                 ds.linkColor = hashTagColor; // to change color of underline for link
                                 super.updateDrawState(ds);
                             }
                         }, matcher.start(),
                    matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return span;
    }
    private Spannable highlightSearchText(Context context, Spanned text, String search) {
        // Matches are found in lowercased copies of text and query, and the spans go on the
        // original text at the same offsets. Example: query "Cat" in "A cat and a CAT" highlights
        // offsets 2 to 5 and 12 to 15.
        Spannable span = new SpannableString(text);
        int backgroundColor = ContextCompat.getColor(context, R.color.yellow);
        int foregroundColor = ContextCompat.getColor(context, R.color.black);
        // The search text is matched literally
        Pattern pattern = Pattern.compile(Pattern.quote(search.toLowerCase()));
        Matcher matcher = pattern.matcher(span.toString().toLowerCase());
        while (matcher.find()) {
            // Each match gets a background and a foreground span so the highlight stays readable
            // on dark and light bubbles alike.
            span.setSpan(new BackgroundColorSpan(backgroundColor), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(foregroundColor), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    private void addMtrxPopupMemberActions(Context context, String memberId, View view){
        // With a null member id or view no listener is set, and any listener already on the view
        // stays.
        if(memberId != null && view != null) view.setOnClickListener(v -> {
            if(isDetailsMessage)return;
            ((MtrxRoomMessagesActivity)context).getMtrxPopupMemberActions().setPopupMenu(memberId, ((MtrxRoomMessagesActivity)context));
        });
    }
}
