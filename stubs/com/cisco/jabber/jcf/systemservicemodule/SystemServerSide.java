// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

import com.cisco.jabber.jcf.NativePrivateKeyManagement;
import com.cisco.jabber.jcf.configservicemodule.ConfigService;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The server side of the system stand-in. What the sign-in and configuration servers would hold comes in
 * only through these methods, which a run or a test calls with its own data. The stand-in holds no
 * accounts, addresses or settings of its own.
 */
public final class SystemServerSide {
    private static String serverAddress = "";
    private static long loginAuthenticatorId = 1000L;
    private static final Map<String, byte[]> accounts = new LinkedHashMap<>();
    private static final Map<String, String> serverConfig = new LinkedHashMap<>();
    private static String productMode = "";
    private static boolean sparkMessagingMode;
    private static final Set<SparkFeature> sparkFeatures = EnumSet.noneOf(SparkFeature.class);
    private static ServerConnectionStatus connectionStatusWhenSignedIn = ServerConnectionStatus.Connected;
    private static byte[] encryptionCertificate;
    private static String singleSignOnPage = "";
    private static String[] invalidCertificate;
    private static final Map<String, String> singleSignOnTokens = new LinkedHashMap<>();

    private SystemServerSide() {
    }

    /**
     * Where discovery finds the server: a host name or address, optionally with a port or as a URL.
     * Signing in works only when it names this machine (loopback or one of its own addresses). The
     * system property jcf.server.address is read when this is not set.
     */
    public static synchronized void setServerAddress(String address) {
        serverAddress = address == null ? "" : address.trim();
    }

    /**
     * The kind of server discovery finds there (the authenticator whose credentials signing in asks
     * for). Defaults to 1000.
     */
    public static synchronized void setLoginAuthenticatorId(long authenticatorId) {
        loginAuthenticatorId = authenticatorId;
    }

    /**
     * Discovery answers with single sign-on: the life cycle sends its SSO browser to this identity
     * provider page, with the client's redirect address added as the query parameter redirect_uri.
     * Empty (the default) turns single sign-on off.
     */
    public static synchronized void setSingleSignOnPage(String url) {
        singleSignOnPage = url == null ? "" : url.trim();
    }

    /**
     * A token the identity provider issued to a user; the page the browser reaches at the redirect
     * address must carry both (elements screenname and token) for single sign-on to sign in.
     */
    public static synchronized void addSingleSignOnToken(String username, String token) {
        singleSignOnTokens.put(username.toLowerCase(Locale.ROOT), token);
    }

    /**
     * An account the server knows. Once any account is added, only known user names with their
     * password sign in; with none added, the server takes any user name with a non-empty password.
     */
    public static synchronized void addAccount(String username, String password) {
        accounts.put(username.toLowerCase(Locale.ROOT), password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A configuration value the server provisions; handed to the config service when signing in and
     * when the client asks for a refetch.
     */
    public static synchronized void setServerConfig(String key, String value) {
        serverConfig.put(key, value == null ? "" : value);
    }

    public static synchronized void setProductMode(String mode) {
        productMode = mode == null ? "" : mode;
    }

    public static synchronized void setSparkMessagingMode(boolean enabled) {
        sparkMessagingMode = enabled;
    }

    public static synchronized void enableSparkFeature(SparkFeature feature) {
        sparkFeatures.add(feature);
    }

    /**
     * The status the server health shows while signed in (Connected unless set, for example
     * DisabledByMRAPolicy).
     */
    public static void setConnectionStatus(ServerConnectionStatus status) {
        synchronized (SystemServerSide.class) {
            connectionStatusWhenSignedIn = status == null ? ServerConnectionStatus.Connected : status;
        }
        SystemService service = SFHelper.getSystemService();
        if (service.getLifeCycle().getState() == LifeCycleState.SIGNEDIN) {
            service.getServerHealthInformation().setConnectionStatus(getConnectionStatusWhenSignedIn());
        }
    }

    /**
     * An event the server raises (for example a forced sign-out); the system service's observers
     * are told.
     */
    public static void raiseServiceEvent(long serviceId, long code, ActionType action) {
        SFHelper.getSystemService().raiseServiceEvent(new ServiceEvent(serviceId, code, action));
    }

    /**
     * A token the server issued for an authenticator's credentials.
     */
    public static void setOAuthToken(long authenticatorId, byte[] token) {
        SFHelper.getSystemService().GetCredentialsForService(authenticatorId).setOAuthToken(token);
    }

    /**
     * The certificate (PEM or DER) the diagnostic service downloads for encrypting problem reports.
     */
    public static synchronized void setEncryptionCertificate(byte[] certificate) {
        encryptionCertificate = certificate == null ? null : certificate.clone();
    }

    /**
     * A certificate the server signed for this device, kept by id.
     */
    public static void installCertificate(String certificateId, byte[] certificate) {
        NativePrivateKeyManagement.storeCert(certificateId, certificate);
    }

    /**
     * The server presents a certificate that fails validation (PEM text, its fingerprint and the name
     * to show): signing in asks the client's invalid-certificate callback and goes on only once the
     * client accepts it for the session. Null takes it back.
     */
    public static synchronized void setInvalidCertificate(String serverName, String fingerprint,
            String pemCertificate, boolean allowOverride) {
        invalidCertificate = serverName == null ? null
                : new String[] {serverName, fingerprint, pemCertificate, String.valueOf(allowOverride)};
    }

    /**
     * Forgets everything given above.
     */
    public static synchronized void reset() {
        serverAddress = "";
        loginAuthenticatorId = 1000L;
        for (byte[] secret : accounts.values()) {
            Arrays.fill(secret, (byte) 0);
        }
        accounts.clear();
        serverConfig.clear();
        productMode = "";
        sparkMessagingMode = false;
        sparkFeatures.clear();
        connectionStatusWhenSignedIn = ServerConnectionStatus.Connected;
        encryptionCertificate = null;
        singleSignOnPage = "";
        singleSignOnTokens.clear();
        invalidCertificate = null;
        NativePrivateKeyManagement.clear();
        SFHelper.getSystemService().clearServiceEvents();
    }

    static synchronized String getServerAddress() {
        return serverAddress;
    }

    static synchronized long getLoginAuthenticatorId() {
        return loginAuthenticatorId;
    }

    static synchronized boolean checkCredentials(String username, byte[] password) {
        if (username == null || username.isEmpty() || password == null || password.length == 0) {
            return false;
        }
        if (accounts.isEmpty()) {
            return true;
        }
        byte[] known = accounts.get(username.toLowerCase(Locale.ROOT));
        return known != null && Arrays.equals(known, password);
    }

    /**
     * Server name, fingerprint, PEM text and "true" when the user may accept it; null when the
     * server's certificate is valid.
     */
    static synchronized String[] getInvalidCertificate() {
        return invalidCertificate == null ? null : invalidCertificate.clone();
    }

    static synchronized String getSingleSignOnPage() {
        return singleSignOnPage;
    }

    static synchronized boolean checkSingleSignOnToken(String username, String token) {
        return username != null && !token.isEmpty()
                && token.equals(singleSignOnTokens.get(username.toLowerCase(Locale.ROOT)));
    }

    static void applyServerConfig() {
        Map<String, String> copy;
        synchronized (SystemServerSide.class) {
            copy = new LinkedHashMap<>(serverConfig);
        }
        ConfigService configService = SFHelper.getConfigService();
        for (Map.Entry<String, String> entry : copy.entrySet()) {
            configService.setConfig(entry.getKey(), entry.getValue());
        }
    }

    static synchronized String getProductMode() {
        return productMode;
    }

    static synchronized boolean isSparkMessagingMode() {
        return sparkMessagingMode;
    }

    static synchronized boolean isSparkFeatureEnabled(SparkFeature feature) {
        return sparkFeatures.contains(feature);
    }

    static synchronized ServerConnectionStatus getConnectionStatusWhenSignedIn() {
        return connectionStatusWhenSignedIn;
    }

    /**
     * For the diagnostic service in its own package.
     */
    public static synchronized byte[] getEncryptionCertificate() {
        return encryptionCertificate == null ? null : encryptionCertificate.clone();
    }
}
