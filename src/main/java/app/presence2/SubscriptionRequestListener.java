/*
 * Listener for new subscription requests, resolved requests and pending-count changes.
 */
package app.presence2;

import com.cisco.jabber.jcf.contactservicemodule.Contact;

public interface SubscriptionRequestListener {
    void onSubscriptionRequested(Contact contact);
    void onRequestResolved(Contact contact);
    void onPendingCountChanged(int nPendingRequests);
}
