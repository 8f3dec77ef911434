// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

/** The app overrides the visit methods for the message kinds it handles. */
public class ConversationMessageVisitor {
    public void visit(InstantMessage instantMessage) {
    }

    public void visit(IMCommandMessage imCommandMessage) {
    }

    public void visit(InformationMessage informationMessage) {
    }

    public void visit(AdvancedFileMessage advancedFileMessage) {
    }

    public void visit(ParticipantEventMessage participantEventMessage) {
    }

    public void visit(FilterMatchInstantMessage filterMatchInstantMessage) {
    }

    public void visit(SearchMatchInstantMessage searchMatchInstantMessage) {
    }
}
