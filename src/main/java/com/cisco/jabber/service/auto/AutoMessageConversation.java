/*
 * Holds one conversation's data for an Android Auto notification: its id, the participant name
 * used as both title and sender, and the message texts. The list reference is stored as passed in,
 * and the timestamp is taken once, at construction.
 */
package com.cisco.jabber.service.auto;

import java.util.List;

class AutoMessageConversation {
    private final String conversationId;
    private final List<String> messages;
    private final String participantName;
    /**
     * Wall-clock milliseconds at construction. createMessagingStyle gives this same time to every
     * message in the conversation.
     */
    private final long timestamp;

    AutoMessageConversation(String conversationId, String participantName, List<String> messages) {
        this.conversationId = conversationId;
        this.participantName = participantName;
        this.messages = messages;
        timestamp = System.currentTimeMillis();
    }

    public String getConversationId() {
        return conversationId;
    }

    public List<String> getMessages() {
        return messages;
    }

    public String getParticipantName() {
        return participantName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Prints the whole message list, so the string grows with the number of messages.
        return "[AutoMessageConversation: conversationId=" + conversationId + ", participantName=" + participantName
                + ", messages=" + messages + ", timestamp=" + timestamp + "]";
    }
}
