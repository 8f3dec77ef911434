// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.global.StringVector;

public class ConversationObserver {
    public void OnCapabilitiesChanged() {
    }

    public void OnConversationIdChanged() {
    }

    public void OnConversationNameChanged() {
    }

    public void OnEscalationInviteChanged() {
    }

    public void OnLocalMediaStateChanged() {
    }

    public void OnMultiPartyChanged() {
    }

    public void OnParticipantsChanged(ContactVector addedParticipants, ContactVector removedParticipants) {
    }

    public void OnSubConversationsChanged(StringVector addedSubConversations, StringVector removedSubConversations) {
    }
}
