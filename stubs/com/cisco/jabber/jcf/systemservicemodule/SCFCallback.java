// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Told when the services have started after signing in and when the user is authenticated.
 */
public class SCFCallback {
    public SCFCallback() {
    }

    public void onApplicationStartupCompleted() {
    }

    public void onUserAuthenticated() {
    }
}
