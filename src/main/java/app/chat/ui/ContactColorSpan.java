/*
 * Colors a range of text like any ForegroundColorSpan while also recording, through
 * ContactSpanInfo, which contact that range refers to. The URI and display name are read once in
 * the constructor, and a null contact leaves the URI null.
 */
package app.chat.ui;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.utils.MentionSpanUtils;

public final class ContactColorSpan extends ForegroundColorSpan implements ContactSpanInfo {
    private final String uri;
    private final String displayName;

    public ContactColorSpan(@ColorInt int color, Contact contact){
        super(color);
        uri = contact != null ? contact.getUri() : null;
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
