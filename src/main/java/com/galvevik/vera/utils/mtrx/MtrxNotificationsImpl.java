package com.galvevik.vera.utils.mtrx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.mtrxwrapper.MtrxLiveEvents;
import com.galvevik.vera.mtrxwrapper.MtrxRoomSummary;
import com.galvevik.vera.mtrxwrapper.api.MtrxNotifications;
import com.galvevik.vera.mtrxwrapper.models.MemberHeader;
import com.galvevik.vera.mtrxwrapper.models.MtrxInvitation;
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.mtrxwrapper.models.MtrxSettings;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.notifications.NotificationShower;

import java.util.ArrayList;
import java.util.List;

public class MtrxNotificationsImpl implements MtrxNotifications {
    @Override
    public void reset() {
        Logger.in();
        App.getAppContext().getSharedPreferences("savedlogs", Context.MODE_PRIVATE).edit().clear().apply();
        Log.setMtrxNewInvites(0, true);
        Log.setMtrxUnreadMessages(0, true);
        NotificationShower.removeNotification(App.getAppContext(), 628);
        NotificationShower.removeNotification(App.getAppContext(), 627);
    }

    @Override
    public void setUnreadMessagesCounter(int total) {
        if (Log.getMtrxUnreadMessages() != total) {
            Log.setMtrxUnreadMessages(total, true);
            Log.fetch(App.getAppContext(), false);
        }
    }

    @Override
    public void setUnreadInvitesCounter(int total) {
        if (Log.getMtrxNewInvites() != total) {
            Log.setMtrxNewInvites(total, true);
            Log.fetch(App.getAppContext(), false);
        }
    }

    private static void extractContentLatestMessage(NotificationSummary.NotificationData data,
                                                    MtrxMessage message,
                                                    String senderName) {
        if (message == null) {
            return;
        }

        if (TextUtils.isEmpty(senderName)) {
            senderName = App.getAppContext().getResources().getString(R.string.mtrx_room_messages_unknow_user_name);
        }

        String messageBody = "";
        Resources resources = App.getAppContext().getResources();
        switch (message.type) {
            // text messages
            case MtrxMessage.TYPE_TEXT:
            case MtrxMessage.TYPE_TEXT_REPLIED: {
                messageBody = message.text;
                break;
            }
            // media messages
            case MtrxMessage.TYPE_IMAGE: {
                messageBody = resources.getString(R.string.mtrx_rooms_last_event_image);
                break;
            }
            case MtrxMessage.TYPE_AUDIO: {
                messageBody = resources.getString(R.string.mtrx_rooms_last_event_audio);
                break;
            }
            case MtrxMessage.TYPE_VIDEO: {
                messageBody = resources.getString(R.string.mtrx_rooms_last_event_video);
                break;
            }
            case MtrxMessage.TYPE_ENCRYPTED: {
                messageBody = resources.getString(R.string.mtrx_room_messages_encrypted_message);
                break;
            }
            case MtrxMessage.TYPE_FILE: {
                messageBody = resources.getString(R.string.mtrx_rooms_last_event_file);
                break;
            }
            // system events
            case MtrxMessage.TYPE_SYSTEM: {
                if (message.systemDetail == null) {
                    messageBody = resources.getString(R.string.mtrx_rooms_last_event_default_system);
                }
                break;
            }
        }
        data.content = App.getAppContext().getResources()
                .getString(R.string.mtrx_notification_new_messages_last_message, senderName, messageBody);
        data.ts = message.timestamp;
    }

    private void saveCounters(NotificationSummary summary, SharedPreferences prefs) {
        // mechanism save current unread counter and compare to the next one coming
        prefs.edit().putInt("mtrxMsgs", summary.newUnread).apply();
        // mechanism save current hightlight counter and compare to the next one coming
        prefs.edit().putInt("mtxHighlights", summary.newHigtlight).apply();
        // mechanism save current invite counter and compare to the next one coming
        prefs.edit().putInt("mtrxI", summary.newInvite).apply();
    }

    /**
     * Indicates we should format the notification data to be display : title and body text.
     * Add check if we should add the notification following the room notifications settings
     *
     * @param summary
     * @param room
     * @param senderName
     */
    private NotificationSummary.NotificationData formatNotificationData(MtrxRoomSummary.SummaryData summary,
                                                                        MtrxRoom room,
                                                                        String senderName) {

        boolean hasToBeDisplayed = false;
        int notificationSettings = MtrxSettings.getNotificationsType(App.getAppContext(), summary.roomId);
        // following the room user settings for notifications
        if (notificationSettings == 1) {
            if (room.isEncrytped) {
                // 1 - encrypted room: only a mention of the user is displayed
                if (summary.notificationCount > 0) {
                    MtrxMessage latestMessage = room.getLatestEvent();
                    Logger.d("Mention ? " + latestMessage.text + " " + MtrxRoomSummary.getDisplayName());
                    // check content message mention
                    if (latestMessage.text != null && latestMessage.text.contains("@")) {
                        String myName = MtrxRoomSummary.getDisplayName();
                        if (latestMessage.text.contains("@" + myName)) {
                            Logger.d("Mention message detected!");
                            hasToBeDisplayed = true;
                        }
                    }
                }
            } else {
                // 2 - for not encrypted room we check the highlights
                if (summary.highlightCount > 0) {
                    hasToBeDisplayed = true;
                }
            }
        }

        // 3 - for Noisy notifications
        if (summary.notificationCount > 0 && notificationSettings == 0) {
            hasToBeDisplayed = true;
        }

        NotificationSummary.NotificationData notificationData = null;
        // for other type of notifications  we do not add any notification
        // by default we display the title of the notification.
        if (hasToBeDisplayed) {
            notificationData = new NotificationSummary.NotificationData();
            notificationData.title = App.getAppContext().getResources()
                    .getString(R.string.mtrx_notification_new_messages_detail, summary.notificationCount, room.name);
            notificationData.roomID = room.roomId;
            // for the showed room we indicate we display the last message content
            MtrxMessage latestMessage = room.getLatestEvent();
            Logger.d("last message to display " + latestMessage.text);
            extractContentLatestMessage(notificationData, latestMessage, senderName);
        }

        return notificationData;
    }

    /**
     * Get the current messages knew by the SDK.
     */
    @Override
    public void computeNewEvents(final MtrxLiveEvents events) {
        List<MtrxRoomSummary.SummaryData> summariesForDB = MtrxRoomSummary.roomSummaryList();
        SharedPreferences prefs = App.getAppContext().getSharedPreferences("savedlogs", Context.MODE_PRIVATE);
        NotificationSummary summary = new NotificationSummary();
        // get the unread messages/invites
        // find all room to display
        int invitesCount = 0;
        int unreadCount = 0;
        int highlightCount = 0;
        for (MtrxRoomSummary.SummaryData currentRoom : summariesForDB) {
            unreadCount += currentRoom.notificationCount;
            if (currentRoom.isInvited) {
                invitesCount++;
            }
            highlightCount+= currentRoom.highlightCount;
            // search the related room model
            MtrxRoom room = MtrxRooms.getRoom(currentRoom.roomId);
            boolean hasToBeDisplayed = room != null && (room.name != null) && events.containsKey(room.roomId);
            if (hasToBeDisplayed) {
                // avoid to fill the notification drawer in case the incoming notification it that same!
                String eventid =  events.getEventId(room.roomId);
                MemberHeader sender = room.getMember(events.getSender(room.roomId));
                // set empty name in case the sender name is not set
                String name = "";
                if (sender != null) {
                    name = sender.name;
                }
                boolean canDisplay = false;
                // check chunkEvent has already displayed in this notification drawer
                if (!TextUtils.isEmpty(eventid)
                        && prefs.getString("room" + room.roomId, "").equals(eventid)) {
                    Logger.d("Already displayed a previous chunk!");
                    canDisplay = false;
                } else if (!TextUtils.isEmpty(eventid)) {
                    prefs.edit().putString("room" + room.roomId,eventid).apply();
                    canDisplay = true;
                }
                // check canDisplay again - we do not display twice notification that same!
                if (canDisplay) {
                    Logger.d("roomName hightlight ? " + room.name + " " + currentRoom.highlightCount + " notif " + currentRoom.notificationCount);
                    int lastHighlight = currentRoom.notificationCount;
                    boolean refresh = currentRoom.isInvited;
                    NotificationSummary.NotificationData data = formatNotificationData(currentRoom, room, name);
                    if (null != data) {
                        summary.notificationDataList.add(data);
                    }
                }
            }

            if (currentRoom.isInvited) {
                if (currentRoom.stateData != null) {
                    Logger.d("Invitation Received! name " + currentRoom.stateData.name + " roomid " + currentRoom.stateData.roomId + " alias " + currentRoom.stateData.canonicalAlias
                            + "algo " + currentRoom.stateData.algorithm + " " + currentRoom.stateData.history_visibility
                            + " " + currentRoom.stateData.visibility
                    );
                }

                String display = "NA";
                if (currentRoom.stateData != null) {
                    if (currentRoom.stateData.canonicalAlias != null) {
                        display = currentRoom.stateData.canonicalAlias;
                    }
                }
                Logger.d("Invited " + display);
                if (MtrxInvitation.isAutoAcceptRoom(display)) {
                    MtrxInvitation.autoAccept(currentRoom.roomId, display, currentRoom.name);
                    continue;
                }

                summary.newInvite++;
            }
        }
        // get the stored invites/unreadmessages
        int lastInvites = prefs.getInt("mtrxI", 0);
        saveCounters(summary, prefs);
        // update the invites notification
        if (Log.getMtrxNewInvites() != invitesCount) {
            Log.setMtrxNewInvites(invitesCount, true);
            Log.fetch(App.getAppContext(), false);
        }
        // notify invites
        displayNotificationInvitations(lastInvites, summary.newInvite);

        int currentUnread = unreadCount + highlightCount;
        boolean refresh = ((currentUnread == 0));
        summary.newUnread = currentUnread;

        // update the unread messages notification
        if (Log.getMtrxUnreadMessages() != unreadCount) {
            Log.setMtrxUnreadMessages(unreadCount, true);
            Log.fetch(App.getAppContext(), false);
        }
        // notify messages
        displayNotificationMessages(summary, refresh);
    }

    private void displayNotificationInvitations(int lastImcomming, int newIncomming) {

        // did we have previous invites
        if (newIncomming == 0 && lastImcomming != 0) {
            NotificationShower.removeNotification(App.getAppContext(), 627);
            return;
        }

        if (lastImcomming >= newIncomming) {
            return;
        }

        String notificationMessage = newIncomming == 1
                ? App.getAppContext().getString(R.string.mtrx_notification_new_invitation)
                : String.format(App.getAppContext().getString(R.string.mtrx_notification_new_invitations), newIncomming);

        NotificationShower.showNotificationChannelMessage(627,
                notificationMessage, "",
                new Intent(App.getAppContext(), MtrxMainActivity.class));
    }

    /**
     * notify new exchanged messages
     */
    private void displayNotificationMessages(NotificationSummary summary, boolean refresh) {

        if (refresh) {
            NotificationShower.removeNotification(App.getAppContext(), 628);
            return;
        }

        // do not display notification while in the conversation
        if (MtrxRoomMessagesActivity.isActivityForeground()) {
            return;
        }

        if (null == summary.notificationDataList || summary.notificationDataList.isEmpty()) {
            return;
        }

        String unreadMessage =
                summary.newUnread == 1 ? App.getAppContext().getString(R.string.mtrx_notification_new_message_unread)
                        :
                        String.format(App.getAppContext().getString(R.string.mtrx_notification_new_messages_unread), summary.newUnread);
        // create one group notificatio for each room to display
        List notifications = new ArrayList<>();
        for (NotificationSummary.NotificationData data : summary.notificationDataList) {

            if (!TextUtils.isEmpty(data.title) && !TextUtils.isEmpty(data.content)) {
                Intent intent = new Intent(App.getAppContext(), MtrxRoomMessagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle args = new Bundle();
                args.putString("ROOM_ID", data.roomID);
                args.putInt("ACTION", MtrxRoomMessagesActivity.ACTION_DISPLAY_ROOM);
                intent.putExtras(args);
                Logger.d("Add to group message " + data.title + " " + data.content);
                notifications.add(NotificationShower.buildGroupNotification(R.string.notification_channel_messages,
                        data.roomID,
                        data.title, data.content,data.ts,intent));
                // start activity when user is focusing the notification
                NotificationShower.showNotificationChannelMessagesGrouped(628,
                        R.string.notification_channel_messages,
                        notifications,
                        unreadMessage, unreadMessage,
                        new Intent(App.getAppContext(), MtrxMainActivity.class));
            }
        }
    }

    static class NotificationSummary {
        int previousUnread;
        int newUnread;
        int previousHightLight;
        int newHigtlight;
        int previousInvite;
        int newInvite;
        String roomsInvolved;
        boolean isTriggerMention;
        boolean isTriggerAll;
        List<NotificationData> notificationDataList;

        NotificationSummary() {
            previousUnread = 0;
            newUnread = 0;
            previousHightLight = 0;
            newHigtlight = 0;
            previousInvite = 0;
            newInvite = 0;
            roomsInvolved = "";
            isTriggerMention = false;
            isTriggerAll = false;
            notificationDataList = new ArrayList<>();
        }

        @Override
        public String toString() {
            StringBuilder data = new StringBuilder(super.toString());
            data
                    .append("[previousUnread " + previousUnread + "]")
                    .append("[newUnread " + newUnread + "]")
                    .append("[previousHightLight " + previousHightLight + "]")
                    .append("[newHigtlight " + newHigtlight + "]")
                    .append("[previousInvite " + previousInvite + "]")
                    .append("[newInvite " + newInvite + "]")
                    .append("[isTriggerMention " + isTriggerMention + "]")
                    .append("[isTriggerAll " + isTriggerAll + "]");
            return data.toString();

        }

        /**
         * Notification event
         */
        static class NotificationData {
            String title;
            String content;
            String roomID;
            long ts;

            NotificationData() {
                title = "";
                content = "";
                roomID = "";
                ts = 0;
            }

            @Override
            public String toString() {
                StringBuilder data = new StringBuilder(super.toString());
                data
                        .append("[title " + title + "]")
                        .append("[content " + content + "]")
                        .append("[roomID " + roomID + "]");
                return data.toString();
            }
        }
    }

}
