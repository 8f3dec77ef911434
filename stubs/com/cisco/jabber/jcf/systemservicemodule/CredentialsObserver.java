// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * Told when a field of a Credentials object changes. OnInfoChanged follows every change.
 */
public class CredentialsObserver {
    public CredentialsObserver() {
    }

    public void OnGuidChanged() {
    }

    public void OnUsernameChanged() {
    }

    public void OnSecurePasswordChanged() {
    }

    public void OnSecureWebexTokenChanged() {
    }

    public void OnSecureOAuthTokenChanged() {
    }

    public void OnUseCredentialsFromChanged() {
    }

    public void OnSyncedChanged() {
    }

    public void OnUserNameVerifiedChanged() {
    }

    public void OnInfoChanged() {
    }

    public void OnVerifiedChanged() {
    }

    public void OnIsSSOEnabledChanged() {
    }

    public void OnAuthenticatorIdChanged() {
    }

    public void OnIsTokenReuseChanged() {
    }

    public void OnIsEditableChanged() {
    }

    public void OnIsEmptyChanged() {
    }

    public void OnAuthorizationModeChanged() {
    }

    public void OnNonLocalChanged() {
    }
}
