// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

/**
 * Registered on a contact; told when its photo is retrieved or goes out of date.
 */
public class ContactPhotoCallback {
    public void OnContactPhotoRetrieved(Contact contact, Photo photo) {
    }

    public void OnContactPhotoExpired(Contact contact) {
    }
}
