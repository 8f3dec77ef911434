/*
 * Two callbacks bracket a sync: one when it is requested, one when it is complete.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Follows the sync of contacts into the device address book.
 */
public interface ContactSyncListener {
    void onSyncRequested();

    void onSyncComplete();
}
