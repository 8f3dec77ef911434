/*
 * Compares the locale-translated display names with the default locale's Collator and breaks ties
 * by URI, ignoring case. Null names and null URIs compare as empty strings.
 */
package com.cisco.jabber.service.contact.delegate.compare;

import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.utils.JabberUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts holders by display name as the user's language orders it (Chinese names by their pinyin),
 * then by URI, so two contacts of one name keep a fixed order.
 */
public class ContactComparator implements Comparator<ContactHolder>, Serializable {

    private static String sortName(ContactHolder holder) {
        String name = holder.displayName == null ? "" : holder.displayName;
        return JabberUtils.translateForLocale(name);
    }

    @Override
    public int compare(ContactHolder one, ContactHolder two) {
        // A Collator is fetched on every comparison, so it follows whatever default locale is
        // current at that moment.
        int result = Collator.getInstance().compare(sortName(one), sortName(two));
        if (result != 0) {
            return result;
        }
        String uriOne = one.uri == null ? "" : one.uri;
        String uriTwo = two.uri == null ? "" : two.uri;
        // URIs that differ only in case compare equal. Example: equal names with URIs "b" and "A"
        // give a positive result, so "A" sorts first.
        return uriOne.compareToIgnoreCase(uriTwo);
    }
}
