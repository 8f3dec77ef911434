/*
 * A single callback that hands over the contact URI and the fetched photo's path.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Told by ContactPhotoManager when a contact's photo has been fetched; the path is never null.
 */
public interface ContactPhotoListener {
    void onPhotoRetrieved(String contactUri, String photoPath);
}
