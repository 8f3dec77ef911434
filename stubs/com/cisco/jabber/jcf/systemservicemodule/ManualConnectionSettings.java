// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * The authenticators a user can choose by hand instead of discovery, and the one chosen (or null).
 * The kinds are the framework's own: 1000 and 1200 take one server, 1201 none (its default service),
 * 2100 takes three (primary, primary again, secondary).
 */
public class ManualConnectionSettings {
    private final AuthenticatorInfoVector selectable = new AuthenticatorInfoVector();
    private AuthenticatorInfo selected;

    ManualConnectionSettings() {
        selectable.add(new AuthenticatorInfo(1000L, 1));
        selectable.add(new AuthenticatorInfo(1200L, 1));
        selectable.add(new AuthenticatorInfo(1201L, 0));
        selectable.add(new AuthenticatorInfo(2100L, 3));
    }

    public AuthenticatorInfoVector getSelectableAuthenticators() {
        return selectable;
    }

    public synchronized AuthenticatorInfo getSelectedAuthenticator() {
        return selected;
    }

    /**
     * Only one of the selectable authenticators (or null) can be selected; anything else clears the
     * selection.
     */
    public synchronized void setSelectedAuthenticator(AuthenticatorInfo authenticator) {
        selected = null;
        for (int i = 0; authenticator != null && i < selectable.size(); i++) {
            if (selectable.get(i) == authenticator) {
                selected = authenticator;
            }
        }
    }
}
