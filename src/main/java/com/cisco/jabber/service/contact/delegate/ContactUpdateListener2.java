package com.cisco.jabber.service.contact.delegate;

/**
 * Told by ContactDelegate when the directory credentials change state.
 */
public interface ContactUpdateListener2 {
    void onCredentialsEditableChanged();

    void onDirectoryCredentialsVerifiedChanged();
}
