package search

import android.text.TextUtils
import com.cisco.jabber.droid.JabberApplication
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationContactSearchResult
import com.cisco.jabber.utils.ContactUtils

class ConversationContact(contact: ConversationContactSearchResult) : ContactItem
{
    override val id = contact.contactId
    override val name = contact.contactName

    override fun getPresenceText(): String {
        // A null or empty id skips the contact lookup and returns an empty presence text.
        if (!TextUtils.isEmpty(id)) {
            return ContactUtils.getStatusText(
                JabberApplication.getContext(),
                com.cisco.jabber.contact.ContactUtils.getContactByUri(id))
        }

        return ""
    }

    override fun toString() = name
}
