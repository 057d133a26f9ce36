package com.galvevik.vera.core.models;

/**
 * A conversation of the text messages (chat or SMS), as the list of conversations shows it: who
 * it is with, its last message and how many messages are unread. Read from the server
 * (GET messaging/ChatThread, TextMessages).
 */
public class TextMessage implements HistoryItemInterface {

    /**
     * Someone the conversation is with: a user of the enterprise (remoteContactID "IUser-…"), or
     * a number reached by SMS.
     */
    public static class Remote {
        public String remoteContactID;
        public String remoteLabel;
        /**
         * The name shown beside each message of the conversation.
         */
        public String label;
        public String remoteUrlPhoto;
        public String smsNumber;
    }

    public String threadID;
    public Remote[] remotes;
    /**
     * The last message.
     */
    public String messageContent;
    /**
     * When the last message was sent, in milliseconds since the epoch.
     */
    public String creationTimeStamp;
    public int unreadMessageCount;

    @Override
    public String getIdentifier() {
        return threadID;
    }

    @Override
    public String getTimeStamp() {
        return creationTimeStamp;
    }

    @Override
    public boolean getRead() {
        return unreadMessageCount <= 0;
    }
}
