/*
 * Read-only view of a conversation: its title, URI, IM conversation type, contact and GUID.
 */
package app.conversation;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;

public interface  ConversationInfo {
    String getTitle();
    String getUri();
    IMConversationType getType();
    Contact getContact();
    String getGuid();
}
