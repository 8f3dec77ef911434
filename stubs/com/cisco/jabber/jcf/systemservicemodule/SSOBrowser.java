// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * The browser the life cycle uses for single sign-on pages. The client subclasses it.
 */
public class SSOBrowser {
    public SSOBrowser() {
    }

    public void NavigateTo(String url, SystemServiceAuthenticatorIds authenticatorIds) {
    }

    public void Show(SystemServiceAuthenticatorIds authenticatorIds) {
    }

    public void Hide(SystemServiceAuthenticatorIds authenticatorIds) {
    }

    public void RegisterListener(BrowserListener listener) {
    }

    public void UnregisterListener() {
    }
}
