// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Observer of the contact service; the app overrides the events it wants.
 */
public class ContactServiceObserver {
    /** added: the groups that came in; removed: the groups that went away (never null). */
    public void OnContactGroupsChanged(ContactGroupVector added, ContactGroupVector removed) {
    }

    public void OnContactListLoadedChanged() {
    }

    public void OnClientUserChanged() {
    }

    public void OnDirectoryCredentialsVerifiedChanged() {
    }

    public void OnIsCredentialsEditableChanged() {
    }

    public void OnIsSearchingChanged() {
    }

    public void OnFavouriteListChanged() {
    }
}
