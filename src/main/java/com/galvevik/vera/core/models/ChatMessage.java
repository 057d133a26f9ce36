package com.galvevik.vera.core.models;

/**
 * One message of a conversation (ChatMessages).
 */
public class ChatMessage {

    public String id;
    /**
     * The conversation: the contact id of the other party.
     */
    public String threadID;
    /**
     * "Sended" for a message of the user, "Received" for one of the other party.
     */
    public String eventType;
    /**
     * Milliseconds since the epoch.
     */
    public String creationTimeStamp;
    public String messageContent;
}
