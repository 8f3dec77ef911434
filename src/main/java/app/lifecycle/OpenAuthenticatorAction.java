/*
 * Holds the sign-on URL and the authenticator ids until execute passes them to DialogController's
 * singleton.
 */
package app.lifecycle;

import com.cisco.jabber.jcf.systemservicemodule.SystemServiceAuthenticatorIds;

/**
 * Opens the single sign-on page of an authenticator once the app is in front.
 */
public class OpenAuthenticatorAction implements NotificationAction {
    private final String authUrl;
    private final SystemServiceAuthenticatorIds authenticatorIds;

    public OpenAuthenticatorAction(String authUrl, SystemServiceAuthenticatorIds authenticatorIds) {
        this.authUrl = authUrl;
        this.authenticatorIds = authenticatorIds;
    }

    @Override
    public void execute() {
        DialogController.getInstance().openAuthenticator(authUrl, authenticatorIds);
    }

    @Override
    public String getActionKey() {
        // A constant key, so a newer request replaces a queued older one and only the latest URL
        // is opened.
        return "open_authenticator";
    }
}
