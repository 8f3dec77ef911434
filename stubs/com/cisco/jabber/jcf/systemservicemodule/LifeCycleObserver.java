// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Told when the life cycle changes. Subclasses override the methods they need.
 */
public class LifeCycleObserver {
    public LifeCycleObserver() {
    }

    public void OnStateChanged() {
    }

    public void OnLoginAuthenticatorChanged() {
    }

    public void OnSSOSessionStateChanged() {
    }
}
