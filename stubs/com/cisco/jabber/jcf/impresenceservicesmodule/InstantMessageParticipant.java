// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.ArrayList;
import java.util.List;

/** One participant of a conversation, backed by a contact. */
public class InstantMessageParticipant {
    private final Contact contact;
    private final String uri;
    private final String displayName;
    private final boolean external;
    private PersistentChatRoomAffiliation chatRoomAffiliation;
    private long lastReadActivityTime;
    private boolean typing;
    private final List<InstantMessageParticipantObserver> observers = new ArrayList<>();

    InstantMessageParticipant(Contact contact, String uri, String displayName, boolean external,
                              PersistentChatRoomAffiliation chatRoomAffiliation) {
        this.contact = contact;
        this.uri = uri;
        this.displayName = displayName;
        this.external = external;
        this.chatRoomAffiliation = chatRoomAffiliation;
    }

    public Contact getContact() {
        return contact;
    }

    public String getUri() {
        return uri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getIsExternal() {
        return external;
    }

    public PersistentChatRoomAffiliation getChatRoomAffiliation() {
        return chatRoomAffiliation;
    }

    void setChatRoomAffiliation(PersistentChatRoomAffiliation affiliation) {
        if (chatRoomAffiliation != affiliation) {
            chatRoomAffiliation = affiliation;
            for (InstantMessageParticipantObserver observer : new ArrayList<>(observers)) {
                observer.OnChatRoomAffiliationChanged();
            }
        }
    }

    public long getLastReadActivityTime() {
        return lastReadActivityTime;
    }

    void setLastReadActivityTime(long time) {
        lastReadActivityTime = time;
    }

    /** True while this participant is the conversation's typing participant. */
    public boolean getIsTyping() {
        return typing;
    }

    void setIsTyping(boolean typing) {
        this.typing = typing;
    }

    public void addObserver(InstantMessageParticipantObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(InstantMessageParticipantObserver observer) {
        observers.remove(observer);
    }
}
