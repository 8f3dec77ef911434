// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.conversationservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the conversations that can be escalated to a conference and the user's own bridge settings.
 * Conversations and invites from other people come in through TelephonyServerSide.
 */
public class ConversationService {
    private final List<ConversationServiceObserver> observers = new ArrayList<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final ConversationServiceCapabilities capabilities = new ConversationServiceCapabilities(this);
    private String userBridgeUri = "";
    private String userBridgeHostPIN = "";
    private String userBridgeGuestPIN = "";
    private boolean webConferencingAvailable;
    private long nextConversationId = 1;

    public ConversationService() {
    }

    public void addObserver(ConversationServiceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ConversationServiceObserver observer) {
        observers.remove(observer);
    }

    public ConversationServiceCapabilities getCapabilities() {
        return capabilities;
    }

    public ConversationVector getConversations() {
        return new ConversationVector(conversations);
    }

    public String getUserBridgeUri() {
        return userBridgeUri;
    }

    public void setUserBridgeUri(String uri) {
        String value = uri != null ? uri : "";
        if (value.equals(userBridgeUri)) {
            return;
        }
        userBridgeUri = value;
        for (ConversationServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnUserBridgeUriChanged();
        }
        capabilitiesChanged();
    }

    public String getUserBridgeHostPIN() {
        return userBridgeHostPIN;
    }

    public void setUserBridgeHostPIN(String pin) {
        String value = pin != null ? pin : "";
        if (value.equals(userBridgeHostPIN)) {
            return;
        }
        userBridgeHostPIN = value;
        for (ConversationServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnUserBridgeHostPINChanged();
        }
    }

    public String getUserBridgeGuestPIN() {
        return userBridgeGuestPIN;
    }

    public void setUserBridgeGuestPIN(String pin) {
        String value = pin != null ? pin : "";
        if (value.equals(userBridgeGuestPIN)) {
            return;
        }
        userBridgeGuestPIN = value;
        for (ConversationServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnUserBridgeGuestPINChanged();
        }
    }

    /**
     * Starts a new conversation with these people and escalates it to a conference of the given type.
     */
    public void InitiateConference(StringVector participantUris, String displayName, ConferenceEscalationType type) {
        ContactVector participants = new ContactVector();
        for (int i = 0; i < participantUris.size(); i++) {
            participants.add(SFHelper.getContactService().FindOrCreateContactByUri(participantUris.get(i)));
        }
        Conversation conversation = addConversation(nextConversationId++, participants);
        conversation.EscalateToConference(type);
    }

    Conversation findConversation(long conversationId) {
        for (Conversation conversation : conversations) {
            if (conversation.getConversationId() == conversationId) {
                return conversation;
            }
        }
        return null;
    }

    // The members below are reached from TelephonyServerSide (the far end) only.

    public Conversation addConversation(long conversationId, ContactVector participants) {
        Conversation conversation = new Conversation(this, conversationId, participants);
        conversations.add(conversation);
        if (conversationId >= nextConversationId) {
            nextConversationId = conversationId + 1;
        }
        conversation.refreshCapabilities();
        ConversationVector added = new ConversationVector(Collections.singletonList(conversation));
        for (ConversationServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnConversationsChanged(added, new ConversationVector());
        }
        return conversation;
    }

    public void removeConversation(long conversationId) {
        Conversation conversation = findConversation(conversationId);
        if (conversation != null && conversations.remove(conversation)) {
            ConversationVector removed = new ConversationVector(Collections.singletonList(conversation));
            for (ConversationServiceObserver observer : new ArrayList<>(observers)) {
                observer.OnConversationsChanged(new ConversationVector(), removed);
            }
        }
    }

    boolean isWebConferencingAvailable() {
        return webConferencingAvailable;
    }

    public void setWebConferencingAvailable(boolean available) {
        if (webConferencingAvailable == available) {
            return;
        }
        webConferencingAvailable = available;
        capabilitiesChanged();
    }

    public void setBridgeConferencingAvailable(boolean available) {
        capabilities.setBridgeConferencing(available);
    }

    void capabilitiesChanged() {
        for (ConversationServiceObserver observer : new ArrayList<>(observers)) {
            observer.OnCapabilitiesChanged();
        }
        for (Conversation conversation : new ArrayList<>(conversations)) {
            conversation.refreshCapabilities();
        }
    }

    public void clear() {
        conversations.clear();
        userBridgeUri = "";
        userBridgeHostPIN = "";
        userBridgeGuestPIN = "";
        webConferencingAvailable = false;
        capabilities.setBridgeConferencing(false);
        nextConversationId = 1;
    }

    /**
     * Someone in the conversation started a conference of this type and invites this side to it.
     */
    public void receiveEscalationInvite(long conversationId, String fromUri, ConferenceEscalationType type) {
        Conversation conversation = findConversation(conversationId);
        if (conversation == null) {
            ContactVector participants = new ContactVector();
            participants.add(SFHelper.getContactService().FindOrCreateContactByUri(fromUri));
            conversation = addConversation(conversationId, participants);
        }
        conversation.receiveInvite(new ConferenceEscalationInvite(UUID.randomUUID().toString(), fromUri, type,
                System.currentTimeMillis() * 1000L));
    }
}
