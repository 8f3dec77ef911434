// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.ContactVector;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat conversation seen by the conference side: its participants, an invite to a conference the far end
 * started, and the conference this side escalated to.
 */
public class Conversation {
    private final ConversationService service;
    private final long conversationId;
    private final ContactVector participants;
    private final ConversationCapabilities capabilities = new ConversationCapabilities();
    private final List<ConversationObserver> observers = new ArrayList<>();
    private ConferenceEscalationInvite escalationInvite;
    private ConferenceEscalationType escalatedTo;

    Conversation(ConversationService service, long conversationId, ContactVector participants) {
        this.service = service;
        this.conversationId = conversationId;
        this.participants = participants;
    }

    public long getConversationId() {
        return conversationId;
    }

    public ContactVector getParticipants() {
        return participants;
    }

    public ConversationCapabilities getCapabilities() {
        return capabilities;
    }

    public ConferenceEscalationInvite getEscalationInvite() {
        return escalationInvite;
    }

    public void addObserver(ConversationObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ConversationObserver observer) {
        observers.remove(observer);
    }

    /**
     * Starts a conference of this type, or joins the one an invite of this type named.
     */
    public void EscalateToConference(ConferenceEscalationType type) {
        escalatedTo = type;
        if (escalationInvite != null && escalationInvite.getTypeOfEscalatedConference() == type) {
            escalationInvite = null;
            for (ConversationObserver observer : new ArrayList<>(observers)) {
                observer.OnEscalationInviteChanged();
            }
        }
        for (ConversationObserver observer : new ArrayList<>(observers)) {
            observer.OnLocalMediaStateChanged();
        }
        refreshCapabilities();
    }

    void receiveInvite(ConferenceEscalationInvite invite) {
        escalationInvite = invite;
        for (ConversationObserver observer : new ArrayList<>(observers)) {
            observer.OnEscalationInviteChanged();
        }
        refreshCapabilities();
    }

    void refreshCapabilities() {
        ConferenceEscalationType invited = escalationInvite != null
                ? escalationInvite.getTypeOfEscalatedConference() : null;
        BridgeConferencingState bridge;
        if (invited == ConferenceEscalationType.Bridge || escalatedTo == ConferenceEscalationType.Bridge) {
            bridge = BridgeConferencingState.JoinConference;
        } else if (service.getCapabilities().getBridgeConferencing() && !service.getUserBridgeUri().isEmpty()
                && service.getCapabilities().getBridgeConferencingEnabledByUser()) {
            bridge = BridgeConferencingState.CreateConference;
        } else {
            bridge = BridgeConferencingState.Disabled;
        }
        WebExConferencingState web;
        if (invited == ConferenceEscalationType.WebEx || escalatedTo == ConferenceEscalationType.WebEx) {
            web = WebExConferencingState.JoinConference;
        } else if (service.isWebConferencingAvailable()) {
            web = WebExConferencingState.CreateConference;
        } else {
            web = WebExConferencingState.Disabled;
        }
        if (capabilities.update(bridge, web)) {
            for (ConversationObserver observer : new ArrayList<>(observers)) {
                observer.OnCapabilitiesChanged();
            }
        }
    }
}
