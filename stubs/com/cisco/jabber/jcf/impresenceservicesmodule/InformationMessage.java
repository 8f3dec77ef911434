// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A notice in a conversation (room created, title changed, sending failed, ...). */
public class InformationMessage extends ConversationMessage {
    private final InformationMessageType informationType;
    private final String chatTitle;

    InformationMessage(InstantMessageParticipant participant, long utcTimeStamp, InformationMessageType informationType, String chatTitle) {
        super(ConversationMessageType.InformationMessage, participant, utcTimeStamp);
        this.informationType = informationType;
        this.chatTitle = chatTitle;
    }

    @Override
    public void AcceptVisitor(ConversationMessageVisitor visitor) {
        visitor.visit(this);
    }

    public InformationMessageType getInformationType() {
        return informationType;
    }

    public String getChatTitle() {
        return chatTitle;
    }
}
