/*
 * Adds one membership test to ChatRoomParticipants and otherwise passes the room information
 * straight to it.
 */
package app.chatroom;

import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomAffiliation;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRoomInformation;

/**
 * The room as the room screens see it. ChatRoomParticipants holds the room's state and its
 * RefreshListener; this name is the one the screens and the managers use.
 */
public class ChatRoomViewModel extends ChatRoomParticipants {

    public ChatRoomViewModel(final PersistentChatRoomInformation roomInfo) {
        super(roomInfo);
    }

    /**
     * Members, admins and owners belong to the room.
     */
    public boolean isMember() {
        // Any other affiliation, or a null one, gives false; the enum values are compared by
        // identity, so no null check is needed.
        PersistentChatRoomAffiliation affiliation = getAffiliation();
        return affiliation == PersistentChatRoomAffiliation.AffiliationMember
                || affiliation == PersistentChatRoomAffiliation.AffiliationAdmin
                || affiliation == PersistentChatRoomAffiliation.AffiliationOwner;
    }
}
