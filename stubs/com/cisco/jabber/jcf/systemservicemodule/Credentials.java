// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The user name, password and state the client stored for one authenticator (one kind of server).
 * Observers are told of each field that changes, then OnInfoChanged once.
 */
public class Credentials {
    private final long authenticatorId;
    private final String guid = UUID.randomUUID().toString();
    private final List<CredentialsObserver> observers = new ArrayList<>();
    private String username = "";
    private byte[] password = new byte[0];
    private byte[] oauthToken;
    private boolean verified;
    private boolean ssoEnabled;

    Credentials(long authenticatorId) {
        this.authenticatorId = authenticatorId;
    }

    public long getAuthenticatorId() {
        return authenticatorId;
    }

    public String getGuid() {
        return guid;
    }

    public synchronized String getUsername() {
        return username;
    }

    public synchronized boolean getVerified() {
        return verified;
    }

    public synchronized boolean getIsSSOEnabled() {
        return ssoEnabled;
    }

    public synchronized boolean getIsEmpty() {
        return username.isEmpty() && password.length == 0;
    }

    /**
     * The client may edit stored credentials; none are pushed by a server.
     */
    public boolean getIsEditable() {
        return true;
    }

    public boolean getIsTokenReuse() {
        return false;
    }

    public boolean getSynced() {
        return false;
    }

    public synchronized boolean getUserNameVerified() {
        return verified;
    }

    public boolean getNonLocal() {
        return false;
    }

    /**
     * Credentials are always the client's own, never borrowed from another authenticator.
     */
    public String getUseCredentialsFrom() {
        return "";
    }

    public synchronized String getAuthorizationMode() {
        return ssoEnabled ? "sso" : "password";
    }

    public synchronized void addObserver(CredentialsObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(CredentialsObserver observer) {
        observers.remove(observer);
    }

    /**
     * For SFHelper: a copy the caller may wipe.
     */
    public synchronized byte[] getPasswordCopy() {
        return password.clone();
    }

    public synchronized byte[] getOAuthTokenCopy() {
        return oauthToken == null ? null : oauthToken.clone();
    }

    /**
     * Everything is kept in memory only, so whether to remember the credentials makes no difference.
     */
    void update(String newUsername, byte[] newPassword, boolean newRememberMe, boolean newVerified) {
        List<String> changed = new ArrayList<>();
        synchronized (this) {
            boolean wasEmpty = getIsEmpty();
            String name = newUsername == null ? "" : newUsername;
            byte[] secret = newPassword == null ? new byte[0] : newPassword.clone();
            if (!name.equals(username)) {
                username = name;
                changed.add("username");
            }
            if (!Arrays.equals(secret, password)) {
                Arrays.fill(password, (byte) 0);
                password = secret;
                changed.add("password");
            } else {
                Arrays.fill(secret, (byte) 0);
            }
            if (verified != newVerified) {
                verified = newVerified;
                changed.add("verified");
            }
            if (wasEmpty != getIsEmpty()) {
                changed.add("empty");
            }
        }
        fire(changed);
    }

    void setVerified(boolean value) {
        List<String> changed = new ArrayList<>();
        synchronized (this) {
            if (verified != value) {
                verified = value;
                changed.add("verified");
            }
        }
        fire(changed);
    }

    void setOAuthToken(byte[] token) {
        synchronized (this) {
            oauthToken = token == null ? null : token.clone();
        }
        fire(java.util.Collections.singletonList("token"));
    }

    synchronized void setSsoEnabled(boolean value) {
        ssoEnabled = value;
    }

    void clear() {
        update("", new byte[0], false, false);
        synchronized (this) {
            oauthToken = null;
            ssoEnabled = false;
        }
    }

    private void fire(List<String> changed) {
        if (changed.isEmpty()) {
            return;
        }
        List<CredentialsObserver> copy;
        synchronized (this) {
            copy = new ArrayList<>(observers);
        }
        for (CredentialsObserver observer : copy) {
            for (String field : changed) {
                switch (field) {
                    case "username":
                        observer.OnUsernameChanged();
                        break;
                    case "password":
                        observer.OnSecurePasswordChanged();
                        break;
                    case "verified":
                        observer.OnVerifiedChanged();
                        observer.OnUserNameVerifiedChanged();
                        break;
                    case "empty":
                        observer.OnIsEmptyChanged();
                        break;
                    case "token":
                        observer.OnSecureOAuthTokenChanged();
                        break;
                    default:
                        break;
                }
            }
            observer.OnInfoChanged();
        }
    }
}
