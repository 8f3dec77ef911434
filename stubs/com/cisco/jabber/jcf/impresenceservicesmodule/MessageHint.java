// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A short summary of a message, as pushed to the device or kept as a room's last message. */
public class MessageHint {
    private final MessageHintType type;
    private final String roomUri;
    private final String roomTitle;
    private final boolean p2pChat;
    private final String messageId;
    private final String senderId;
    private final String senderName;
    private final String text;
    private final int fileCount;
    private final boolean selfMentioned;
    private final boolean failed;

    MessageHint(MessageHintType type, String roomUri, String roomTitle, boolean p2pChat, String messageId, String senderId,
                String senderName, String text, int fileCount, boolean selfMentioned, boolean failed) {
        this.type = type;
        this.roomUri = roomUri;
        this.roomTitle = roomTitle;
        this.p2pChat = p2pChat;
        this.messageId = messageId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.text = text;
        this.fileCount = fileCount;
        this.selfMentioned = selfMentioned;
        this.failed = failed;
    }

    public MessageHintType getType() {
        return type;
    }

    public String getRoomUri() {
        return roomUri;
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    public boolean getIsP2PChat() {
        return p2pChat;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getText() {
        return text;
    }

    public int getFileCount() {
        return fileCount;
    }

    public boolean getIsSelfMentioned() {
        return selfMentioned;
    }

    public boolean getIsFailed() {
        return failed;
    }
}
