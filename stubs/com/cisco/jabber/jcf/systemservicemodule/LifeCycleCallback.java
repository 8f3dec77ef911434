// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import com.cisco.jabber.jcf.global.StringVector;

/**
 * Asked by the life cycle for what it needs from the user, and told when signing in is done.
 */
public class LifeCycleCallback {
    public LifeCycleCallback() {
    }

    public void OnCredentialsRequired(long authenticatorId, ServiceEventVector serviceEvents) {
    }

    public void OnLocalAuthenticationRequired() {
    }

    public void OnMeetingSiteSelectionRequired(StringVector meetingSites) {
    }

    public void OnSSOBrowserRequired() {
    }

    public void OnSignInRequired(ServiceEventVector serviceEvents) {
    }

    public void OnSignedIn() {
    }

    public void OnUserProfileEmailAddressRequired(ServiceEventVector serviceEvents) {
    }
}
