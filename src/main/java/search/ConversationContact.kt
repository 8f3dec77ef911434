/*
 * Wraps a conversation-contact search result as a ContactItem, copying its id and name at
 * construction and building the subtitle from the contact's current status.
 */
package search

import android.text.TextUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationContactSearchResult
import com.cisco.jabber.utils.ContactUtils

class ConversationContact(contact: ConversationContactSearchResult) : ContactItem
{
    val contactId = contact.contactId
    val contactName = contact.contactName

    override fun getUri(): String = contactId

    override fun getTitle(): String = contactName

    // Status comes from the contact found by URI in the contact package's ContactUtils, a
    // different class from the imported one; an empty id gives an empty subtitle.
    override fun getSubtitle(): String {
        if (!TextUtils.isEmpty(contactId)) {
            return ContactUtils.getStatusText(
                JabberApplication.getContext(),
                com.cisco.jabber.contact.ContactUtils.getContactByUri(contactId))
        }

        return ""
    }

    override fun toString() = contactName
}
