/*
 * One callback per fetched photo, carrying the JID, the contact URI and the photo's path together.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Like ContactPhotoListener, but also given the contact's URI next to the JID the photo came for.
 */
public interface ContactPhotoChangeListener {
    void onPhotoRetrieved(String jid, String contactUri, String photoPath);
}
