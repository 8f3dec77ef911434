// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Asked to tell the user that the single sign-on session has expired.
 */
public class SSOSessionExpiryPromptCallback {
    public SSOSessionExpiryPromptCallback() {
    }

    public void OnSSOSessionExpiryPromptRequired() {
    }
}
