/*
 * Started and stopped bracket a search, and each result batch says through its flags where it came
 * from. Dismiss and reset have empty defaults, so only listeners that care override them.
 */
package com.cisco.jabber.service.contact.delegate;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

import java.util.List;

/**
 * Follows a directory search run by ContactSearchManager.
 */
public interface ContactSearchListener {
    void onSearchStarted();

    void onSearchStopped();

    void onSearchResults(List<Contact> results, boolean fromCache, boolean fromServer,
                         boolean ssoReestablishmentRequired);

    default void onSearchDismissed() {
    }

    default void onSearchReset() {
    }
}
