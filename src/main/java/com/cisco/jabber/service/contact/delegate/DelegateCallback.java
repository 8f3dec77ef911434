/*
 * Reports how a delegate operation ended: success, cancellation, or failure with a subcode.
 */
package com.cisco.jabber.service.contact.delegate;

public interface DelegateCallback {
    void onSuccess();
    void onCancelled();
    void onFailure(String subCode);
}
