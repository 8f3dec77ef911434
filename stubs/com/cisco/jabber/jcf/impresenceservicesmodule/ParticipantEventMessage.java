// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A participant joined or left; getParticipant is who acted, getObjectParticipant who it concerns. */
public class ParticipantEventMessage extends ConversationMessage {
    private final InstantMessageParticipant objectParticipant;
    private final ParticipantEventMessageType eventType;

    ParticipantEventMessage(InstantMessageParticipant participant, long utcTimeStamp, InstantMessageParticipant objectParticipant,
                            ParticipantEventMessageType eventType) {
        super(ConversationMessageType.ParticipantEventMessage, participant, utcTimeStamp);
        this.objectParticipant = objectParticipant;
        this.eventType = eventType;
    }

    @Override
    public void AcceptVisitor(ConversationMessageVisitor visitor) {
        visitor.visit(this);
    }

    public InstantMessageParticipant getObjectParticipant() {
        return objectParticipant;
    }

    public ParticipantEventMessageType getEventType() {
        return eventType;
    }
}
