// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import com.cisco.jabber.jcf.NativePrivateKeyManagement;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system service: the life cycle, stored credentials per authenticator, manual connection
 * settings, feature sets, server health and the service events servers raise. One instance, from
 * SFHelper.getSystemService().
 */
public class SystemService {
    private final LifeCycle lifeCycle = new LifeCycle(this);
    private final ManualConnectionSettings manualConnectionSettings = new ManualConnectionSettings();
    private final FeatureSets featureSets = new FeatureSets(this);
    private final ConfigRefetchHandler configRefetchHandler = new ConfigRefetchHandler(this);
    private final ServerHealthInformation serverHealthInformation = new ServerHealthInformation();
    private final Map<Long, Credentials> credentials = new HashMap<>();
    private final List<SystemServiceObserver> observers = new ArrayList<>();
    private final List<SCFCallback> scfCallbacks = new ArrayList<>();
    private final List<ServiceEvent> serviceEvents = new ArrayList<>();
    private LocalAuthenticationState localAuthenticationState = LocalAuthenticationState.OFF;
    private String userProfileEmailAddress = "";
    private InvalidCertificateCallback invalidCertificateCallback;

    public SystemService() {
    }

    public LifeCycle getLifeCycle() {
        return lifeCycle;
    }

    public ManualConnectionSettings getManualConnectionSettings() {
        return manualConnectionSettings;
    }

    public FeatureSets getFeatureSets() {
        return featureSets;
    }

    public ConfigRefetchHandler getConfigRefetchHandler() {
        return configRefetchHandler;
    }

    public ServerHealthInformation getServerHealthInformation() {
        return serverHealthInformation;
    }

    /**
     * Never null: an authenticator with nothing stored gives empty credentials.
     */
    public synchronized Credentials GetCredentialsForService(long authenticatorId) {
        Credentials stored = credentials.get(authenticatorId);
        if (stored == null) {
            stored = new Credentials(authenticatorId);
            credentials.put(authenticatorId, stored);
        }
        return stored;
    }

    public synchronized void setUserProfileEmailAddress(String email) {
        userProfileEmailAddress = email == null ? "" : email.trim();
    }

    synchronized String getUserProfileEmailAddress() {
        return userProfileEmailAddress;
    }

    public synchronized LocalAuthenticationState getLocalAuthenticationState() {
        return localAuthenticationState;
    }

    public synchronized void setLocalAuthenticationState(LocalAuthenticationState state) {
        localAuthenticationState = state == null ? LocalAuthenticationState.OFF : state;
    }

    public boolean isSparkMessagingMode() {
        return SystemServerSide.isSparkMessagingMode();
    }

    public boolean isSparkFeatureEnabled(SparkFeature feature) {
        return SystemServerSide.isSparkFeatureEnabled(feature);
    }

    /**
     * The client never connects through an edge proxy here, so URLs stay as they are and there are no
     * edge cookies or edge user agent.
     */
    public String TransformUrlForEdge(String url) {
        return url;
    }

    public StringVector getEdgeCookies() {
        return new StringVector();
    }

    public String getEdgeUserAgent() {
        return "";
    }

    public void addObserver(SystemServiceObserver observer) {
        synchronized (this) {
            if (observer != null && !observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public synchronized void removeObserver(SystemServiceObserver observer) {
        observers.remove(observer);
    }

    /**
     * A callback registered after the services have started is told at once.
     */
    public void registerSCFCallback(SCFCallback callback) {
        synchronized (this) {
            if (callback == null || scfCallbacks.contains(callback)) {
                return;
            }
            scfCallbacks.add(callback);
        }
        if (lifeCycle.getState() == LifeCycleState.SIGNEDIN) {
            callback.onApplicationStartupCompleted();
            callback.onUserAuthenticated();
        }
    }

    public synchronized void unregisterSCFCallback(SCFCallback callback) {
        scfCallbacks.remove(callback);
    }

    /**
     * Asked about a server certificate that fails validation while signing in (SystemServerSide.setInvalidCertificate).
     */
    public synchronized void registerInvalidCertificateCallback(InvalidCertificateCallback callback) {
        invalidCertificateCallback = callback;
    }

    synchronized InvalidCertificateCallback getInvalidCertificateCallback() {
        return invalidCertificateCallback;
    }

    /**
     * For SFHelper.SecureUpdateCredentials.
     */
    /**
     * The authenticator whose credentials the voicemail service signs in with.
     */
    static final long VOICEMAIL_AUTHENTICATOR_ID = 1404;

    public void updateCredentials(String username, byte[] password, long authenticatorId, boolean rememberMe, boolean verified) {
        GetCredentialsForService(authenticatorId).update(username, password, rememberMe, verified);
        if (authenticatorId == VOICEMAIL_AUTHENTICATOR_ID) {
            SFHelper.getVoicemailService().signIn(username, password);
        }
    }

    void onStateChanged(LifeCycleState state) {
        switch (state) {
            case SIGNINGIN:
                serverHealthInformation.setConnectionStatus(ServerConnectionStatus.Connecting);
                break;
            case SIGNEDIN:
                // The server's configuration is in before anyone hears of the sign-in.
                SystemServerSide.applyServerConfig();
                serverHealthInformation.setConnectionStatus(SystemServerSide.getConnectionStatusWhenSignedIn());
                break;
            case SIGNEDOUT:
            case RESETTING:
                serverHealthInformation.setConnectionStatus(ServerConnectionStatus.Disconnected);
                break;
            default:
                break;
        }
    }

    void onSignedIn() {
        List<SCFCallback> copy;
        synchronized (this) {
            copy = new ArrayList<>(scfCallbacks);
        }
        for (SCFCallback callback : copy) {
            callback.onApplicationStartupCompleted();
            callback.onUserAuthenticated();
        }
    }

    void onSignedOut() {
        featureSets.stopAll();
        synchronized (this) {
            serviceEvents.clear();
        }
    }

    void clearData(boolean certificatesToo) {
        List<Credentials> all;
        synchronized (this) {
            all = new ArrayList<>(credentials.values());
            userProfileEmailAddress = "";
        }
        for (Credentials stored : all) {
            stored.clear();
        }
        manualConnectionSettings.setSelectedAuthenticator(null);
        SFHelper.getConfigService().clear();
        if (certificatesToo) {
            NativePrivateKeyManagement.clear();
        }
    }

    void raiseServiceEvent(ServiceEvent event) {
        ServiceEventVector all = new ServiceEventVector();
        ServiceEventVector added = new ServiceEventVector();
        added.add(event);
        List<SystemServiceObserver> copy;
        synchronized (this) {
            serviceEvents.add(event);
            for (ServiceEvent each : serviceEvents) {
                all.add(each);
            }
            copy = new ArrayList<>(observers);
        }
        for (SystemServiceObserver observer : copy) {
            observer.OnServiceEventsChanged(all, added);
        }
    }

    synchronized void clearServiceEvents() {
        serviceEvents.clear();
    }
}
