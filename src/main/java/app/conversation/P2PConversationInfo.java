/*
 * Describes a point-to-point chat built from a communication history item. The item's first remote
 * participant becomes the contact, and the title, URI and GUID are taken from that contact; the
 * type is fixed to P2P chat.
 */
package app.conversation;

import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItem;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;

public class P2PConversationInfo implements ConversationInfo {
    private String        uri;
    private Contact       contact;
    private IMConversationType type;
    public P2PConversationInfo(CommunicationHistoryItem item) {
        // Assumes the item has at least one remote participant.
        contact = item.getRemoteParticipants().get(0);
        // The URI is copied once here, while the title and GUID are read from the contact on each
        // call.
        uri = contact.getUri();
        type = IMConversationType.P2P_CHAT;
    }

    @Override
    public String getTitle() {
        return contact.getDisplayName();
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public IMConversationType getType() {
        return type;
    }

    @Override
    public Contact getContact() {
        return contact;
    }

    @Override
    public String getGuid() {
        return contact.getGuid();
    }
}
