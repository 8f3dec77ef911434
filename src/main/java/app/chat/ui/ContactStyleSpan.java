/*
 * StyleSpan counterpart of ContactColorSpan. It applies a typeface style to the range and records
 * the contact's URI and display name, both read once at construction; a null contact gives a null
 * URI.
 */
package app.chat.ui;

import android.text.style.StyleSpan;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.utils.MentionSpanUtils;

public final class ContactStyleSpan extends StyleSpan implements ContactSpanInfo {
    private final String uri;
    private final String displayName;
    public ContactStyleSpan(int style, Contact contact){
        super(style);
        uri = (contact != null) ? contact.getUri() : null;
        displayName = MentionSpanUtils.getContactDisplayName(contact);
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
