/*
 * Five callbacks without arguments, one per kind of change to the shown profile; since no data is
 * passed, the implementer reads the changed part from its source.
 */
package com.cisco.jabber.service.contact.profile;

/**
 * Told by ProfileDelegate about changes of the profile it shows.
 */
public interface ProfileCallback {
    void onPresenceChanged();

    /** The favourites changed. */
    void onContactsRefreshed();

    void onContactListChanged();

    /** The contact's details changed. */
    void onInfoChanged();

    /** The contact's photo changed. */
    void onPhotoChanged();
}
