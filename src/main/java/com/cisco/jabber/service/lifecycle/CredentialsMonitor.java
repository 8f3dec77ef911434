/*
 * Bridges sign-in status callbacks on Credentials objects to CredentialsListener events for
 * verification changes and SSO enablement. registerObserver attaches an anonymous
 * SignInStatusObserver to a Credentials object and records it, with those credentials, in a map
 * keyed by listener; unregisterObserver detaches it and drops the entry. Most callbacks only log,
 * but OnInfoChanged may fire SSO_ENABLED and then compares the verified flag with the observer's
 * active flag, possibly firing VERIFIED or UNVERIFIED. checkAllVerification reruns that comparison
 * for every recorded entry whose authenticator ID is 1404. The single instance shares one map
 * across all callers.
 */
package com.cisco.jabber.service.lifecycle;

import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.SingleSignOnSessionState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import credentials.SignInStatusObserver;

import java.util.HashMap;
import java.util.Map;

public class CredentialsMonitor {
    /**
     * The one shared instance; the private constructor stops others from being made, so every
     * caller works on the same observer map.
     */
    private static final CredentialsMonitor INSTANCE = new CredentialsMonitor();
    /**
     * Holds one entry per listener; registering the same listener again replaces its entry in the
     * map.
     */
    private final Map<CredentialsListener, ObserverEntry> observers = new HashMap<>();

    /**
     * Pairs the credentials with the observer attached to them, so the observer can later be
     * removed and the credentials re-checked.
     */
    public static class ObserverEntry {
        public Credentials credentials;
        public SignInStatusObserver observer;
    }

    public interface CredentialsListener {
        void onEvent(CredentialsEvent credentialsEvent);
    }

    /**
     * VERIFIED and UNVERIFIED come from checkVerificationChange, SSO_ENABLED from OnInfoChanged.
     */
    public enum CredentialsEvent {
        VERIFIED,
        UNVERIFIED,
        SSO_ENABLED
    }

    // Reports a change of the verified flag against the value last seen by the observer.
    private void checkVerificationChange(CredentialsListener listener, Credentials credentials, SignInStatusObserver credentialsObserver) {
        // Goes on only while the SSO session state is EXPIRED; in any other state it returns
        // without firing or updating the observer's active flag, so a later call still compares
        // against the old value.
        if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().getSSOSessionState() != SingleSignOnSessionState.EXPIRED) {
            return;
        }
        // Credentials with authenticator ID 2100 are never checked here, and their observer's
        // active flag is never updated.
        if (credentials.getAuthenticatorId() == 2100) {
            return;
        }
        // The observer's active flag holds the last verified value seen. Example: active true and
        // verified now false fires UNVERIFIED; active false and verified true fires VERIFIED;
        // equal values fire nothing.
        if (!credentials.getVerified() && credentialsObserver.getActive()) {
            listener.onEvent(CredentialsEvent.UNVERIFIED);
        } else if (credentials.getVerified() && !credentialsObserver.getActive()) {
            listener.onEvent(CredentialsEvent.VERIFIED);
        }
        // Stores the current value even when no event fired, so each transition is reported once
        // rather than on every callback.
        credentialsObserver.setActive(credentials.getVerified());
    }

    /**
     * Detaches the stored observer from the credentials passed in, so callers pass the same
     * credentials used at registration; does nothing if the listener has no entry.
     */
    void unregisterObserver(Credentials credentials, CredentialsListener listener) {
        if (this.observers.get(listener) != null) {
            credentials.removeObserver(this.observers.get(listener).observer);
            this.observers.remove(listener);
        }
    }

    void registerObserver(final Credentials credentials, final CredentialsListener listener) {
        // The observer captures credentials and listener, so each callback reads current values
        // from that credentials object and reports to that listener.
        final SignInStatusObserver observer = new SignInStatusObserver() {
            @Override
            public void OnGuidChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnGuidChanged", "OnGuidChanged,AuthenticatorId:%s,Guid:%s", credentials.getAuthenticatorId(), credentials.getGuid());
            }

            @Override
            public void OnUsernameChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnUsernameChanged", "OnUsernameChanged,AuthenticatorId:%s,Username:%s", credentials.getAuthenticatorId(), credentials.getUsername());
            }

            @Override
            public void OnSecurePasswordChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnSecurePasswordChanged", "OnSecurePasswordChanged,AuthenticatorId:%s", credentials.getAuthenticatorId());
            }

            @Override
            public void OnSecureWebexTokenChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnSecureWebexTokenChanged", "OnSecureWebexTokenChanged,AuthenticatorId:%s", credentials.getAuthenticatorId());
            }

            @Override
            public void OnSecureOAuthTokenChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnSecureOAuthTokenChanged", "OnSecureOAuthTokenChanged,AuthenticatorId:%s", credentials.getAuthenticatorId());
            }

            @Override
            public void OnUseCredentialsFromChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnUseCredentialsFromChanged", "OnUseCredentialsFromChanged,AuthenticatorId:%s,UseCredentialsFrom:%s", credentials.getAuthenticatorId(), credentials.getUseCredentialsFrom());
            }

            @Override
            public void OnSyncedChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnSyncedChanged", "OnSyncedChanged,AuthenticatorId:%s,Synced:%s", credentials.getAuthenticatorId(), credentials.getSynced());
            }

            @Override
            public void OnUserNameVerifiedChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnUserNameVerifiedChanged", "OnUserNameVerifiedChanged,AuthenticatorId:%s,UserNameVerified:%s", credentials.getAuthenticatorId(), credentials.getUserNameVerified());
            }

            @Override
            public void OnInfoChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnInfoChanged", "OnInfoChanged,AuthenticatorId:%s", credentials.getAuthenticatorId());
                // Ignores info changes while not signed in or when SSO is not enabled; in either
                // case neither SSO_ENABLED nor the verification check happens.
                if (!JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn()) {
                    return;
                }
                if (!credentials.getIsSSOEnabled()) {
                    return;
                }
                // Only authenticator IDs 2100, 1404 and 3000 can report SSO_ENABLED, and only
                // while pending is still false.
                long authenticatorId = credentials.getAuthenticatorId();
                // SSO_ENABLED is reported only once per observer.
                if (!this.pending && (authenticatorId == 2100 || authenticatorId == 1404 || authenticatorId == 3000)) {
                    listener.onEvent(CredentialsEvent.SSO_ENABLED);
                    this.pending = true;
                }
                Logger.LoggerModule loggerModule = Logger.LoggerModule.LIFECYCLE;
                Class<CredentialsMonitor> cls = CredentialsMonitor.class;
                Logger.log(loggerModule, cls, "OnInfoChanged", "isVerified = %s, preVerified = %s", credentials.getVerified(), getActive());
                // Runs after the SSO_ENABLED check, so listeners see that event before any
                // VERIFIED or UNVERIFIED from the same info change; the observer passes itself as
                // the holder of the last verified value.
                CredentialsMonitor.this.checkVerificationChange(listener, credentials, this);
            }

            @Override
            public void OnVerifiedChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnVerifiedChanged", "OnVerifiedChanged,AuthenticatorId:%s,Verified:%s", credentials.getAuthenticatorId(), credentials.getVerified());
            }

            @Override
            public void OnIsSSOEnabledChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnIsSSOEnabledChanged", "OnIsSSOEnabledChanged,AuthenticatorId:%s,IsSSOEnable:%s", credentials.getAuthenticatorId(), credentials.getIsSSOEnabled());
            }

            @Override
            public void OnAuthenticatorIdChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnAuthenticatorIdChanged", "OnAuthenticatorIdChanged,AuthenticatorId:%s", credentials.getAuthenticatorId());
            }

            @Override
            public void OnIsTokenReuseChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnIsTokenReuseChanged", "OnIsTokenReuseChanged,AuthenticatorId:%s,IsTokenReuse:%s", credentials.getAuthenticatorId(), credentials.getIsTokenReuse());
            }

            @Override
            public void OnIsEditableChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnIsEditableChanged", "OnIsEditableChanged,AuthenticatorId:%s,IsEditable:%s", credentials.getAuthenticatorId(), credentials.getIsEditable());
            }

            @Override
            public void OnIsEmptyChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnIsEmptyChanged", "OnIsEmptyChanged,AuthenticatorId:%s,IsEmpty:%s", credentials.getAuthenticatorId(), credentials.getIsEmpty());
            }

            @Override
            public void OnAuthorizationModeChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnAuthorizationModeChanged", "OnAuthorizationModeChanged,AuthenticatorId:%s, AuthorizationMode:%s", credentials.getAuthenticatorId(), credentials.getAuthorizationMode());
            }

            @Override
            public void OnNonLocalChanged() {
                Logger.log(Logger.LoggerModule.LIFECYCLE, CredentialsMonitor.class, "OnNonLocalChanged", "OnNonLocalChanged,AuthenticatorId:%s,NonLocal:%s", credentials.getAuthenticatorId(), credentials.getNonLocal());
            }
        };
        // Seeds pending with the SSO flag at registration, before the observer is added, so
        // credentials already SSO-enabled then never report SSO_ENABLED.
        observer.pending = credentials.getIsSSOEnabled();
        ObserverEntry entry = new ObserverEntry();
        entry.credentials = credentials;
        entry.observer = observer;
        // Attached first, then recorded, so unregisterObserver and checkAllVerification can find
        // it by listener.
        credentials.addObserver(observer);
        this.observers.put(listener, entry);
    }

    /**
     * Reruns the verification check outside any callback, only for entries whose authenticator ID
     * is 1404; other entries rely on their OnInfoChanged callbacks. With an empty map it does
     * nothing.
     */
    void checkAllVerification() {
        for (Map.Entry<CredentialsListener, ObserverEntry> entry : this.observers.entrySet()) {
            CredentialsListener listener = entry.getKey();
            Credentials credentials = entry.getValue().credentials;
            SignInStatusObserver observer = entry.getValue().observer;
            if (credentials.getAuthenticatorId() == 1404) {
                checkVerificationChange(listener, credentials, observer);
            }
        }
    }

    private CredentialsMonitor() {
    }

    public static CredentialsMonitor getInstance() {
        return INSTANCE;
    }
}
