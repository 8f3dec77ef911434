// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A room message that matched a chat filter. */
public class FilterMatchInstantMessage extends ConversationMessage {
    private final String messageUID;
    private final String richText;
    private final String roomJID;
    private final String roomName;

    FilterMatchInstantMessage(InstantMessageParticipant participant, long utcTimeStamp, String messageUID, String richText,
                              String roomJID, String roomName) {
        super(ConversationMessageType.FilterMatchInstantMessage, participant, utcTimeStamp);
        this.messageUID = messageUID;
        this.richText = richText;
        this.roomJID = roomJID;
        this.roomName = roomName;
    }

    @Override
    public void AcceptVisitor(ConversationMessageVisitor visitor) {
        visitor.visit(this);
    }

    public String getMessageUID() {
        return messageUID;
    }

    public String getRichText() {
        return richText;
    }

    public String getRoomJID() {
        return roomJID;
    }

    public String getRoomName() {
        return roomName;
    }
}
