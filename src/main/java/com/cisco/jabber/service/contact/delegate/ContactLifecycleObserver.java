/*
 * Three callbacks without arguments, one for each step of the contact service's sign-in cycle.
 */
package com.cisco.jabber.service.contact.delegate;

/**
 * Follows the contact service through sign-in and sign-out.
 */
public interface ContactLifecycleObserver {
    void onServiceReady();

    void onSignedIn();

    void onSignedOut();
}
