/*
 * Captures a participant event message for later reading. Visit stores the acting participant's
 * contact and display name, the event type, and, when present, the object participant's contact
 * and name. Only the acting contact and the event type are exposed through getters.
 */
package app.chat.messages;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessageVisitor;
import com.cisco.jabber.jcf.impresenceservicesmodule.InstantMessageParticipant;
import com.cisco.jabber.jcf.impresenceservicesmodule.ParticipantEventMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.ParticipantEventMessageType;

public class ParticipantEventVisitor extends ConversationMessageVisitor {
    private Contact participantContact;
    private String participantName;
    private ParticipantEventMessageType eventType;
    private Contact objectContact;
    private String objectName;


    public Contact getParticipantContact() {
        return participantContact;
    }

    public ParticipantEventMessageType getEventType() {
        return eventType;
    }

    @Override
    public void visit(ParticipantEventMessage message) {
        // The acting participant is read without a null check, so visit expects every event
        // message to carry one.
        participantContact = message.getParticipant().getContact();

        InstantMessageParticipant objectParticipant = message.getObjectParticipant();
        // Without an object participant, the object fields keep whatever an earlier visit stored.
        if(objectParticipant != null) {
            objectContact = objectParticipant.getContact();
            objectName = objectParticipant.getDisplayName();
        }
        eventType = message.getEventType();
        participantName = message.getParticipant().getDisplayName();
    }
}
