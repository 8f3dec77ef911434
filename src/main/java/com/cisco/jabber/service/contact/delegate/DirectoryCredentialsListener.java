/*
 * Two callbacks without arguments; a listener reads the new editable and verified states itself.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Told by ContactDelegate when the directory credentials change state.
 */
public interface DirectoryCredentialsListener {
    void onCredentialsEditableChanged();

    void onDirectoryCredentialsVerifiedChanged();
}
