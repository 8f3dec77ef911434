// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** A message found by a search. */
public class SearchMatchInstantMessage extends ConversationMessage {
    SearchMatchInstantMessage(InstantMessageParticipant participant, long utcTimeStamp) {
        super(ConversationMessageType.SearchMatchInstantMessage, participant, utcTimeStamp);
    }

    @Override
    public void AcceptVisitor(ConversationMessageVisitor visitor) {
        visitor.visit(this);
    }
}
