// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import com.cisco.jabber.jcf.global.StringVector;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signing in and out. Start finds the server (the address SystemServerSide or the manual connection
 * settings give; it must name this machine), asks the callback for what is missing (email, then
 * credentials), checks the stored credentials with the server side and moves
 * SIGNEDOUT -> DISCOVERING -> SIGNINGIN -> SIGNEDIN. Stop moves SIGNINGOUT -> SIGNEDOUT, ResetData
 * RESETTING -> SIGNEDOUT. Everything runs on the calling thread; observers are told of every state.
 * When the server side answers discovery with single sign-on, the life cycle asks for an SSO browser,
 * sends it to the identity provider page and signs in when the browser reports the page at the
 * client's redirect address carrying a token the server side knows. A server certificate that fails
 * validation holds signing in until the client's invalid-certificate callback accepts it.
 */
public class LifeCycle {
    private final SystemService systemService;
    private final List<LifeCycleObserver> observers = new ArrayList<>();
    private LifeCycleState state = LifeCycleState.SIGNEDOUT;
    private SingleSignOnSessionState ssoSessionState = SingleSignOnSessionState.NOT_ESTABLISHED;
    private long loginAuthenticator;
    private LifeCycleCallback callback;
    private SSOBrowser ssoBrowser;
    private ProviderResetDataCallback resetCallback;
    private SSOSessionExpiryPromptCallback ssoSessionExpiryPromptCallback;
    private RefreshTokenAboutToExpirePromptCallback refreshTokenPromptCallback;
    private final BrowserListener ssoListener = new BrowserListener() {
        @Override
        public void OnNavigationCompleted(NavigationResult result, String url, String html) {
            super.OnNavigationCompleted(result, url, html);
            onSingleSignOnPage(result, url == null ? "" : url, html == null ? "" : html);
        }
    };
    private boolean certificateAcceptedForSession;
    private boolean allowExternalBrowser;
    private String externalBrowserRedirectUri = "";
    /** The client's answer to the local authentication request; null until it answers. */
    private Boolean localAuthenticationPassed;

    LifeCycle(SystemService systemService) {
        this.systemService = systemService;
    }

    public synchronized LifeCycleState getState() {
        return state;
    }

    public synchronized SingleSignOnSessionState getSSOSessionState() {
        return ssoSessionState;
    }

    public synchronized long getLoginAuthenticator() {
        return loginAuthenticator;
    }

    /**
     * The deployment's product mode as the server gives it; never null.
     */
    public String getProductMode() {
        return SystemServerSide.getProductMode();
    }

    public void addObserver(LifeCycleObserver observer) {
        synchronized (this) {
            if (observer != null && !observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public synchronized void removeObserver(LifeCycleObserver observer) {
        observers.remove(observer);
    }

    public void Start(LifeCycleCallback lifeCycleCallback) {
        signIn(lifeCycleCallback);
    }

    /**
     * The stand-in keeps no session from an earlier run to resume, so this signs in like Start.
     */
    public void StartWithoutLogin(LifeCycleCallback lifeCycleCallback) {
        signIn(lifeCycleCallback);
    }

    public void Stop() {
        synchronized (this) {
            if (state == LifeCycleState.SIGNEDOUT || state == LifeCycleState.RESETTING) {
                return;
            }
        }
        setState(LifeCycleState.SIGNINGOUT);
        synchronized (this) {
            certificateAcceptedForSession = false;
        }
        systemService.onSignedOut();
        setSsoSessionState(SingleSignOnSessionState.NOT_ESTABLISHED);
        setState(LifeCycleState.SIGNEDOUT);
        // Signed out, the framework asks again for the credentials of the account it signed in with.
        currentCallback().OnCredentialsRequired(getLoginAuthenticator(), new ServiceEventVector());
    }

    /**
     * Signs out if needed and forgets what the framework holds: credentials, the email, the manual
     * choice, config values and, with CLEAR_ALL, the stored certificates. The registered reset
     * callback is asked to clear the client's own data.
     */
    public void ResetData(LifeCycleCallback lifeCycleCallback, ResetDataOption option) {
        ProviderResetDataCallback providerCallback;
        synchronized (this) {
            if (lifeCycleCallback != null) {
                callback = lifeCycleCallback;
            }
            providerCallback = resetCallback;
        }
        setState(LifeCycleState.RESETTING);
        systemService.onSignedOut();
        systemService.clearData(option == ResetDataOption.CLEAR_ALL);
        setSsoSessionState(SingleSignOnSessionState.NOT_ESTABLISHED);
        setLoginAuthenticator(0);
        synchronized (this) {
            localAuthenticationPassed = null;
            certificateAcceptedForSession = false;
        }
        if (providerCallback != null) {
            providerCallback.InvokeResetData(option);
        }
        setState(LifeCycleState.SIGNEDOUT);
        // With the email forgotten, the framework asks for it again to start over.
        currentCallback().OnUserProfileEmailAddressRequired(new ServiceEventVector());
    }

    public synchronized void RegisterResetCallback(ProviderResetDataCallback resetDataCallback) {
        resetCallback = resetDataCallback;
    }

    public synchronized void RegisterSSOSessionExpiryPromptCallback(SSOSessionExpiryPromptCallback promptCallback) {
        ssoSessionExpiryPromptCallback = promptCallback;
    }

    public synchronized void RegisterRefreshTokenAboutToExpirePromptCallback(
            RefreshTokenAboutToExpirePromptCallback promptCallback) {
        refreshTokenPromptCallback = promptCallback;
    }

    public void setSSOBrowser(SSOBrowser browser) {
        SSOBrowser previous;
        synchronized (this) {
            previous = ssoBrowser;
            ssoBrowser = browser;
        }
        if (previous != null && previous != browser) {
            previous.UnregisterListener();
        }
        if (browser != null) {
            browser.RegisterListener(ssoListener);
        }
    }

    public synchronized void setExternalBrowserAttributes(boolean allow, String redirectUri) {
        allowExternalBrowser = allow;
        externalBrowserRedirectUri = redirectUri == null ? "" : redirectUri;
    }

    public synchronized boolean getAllowExternalBrowser(long authenticatorId) {
        return allowExternalBrowser;
    }

    public synchronized void setLocalAuthenticationResult(boolean passed) {
        localAuthenticationPassed = passed;
    }

    /**
     * Stops a single sign-on that waits for its browser; the client is asked to sign in again.
     */
    public void CancelSingleSignOn() {
        synchronized (this) {
            if (state != LifeCycleState.SIGNINGIN || SystemServerSide.getSingleSignOnPage().isEmpty()) {
                return;
            }
        }
        setState(LifeCycleState.SIGNEDOUT);
        currentCallback().OnSignInRequired(new ServiceEventVector());
    }

    /**
     * No session or token of this stand-in's servers needs renewing or refreshing.
     */
    public void RestablishSSOSession() {
    }

    public void RenewOAuthSession() {
    }

    public void RefreshNewAccessToken() {
    }

    /**
     * Seconds left on the refresh token; 0 as none was issued.
     */
    public int GetRefreshTokenRemainingTime() {
        return 0;
    }

    private void signIn(LifeCycleCallback lifeCycleCallback) {
        synchronized (this) {
            if (lifeCycleCallback != null) {
                callback = lifeCycleCallback;
            }
            if (state != LifeCycleState.SIGNEDOUT) {
                return;
            }
        }
        LifeCycleCallback cb = currentCallback();
        Boolean localAuthentication = localAuthenticationResult();
        boolean localAuthenticationOn = systemService.getLocalAuthenticationState() == LocalAuthenticationState.ON;
        if (localAuthenticationOn && localAuthentication == null) {
            cb.OnLocalAuthenticationRequired();
            return;
        }
        setState(LifeCycleState.DISCOVERING);
        AuthenticatorInfo manual = systemService.getManualConnectionSettings().getSelectedAuthenticator();
        String email = systemService.getUserProfileEmailAddress();
        if (manual == null && email.isEmpty()) {
            setState(LifeCycleState.SIGNEDOUT);
            cb.OnUserProfileEmailAddressRequired(new ServiceEventVector());
            return;
        }
        long authenticatorId = manual != null ? manual.getAuthenticatorId() : SystemServerSide.getLoginAuthenticatorId();
        String address = serverAddress(manual);
        if (!pointsAtThisMachine(address)) {
            setState(LifeCycleState.SIGNEDOUT);
            ServiceEventVector events = events(SystemServiceEventCodes.ServiceDiscoveryFailure);
            if (manual != null) {
                cb.OnCredentialsRequired(authenticatorId, events);
            } else {
                cb.OnUserProfileEmailAddressRequired(events);
            }
            return;
        }
        setLoginAuthenticator(authenticatorId);
        String ssoPage = manual == null ? SystemServerSide.getSingleSignOnPage() : "";
        if (!ssoPage.isEmpty()) {
            startSingleSignOn(cb, ssoPage);
            return;
        }
        Credentials credentials = systemService.GetCredentialsForService(authenticatorId);
        byte[] password = credentials.getPasswordCopy();
        try {
            // A failed local authentication does not unlock the stored (verified) credentials: they are
            // asked for; credentials the user has typed since are not yet verified and sign in.
            if (credentials.getUsername().isEmpty() || password.length == 0
                    || (localAuthenticationOn && !localAuthentication && credentials.getVerified())) {
                setState(LifeCycleState.SIGNEDOUT);
                cb.OnCredentialsRequired(authenticatorId, new ServiceEventVector());
                return;
            }
            setState(LifeCycleState.SIGNINGIN);
            if (!serverCertificateAccepted()) {
                return;
            }
            if (!SystemServerSide.checkCredentials(credentials.getUsername(), password)) {
                credentials.setVerified(false);
                setState(LifeCycleState.SIGNEDOUT);
                cb.OnCredentialsRequired(authenticatorId, events(SystemServiceEventCodes.ServiceDiscoveryAuthenticationFailure));
                return;
            }
        } finally {
            java.util.Arrays.fill(password, (byte) 0);
        }
        credentials.setVerified(true);
        setState(LifeCycleState.SIGNEDIN);
        systemService.onSignedIn();
        cb.OnSignedIn();
    }

    /**
     * A server certificate that fails validation is put to the client's invalid-certificate callback;
     * signing in stops here and starts again once the client accepts it, or asks for the credentials
     * again with a discovery error when the client rejects it.
     */
    private boolean serverCertificateAccepted() {
        String[] presented = SystemServerSide.getInvalidCertificate();
        synchronized (this) {
            if (presented == null || certificateAcceptedForSession) {
                return true;
            }
        }
        InvalidCertificateCallbackResponse response = new InvalidCertificateCallbackResponse() {
            @Override
            public void AcceptInvalidCert(AcceptInvalidCertOptionVector options) {
                super.AcceptInvalidCert(options);
                onCertificateDecision(true);
            }

            @Override
            public void RejectInvalidCert() {
                super.RejectInvalidCert();
                onCertificateDecision(false);
            }
        };
        InvalidCertificateCallback callback = systemService.getInvalidCertificateCallback();
        if (callback == null) {
            response.RejectInvalidCert();
        } else {
            callback.OnInvalidCert(presented[1], presented[0], "", "", new InvalidCertReasonVector(), presented[2],
                    new StringVector(), Boolean.parseBoolean(presented[3]), false, response);
        }
        return false;
    }

    private void onCertificateDecision(boolean accepted) {
        synchronized (this) {
            if (state != LifeCycleState.SIGNINGIN) {
                return;
            }
            certificateAcceptedForSession = accepted;
        }
        setState(LifeCycleState.SIGNEDOUT);
        if (accepted) {
            signIn(null);
        } else {
            currentCallback().OnCredentialsRequired(getLoginAuthenticator(), events(SystemServiceEventCodes.ServiceDiscoveryFailure));
        }
    }

    private void startSingleSignOn(LifeCycleCallback cb, String page) {
        SSOBrowser browser;
        String redirectUri;
        synchronized (this) {
            browser = ssoBrowser;
            redirectUri = externalBrowserRedirectUri;
        }
        if (browser == null) {
            setState(LifeCycleState.SIGNEDOUT);
            cb.OnSSOBrowserRequired();
            return;
        }
        // Discovery names the account: the e-mail address, until the identity provider says otherwise.
        Credentials credentials = systemService.GetCredentialsForService(getLoginAuthenticator());
        if (credentials.getUsername().isEmpty()) {
            systemService.updateCredentials(systemService.getUserProfileEmailAddress(), new byte[0],
                    getLoginAuthenticator(), true, false);
        }
        setState(LifeCycleState.SIGNINGIN);
        browser.NavigateTo(page + (page.contains("?") ? "&" : "?") + "redirect_uri="
                + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8), null);
        browser.Show(null);
    }

    /**
     * Pages of the identity provider on the way are passed over; the page at the redirect address
     * ends the single sign-on, failed loads end it with an error.
     */
    private void onSingleSignOnPage(NavigationResult result, String url, String html) {
        SSOBrowser browser;
        String redirectUri;
        synchronized (this) {
            if (state != LifeCycleState.SIGNINGIN || SystemServerSide.getSingleSignOnPage().isEmpty()) {
                return;
            }
            browser = ssoBrowser;
            redirectUri = externalBrowserRedirectUri;
        }
        if (result == NavigationResult.Success && (redirectUri.isEmpty() || !url.startsWith(redirectUri))) {
            return;
        }
        String username = element(html, "screenname");
        String token = element(html, "token");
        LifeCycleCallback cb = currentCallback();
        if (result != NavigationResult.Success || !SystemServerSide.checkSingleSignOnToken(username, token)) {
            setState(LifeCycleState.SIGNEDOUT);
            browser.Hide(null);
            cb.OnSignInRequired(events(result == NavigationResult.Success
                    ? SystemServiceEventCodes.ServiceDiscoveryAuthenticationFailure
                    : SystemServiceEventCodes.ServiceDiscoveryFailure));
            return;
        }
        long authenticatorId = getLoginAuthenticator();
        systemService.updateCredentials(username, new byte[0], authenticatorId, true, true);
        Credentials credentials = systemService.GetCredentialsForService(authenticatorId);
        credentials.setOAuthToken(token.getBytes(StandardCharsets.UTF_8));
        credentials.setSsoEnabled(true);
        setSsoSessionState(SingleSignOnSessionState.ESTABLISHED);
        setState(LifeCycleState.SIGNEDIN);
        systemService.onSignedIn();
        browser.Hide(null);
        cb.OnSignedIn();
    }

    private static String element(String html, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(html);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private synchronized LifeCycleCallback currentCallback() {
        return callback != null ? callback : new LifeCycleCallback();
    }

    private synchronized Boolean localAuthenticationResult() {
        return localAuthenticationPassed;
    }

    /**
     * A manual choice with its own server (slot 0, default settings off) wins; otherwise the address
     * the server side was given, then the system property jcf.server.address.
     */
    private static String serverAddress(AuthenticatorInfo manual) {
        if (manual != null && !manual.getUseDefaultConnectionSettings() && manual.getConnectionSettings().size() > 0) {
            String value = manual.getConnectionSettings().get(0).getValue();
            if (!value.trim().isEmpty()) {
                return value.trim();
            }
        }
        String address = SystemServerSide.getServerAddress();
        if (address.isEmpty()) {
            address = System.getProperty("jcf.server.address", "").trim();
        }
        return address;
    }

    /**
     * True when the address resolves and one of its addresses is a loopback address or one of this
     * machine's own interfaces.
     */
    static boolean pointsAtThisMachine(String address) {
        String host = hostOf(address);
        if (host.isEmpty()) {
            return false;
        }
        try {
            for (InetAddress candidate : InetAddress.getAllByName(host)) {
                if (candidate.isLoopbackAddress() || candidate.isAnyLocalAddress()
                        || NetworkInterface.getByInetAddress(candidate) != null) {
                    return true;
                }
            }
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
        return false;
    }

    private static String hostOf(String address) {
        String value = address == null ? "" : address.trim();
        if (value.contains("://")) {
            try {
                String host = new URI(value).getHost();
                value = host == null ? "" : host;
            } catch (URISyntaxException e) {
                return "";
            }
        } else {
            int slash = value.indexOf('/');
            if (slash >= 0) {
                value = value.substring(0, slash);
            }
            if (value.startsWith("[")) {
                int end = value.indexOf(']');
                value = end > 0 ? value.substring(1, end) : "";
            } else if (value.indexOf(':') == value.lastIndexOf(':') && value.indexOf(':') >= 0) {
                value = value.substring(0, value.indexOf(':'));
            }
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static ServiceEventVector events(SystemServiceEventCodes code) {
        ServiceEventVector events = new ServiceEventVector();
        events.add(new ServiceEvent(SystemServiceIds.SystemService.swigValue(), code.swigValue(), ActionType.None));
        return events;
    }

    private void setState(LifeCycleState newState) {
        synchronized (this) {
            if (state == newState) {
                return;
            }
            state = newState;
        }
        systemService.onStateChanged(newState);
        for (LifeCycleObserver observer : observersCopy()) {
            observer.OnStateChanged();
        }
    }

    private void setSsoSessionState(SingleSignOnSessionState newState) {
        synchronized (this) {
            if (ssoSessionState == newState) {
                return;
            }
            ssoSessionState = newState;
        }
        for (LifeCycleObserver observer : observersCopy()) {
            observer.OnSSOSessionStateChanged();
        }
    }

    private void setLoginAuthenticator(long authenticatorId) {
        synchronized (this) {
            if (loginAuthenticator == authenticatorId) {
                return;
            }
            loginAuthenticator = authenticatorId;
        }
        for (LifeCycleObserver observer : observersCopy()) {
            observer.OnLoginAuthenticatorChanged();
        }
    }

    private synchronized List<LifeCycleObserver> observersCopy() {
        return new ArrayList<>(observers);
    }
}
