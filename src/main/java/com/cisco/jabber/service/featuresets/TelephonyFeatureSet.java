/*
 * Runs the telephony connection lifecycle: it logs in or re-authenticates a telephony service,
 * listens to that service's authentication and device-connection callbacks, and turns them into an
 * integer status and an integer error code that registered status listeners are told about. The
 * status and error fields are shared by the public setters, the service listener and four lazily
 * built Runnables posted on the handler: a 30-second delayed reconnect, a 30-second
 * background-disconnect check, a recurring 180-second auto reconnect and a 90-second connecting
 * timeout. setTelephonyStatus is the path that both notifies listeners and arms or cancels the
 * connecting timeout; setStatus only stores the value. Conversation lists go through one
 * RemoteDestinationManager created on first use, and getErrorMessageResId turns the stored error
 * into a string resource.
 */
package com.cisco.jabber.service.featuresets;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseJabberActivity;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.FipsUtils;
import com.cisco.jabber.jcf.global.UnsignedIntVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemmonitorservicemodule.AppStatus;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.SingleSignOnSessionState;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyPhoneMode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceFeatureSetTypes;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyUIStatisticsEventType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.PhoneConfigDelegate;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.telephony.CallStateManager;
import com.cisco.jabber.setting.ResetPwdActivity;
import com.cisco.jabber.setting.SettingChildActivity;
import com.cisco.jabber.setting.SettingsActivity;
import com.cisco.jabber.setting.TelephonySettingFragment;
import com.cisco.jabber.system.utils.NetworkQueryUtils;
import com.cisco.jabber.utils.FileUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.LocationPermissionHelper;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.Logger.LoggerModule;
import com.cisco.jabber.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

import app.compat.AudioRouteState;
import app.monitor.SystemMonitorServiceDelegate;
import app.notification.NotificationHelper;
import app.provision.EventRecord;
import app.startup.DynamicUIUtil;
import app.telephony2.RemoteDestinationInfo;
import app.telephony2.RemoteDestinationListener;
import app.telephony2.RemoteDestinationManager;
import app.telephony2.TelephonyServiceListener;
import app.security.SecureBytes;

/**
 * Relies on the handler, context, isStarted(), startFeatureSet(), updateCredentials(),
 * isSsoEnabledForService() and the available flag from AbstractFeatureSet; its feature set id list
 * holds a single telephony conversation type.
 */
public class TelephonyFeatureSet extends AbstractFeatureSet {

    /**
     * Each registered listener is called in list order: onConversationsChanged when the service
     * reports a conversation list change, and notifyStatusChanged on every setTelephonyStatus
     * call, even when the value did not change.
     */
    public interface TelephonyStatusListener {
        void onConversationsChanged();
        void notifyStatusChanged();
    }

    /**
     * Kept in a field so the listener stays referenced after it is added to the telephony
     * controller; it stays null when the constructor found no telephony service.
     */
    private TelephonyServiceListener connectionListener;
    /**
     * Each task Runnable is built once by its getter and then reused, so handler.removeCallbacks
     * with that same instance removes any pending post of it.
     */
    private Runnable delayedReconnectTask;
    private Runnable backgroundDisconnectTask;
    private Runnable autoReconnectTask;
    private Runnable connectingTimeoutTask;
    /**
     * Fetched once in the constructor and may be null, in which case no listener is registered.
     */
    private final TelephonyService telephonyService;
    private RemoteDestinationManager conversationManager;

    /**
     * Plain flags that are only stored and returned here; no logic in this class reads them.
     */
    private boolean sessionReady;

    private boolean forceRefresh;
    /**
     * The initial status 2003 and error 3001 are the same values that deleteAccount() and login2()
     * reset to. Status 2002 is the one that arms the connecting timeout, and 2004 is the status
     * the failure branches set.
     */
    private int status = 2003;
    private int error = 3001;

    /**
     * Adds are deduplicated, and the notify loops walk this list by index.
     */
    private final ArrayList<TelephonyStatusListener> statusListeners = new ArrayList<>();

    /**
     * Listeners are registered only when SFHelper returns a service, so with a null service the
     * feature set gets no lifecycle callbacks.
     */
    public TelephonyFeatureSet(SystemService loginService) {
        super(loginService);
        telephonyService = SFHelper.getTelephonyService();
        if (telephonyService != null) {
            registerListeners();
        } else {
            Logger.error(LoggerModule.TELEPHONY, TelephonyFeatureSet.class, "TelephonyLifeCycle", "Telephony Service is NULL!");
        }
    }

    /**
     * contains uses equals, so adding the same listener twice keeps a single entry and that
     * listener is notified once.
     */
    public void addStatusListener(TelephonyStatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void addCallListener(RemoteDestinationListener listener) {
        getConversationManager().addListener(listener);
    }

    /**
     * Resets the error and the status to their initial values; because 2003 is not 2002,
     * setTelephonyStatus notifies listeners and cancels any connecting timeout. It then clears
     * account validity and the user id, and deletes the same cache directory that
     * configureDirectoryLocation() hands to the phone config.
     */
    @Override
    public void deleteAccount() {
        super.deleteAccount();
        setError(3001);
        setTelephonyStatus(2003);
        PhoneConfigDelegate config = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate();
        config.setTelephonyAccountValid(false);
        config.setUserId("");
        FileUtils.deleteRecursively(new File(getCacheDirectoryPath()));
    }

    /**
     * Only sends a start telemetry event and logs; no feature set state changes here.
     */
    @Override
    public void doAfterFeatureSetStarted() {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getVoicePushTelemetry().sendVoicePushTelemetry(TelephonyUIStatisticsEventType.UIStartFeatureSet);
        Logger.debug(LoggerModule.TELEPHONY, TelephonyFeatureSet.class, "TelephonyLifeCycle","doAfterFeatureSetStarted");
    }

    public void setSessionReady(boolean sessionReady) {
        this.sessionReady = sessionReady;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    /**
     * The same literal 2100 is passed by submitStoredCredentials(), so both credential paths build
     * records with one auth id.
     */
    @Override
    public long getAuthId() {
        return 2100L;
    }

    public void joinConversation(RemoteDestinationInfo destination, boolean isVideoCall) {
        getConversationManager().setRingWhenDialed(destination, isVideoCall);
    }

    public final RemoteDestinationManager.SnrState getPendingSnr() {
        return getConversationManager().getPendingSnr();
    }

    public int getError() {
        return error;
    }

    /**
     * Only stores and logs the value. Listeners learn of the new error at the next
     * setTelephonyStatus call, which is why the callbacks set the error before the status.
     */
    public void setError(int error) {
        Logger.info(LoggerModule.TELEPHONY, this, "setTelephonyError", "telephony life cycle, set error to: " + error);
        this.error = error;
    }

    /**
     * Replaces the id list with one that holds only the telephony conversation type value.
     */
    @Override
    protected void initFeatureSetTypes() {
        featureSetIds = new UnsignedIntVector();
        featureSetIds.add(TelephonyServiceFeatureSetTypes.TelephonyConversation.swigValue());
    }

    public void acknowledgeE911Prompt() {
        telephonyService.AcknowledgeE911Prompt();
    }

    /**
     * Points the phone config at the app cache directory, with a trailing separator. Both login
     * paths call this before credentials are applied, so the directory is already set during
     * authentication.
     */
    public void configureDirectoryLocation() {
        PhoneConfigDelegate config = getTelephonyConfig();
        String cacheDirectory = getCacheDirectoryPath();
        Logger.debug(LoggerModule.TELEPHONY, this, "setupDirectoryLocation", "set directory during authentication: " + cacheDirectory);
        config.setDirectoryLocation(cacheDirectory);
    }

    public void removeCallListener(RemoteDestinationListener listener) {
        getConversationManager().removeListener(listener);
    }

    public void removeStatusListener(TelephonyStatusListener listener) {
        if (statusListeners.contains(listener)) {
            statusListeners.remove(listener);
        }
    }

    /**
     * Clears the manager's destination list. onConnected() calls this just before
     * syncConversations() so the refresh starts from an empty list.
     */
    public void resetConversations() {
        getConversationManager().clearDestinations();
    }

    /**
     * Same as login2().
     */
    public void startAuthentication() {
        login2();
    }

    /**
     * Uses setStatus rather than setTelephonyStatus, so the reset to 2003 neither notifies
     * listeners nor cancels a pending connecting timeout.
     */
    public void login2() {
        setError(3001);
        setStatus(2003);
        configureDirectoryLocation();
        SettingsDelegate config = getCallConfig();
        Logger.info(LoggerModule.TELEPHONY, this, "doAuthenticate", "ucmCredentials is Webex account: " + config.isWebExServer());
        Credentials staredCredentials = getCredentials();
        // Stored system credentials are pushed only when isWebExServer() is false, ChatUtils does
        // not ask to skip them, and isSsoBypassed() is false. For example, a bypassed synced
        // credential source skips this push.
        if (!(config.isWebExServer() || ChatUtils.shouldSkipStoredCredentials()) && !isSsoBypassed()) {
            submitStoredCredentials();
        }
        boolean ciscoEdgeOnly = getTelephonyConfig().isCiscoEdgeOnly();
        configureChromebookEdge();

        // Without edge-only or auto-connect, nothing is started here and the status stays 2003
        // until login() or a service callback changes it.
        if (ciscoEdgeOnly || getTelephonyConfig().isAutoConnectEnabled()) {
            // Start the feature set directly and report connecting
            setCredentialVerified(true);
            startFeatureSet();
            setTelephonyStatus(2002);
        }
    }

    /**
     * The hasCredential flag is forwarded unchanged as the needSecondaryCredential argument of the
     * credential record.
     */
    public void login(String server, String tftpServer, String username, SecureBytes password, boolean hasCredential) {
        boolean useUcmCredentials = false;
        // Determine the CUCM address and whether cached CUCM credentials are used
        if (TextUtils.isEmpty(server)) {
            // No CUCM address; use TFTP server
            server = tftpServer;
            // For example, login with an empty server and a TFTP host T makes server equal T and
            // records that UCM credentials are not used; applyLoginCredentials then writes T as
            // the CCMCIP server.
            useUcmCredentials = false;
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setUseUcmCredentials(useUcmCredentials);
        } else {
            useUcmCredentials = true;
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setUseUcmCredentials(useUcmCredentials);
        }
        configureDirectoryLocation();

        Logger.info(LoggerModule.TELEPHONY, this, "doLogin", "update Telephony Credential, tftpserver = %s, ccmcipserver = %s",
                tftpServer, server);

        // Credentials and server addresses are applied before the feature set starts, so the first
        // start already sees them; startFeatureSet runs only if the set is not started yet.
        applyLoginCredentials(server, tftpServer, username, password, hasCredential);
        if (!isStarted()) {
            startFeatureSet();
        }
        setError(3001);
        // Reports 2002, which through setTelephonyStatus also starts a fresh 90-second connecting
        // timeout.
        setTelephonyStatus(2002);
        // Resumes a pending auto sign-in once the telephony login has been started.
        if (JcfServiceManager.getInstance().getSystemServiceManager().isAutoSignInPending()) {
            JcfServiceManager.getInstance().getSystemServiceManager().startAutoSignIn();
        }
    }

    /**
     * The status is set before the error reset, so listeners notified inside setTelephonyStatus
     * still see the previous error at that moment.
     */
    public void selectSoftphoneMode() {
        telephonyService.selectTelephonyDeviceByPhoneMode(TelephonyPhoneMode.Softphone, true);
        setTelephonyStatus(2002);
        setError(3001);
    }

    /**
     * Answers through the controller's canCallVoicemail() and does not look at the status field.
     */
    public boolean isCallServiceActive() {
        return JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().canCallVoicemail();
    }

    public int getStatus() {
        return status;
    }

    public boolean getSessionReady() {
        return sessionReady;
    }

    public boolean isE911AckRequired() {
        return telephonyService.getE911PromptAcknowledgementRequired();
    }

    /**
     * Maps the stored error code to a string resource. Codes 3007 to 3009 share one hint, 3011
     * picks a variant by FIPS mode, and 3003 defers to getReconnectTextResId().
     */
    public int getErrorMessageResId() {
        int error = getError();
        switch (error) {
            case 3002:
                return R.string.invalid_cert_error;

            case 3003:
                return getReconnectTextResId();

            case 3004:
                return R.string.telephony_setting_invalid_config;

            case 3006:
                return R.string.register_else_where_error;

            case 3007:
            case 3008:
            case 3009:
                return R.string.secure_phone_verification_error_hint_1;

            case 3010:
                return R.string.fail_get_config_error;

            case 3011:
                return FipsUtils.isFipsMode() ? R.string.tls_con_fail_message_fips : R.string.tls_con_fail_message;

            case 3012:
                return R.string.disable_voip_over_cellular_network_warning;

            case 3013:
                return R.string.e911_not_accepted_error_text;

            case 3014:
                return R.string.service_disabled_over_mra;

            // Codes without a case, such as 3001 and 3005, land here and pick their hint from
            // isWebexAccount().
            default:
                if (isWebexAccount()) {
                    return R.string.telephony_cisco_edge_no_config_hint;
                }
                return R.string.telephony_reconnect;
        }
    }

    public final ArrayList<RemoteDestinationInfo> getConversations() {
        return getConversationManager().getDestinations();
    }

    /**
     * True when either edge-only or auto-connect is on. In onConnectionStatusChanged2 this lets a
     * Connected device count as connected without checking authentication.
     */
    public boolean isCiscoEdgeNoConfig() {
        if (getTelephonyConfig().isCiscoEdgeOnly() || getTelephonyConfig().isAutoConnectEnabled()) {
            return true;
        }
        return false;
    }

    public boolean getForceRefresh() {
        return forceRefresh;
    }

    public boolean isWebExServer() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isWebExServer();
    }

    /**
     * True only when all three hold: the services domain equals the fixed string, isWebExServer()
     * is true, and both the UCM server and the UCM server device are empty. Any configured UCM
     * value makes it false.
     */
    public boolean isWebexAccount() {
        String ucmServer = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getUcmServer();
        String ucmServerDevice = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getUcmServerDevice();
        boolean cloudDomain = false;
        String domain = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getServicesDomain();
        if (TextUtils.equals(domain, "cisco.com") && JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isWebExServer()) {
            cloudDomain = true;
        }

        return (cloudDomain && TextUtils.isEmpty(ucmServer) && TextUtils.isEmpty(ucmServerDevice));
    }

    /**
     * Walks the live list by index and calls each listener's onConversationsChanged in
     * registration order.
     */
    public void notifyConversationsChanged() {
        if (!statusListeners.isEmpty()) {
            for (int i = 0; i < statusListeners.size(); i++) {
                statusListeners.get(i).onConversationsChanged();
            }
        }
    }

    /**
     * The order of steps matters: the value is stored, listeners are notified, then the connecting
     * timeout is always cancelled and re-armed only for 2002. So each 2002 call restarts a full
     * 90-second window, and any other status stops it.
     */
    public void setTelephonyStatus(int status) {
        Logger.debug(LoggerModule.TELEPHONY,TelephonyFeatureSet.class, "TelephonyLifeCycle","set status to " + status);
        setStatus(status);
        notifyStatusListeners();
        cancelConnectingTimeout();
        if (status == 2002) {
            scheduleConnectingTimeout();
        }
    }

    /**
     * Public, so callers can re-notify every listener without changing the status.
     */
    public void notifyStatusListeners() {
        if (!statusListeners.isEmpty()) {
            for (int i = 0; i < statusListeners.size(); i++) {
                Logger.debug(LoggerModule.TELEPHONY, TelephonyFeatureSet.class, "notifyTelephonyStatusChanged", "Currently, the " + i + " in all " + statusListeners.size() + " registered callbacks, onTelephonyStatusChanged is invoked on " + statusListeners.get(i).getClass().getName());
                statusListeners.get(i).notifyStatusChanged();
            }
        }
    }

    /**
     * When bypass is disabled in settings, that check wins and the method returns false at once,
     * before the credential source is read.
     */
    @Override
    public boolean isSsoBypassed() {
        boolean bypassed = false;
        if (JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isBypassDisabled()) {
            return false;
        }
        String telephoneCredentialFrom = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().getPhoneCredentialsSource();
        Logger.debug(LoggerModule.TELEPHONY, this, "isSyncedCrendential", "telephone credential from = %s,", telephoneCredentialFrom);

        // Case-insensitive match against three source names; for example, "Presence" matches but
        // "ucm" does not.
        boolean result = telephoneCredentialFrom.equalsIgnoreCase("contact")
                || telephoneCredentialFrom.equalsIgnoreCase("presence")
                || telephoneCredentialFrom.equalsIgnoreCase("webconf");
        Logger.debug(LoggerModule.TELEPHONY, this, "isSyncedCrendential", "result =%s, isPrimaryReady=%s", result, available);

        // A synced credential counts once the primary is ready
        if (result && available) {
            bypassed = true;
        }
        return bypassed;
    }

    /**
     * Cancels any pending run first, so only one delayed reconnect is queued. Seconds become int
     * milliseconds, so 30 becomes 30000, and values above about 2,147,483 seconds would overflow.
     */
    public void scheduleDelayedReconnect(int seconds) {
        cancelDelayedReconnect();
        handler.postDelayed(getDelayedReconnectTask(), seconds * 1000);
    }

    /**
     * Does nothing unless auto-connect is enabled and the network is connected, so each task that
     * calls it inherits both checks.
     */
    public void reconnectPhone() {
        if (JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isAutoConnectEnabled() && JabberUtils.isNetworkConnected()) {
            JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().reconnect();
        }
    }

    /**
     * Asks the manager to refresh its destinations from the service; it follows
     * resetConversations() in onConnected().
     */
    public void syncConversations() {
        getConversationManager().refreshDestinations();
    }

    /**
     * Builds one anonymous listener and registers it with the telephony controller. Its callbacks
     * read the current state from telephonyService rather than using their arguments, and several
     * callbacks have empty bodies.
     */
    private void registerListeners() {
        connectionListener = new TelephonyServiceListener() {
            // Shared success path. It cancels the 30-second reconnect, marks the account valid,
            // and clears the error before setting 2001 so listeners see both together. It then
            // cancels the disconnect check and its notification, and clears and refreshes the
            // conversation list.
            private void onConnected() {
                cancelDelayedReconnect();
                JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().setTelephonyAccountValid(true);
                setError(3001);
                setTelephonyStatus(2001);
                cancelBackgroundDisconnect();
                resetConversations();
                syncConversations();
                LocationPermissionHelper.checkPermission();
            }

            @Override
            public void onConversationListChanged(TelephonyConversationVector telephonyConversationVector, TelephonyConversationVector telephonyConversationVector1) {
                notifyConversationsChanged();
            }

            @Override
            public void onAuthenticationChanged(TelephonyAuthenticationStatus status) {
                // Every authentication change restarts the 180-second auto reconnect cycle,
                // whatever the new status is.
                scheduleAutoReconnect();
                // Reads the status from the service instead of using the parameter.
                TelephonyAuthenticationStatus authenticationStatus = telephonyService.getAuthenticationStatus();
                Logger.info(LoggerModule.TELEPHONY, this, "OnAuthenticationStatusChanged", "OnAuthenticationStatusChanged: %s", authenticationStatus);
                if(authenticationStatus == TelephonyAuthenticationStatus.InProgress){
                    setTelephonyStatus(2002);
                }else if (authenticationStatus == TelephonyAuthenticationStatus.Authenticated) {
                    JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().refreshConnectionStatus();
                    // Remind user to update credential if it stops working
                    JcfServiceManager.getInstance().getConfigManager().setConfigValue("ShowUpdateCredentialDlg4Phone", "true");
                    setCredentialVerified(true);
                    // Authenticated alone is not enough. Status 2001 is reported only if the
                    // device is already Connected; otherwise the status is 2004 until
                    // onConnectionStatusChanged2 sees Connected and runs onConnected.
                    if (TelephonyDeviceConnectionStatus.Connected == telephonyService.getConnectionStatus()) {
                        cancelDelayedReconnect();
                        setError(3001);
                        setTelephonyStatus(2001);
                        cancelBackgroundDisconnect();
                    }else{
                        setTelephonyStatus(2004);
                    }
                } else if((authenticationStatus == TelephonyAuthenticationStatus.InValidCredentials) ||
                        (authenticationStatus == TelephonyAuthenticationStatus.InvalidToken) ||
                        (authenticationStatus == TelephonyAuthenticationStatus.NoCredentialsConfigured)) {
                    // getErrorMessageResId resolves 3003 through getReconnectTextResId(), which
                    // chooses its text by SSO session state or missing credentials.
                    setError(3003);
                    setTelephonyStatus(2004);
                    // show update credential dialog unless a smart card login is used
                    boolean smartCard = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().hasCertificate();
                    // Besides the smart card check, the prompt also requires isWebExServer(); in
                    // every other case only the error and status change.
                    if (!smartCard && isWebExServer()) {
                        showResetPasswordPrompt();
                    }
                } else if ((authenticationStatus == TelephonyAuthenticationStatus.ServerCertificateRejected) ||
                           (authenticationStatus == TelephonyAuthenticationStatus.ClientCertificateError)) {
                    setError(3002);
                    setTelephonyStatus(2004);
                } else if (authenticationStatus == TelephonyAuthenticationStatus.InValidConfig) {
                    setError(3004);
                    setTelephonyStatus(2004);
                } else if ((authenticationStatus == TelephonyAuthenticationStatus.CouldNotConnect) ||
                          (authenticationStatus == TelephonyAuthenticationStatus.Failed) ||
                           (authenticationStatus == TelephonyAuthenticationStatus.Unknown)){
                    // These generic failures become 3014 when the service reports the MRA policy
                    // reason, and 3005 otherwise.
                    if (TelephonyDeviceConnectionFailureReason.DisabledByMRAPolicy == telephonyService.getConnectionFailureReason()) {
                        setError(3014);
                    } else {
                        setError(3005);
                    }
                    setTelephonyStatus(2004);
                } else {
                    // Any status not listed above still reports 2004 but leaves the error as it
                    // was.
                    setTelephonyStatus(2004);
                }
            }

            @Override
            public void onCapabilitiesChanged(boolean callCapabilities, boolean telephonyServiceCapabilities) {

            }

            @Override
            public void onConnectionFailed(TelephonyDeviceConnectionFailureReason telephonyDeviceConnectionFailureReason) {
                // Uses the service's current failure reason rather than the callback argument.
                TelephonyDeviceConnectionFailureReason failureReason = telephonyService.getConnectionFailureReason();
                Logger.info(LoggerModule.TELEPHONY, this, "OnConnectionFailureReasonChanged", "OnConnectionFailureReasonChanged: %s, connection status = %s", failureReason, telephonyService.getConnectionStatus());

                // The mobile-data check runs first and wins over every reason; it also drops the
                // pending delayed reconnect.
                if (NetworkQueryUtils.getNetworkType() == NetworkQueryUtils.NETWORK_MOBILE && getCallConfig().isVoipOnMobileDataDisabled()) {
                    setError(3012);
                    setTelephonyStatus(2004);
                    cancelDelayedReconnect();
                } else if (failureReason == TelephonyDeviceConnectionFailureReason.RegisteredElsewhere) {
                    setError(3006);

                } else if(failureReason == TelephonyDeviceConnectionFailureReason.CapfAuthenticationStringRequired) {
                    setError(3007);
                }  else if(failureReason == TelephonyDeviceConnectionFailureReason.CapfEnrollmentFailure) {
                    setError(3008);
                } else if(failureReason == TelephonyDeviceConnectionFailureReason.CapfAdminActionRequired ||
                             failureReason == TelephonyDeviceConnectionFailureReason.CapfAuthenticationNotSupported) {
                    setError(3009);
                }  else if(failureReason == TelephonyDeviceConnectionFailureReason.None) {
                    // Reason None clears the error back to 3001.
                    setError(3001);
                }else if(failureReason == TelephonyDeviceConnectionFailureReason.NoDeviceConfigured){
                    setError(3010);
                } else if (failureReason == TelephonyDeviceConnectionFailureReason.TLSFailure) {
                    setError(3011);
                } else if (failureReason == TelephonyDeviceConnectionFailureReason.Unknown &&
                           !TextUtils.isEmpty(JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().getE911NotificationUrl())) {
                    setError(3013);
                } else if (failureReason == TelephonyDeviceConnectionFailureReason.DeviceRegAuthenticationFailure) {
                    setError(3003);
                } else if (failureReason == TelephonyDeviceConnectionFailureReason.DisabledByMRAPolicy) {
                    setError(3014);
                } else {
                    setError(3005);
                }

                // Status 2004 is set only when the device is Disconnected and the reason is one of
                // these five. For example, a TLSFailure sets 3011 but leaves the status as it was,
                // so listeners see the new error only at the next status change.
                if (TelephonyDeviceConnectionStatus.Disconnected == telephonyService.getConnectionStatus()) {
                    if (failureReason == TelephonyDeviceConnectionFailureReason.NoDeviceConfigured
                            || failureReason == TelephonyDeviceConnectionFailureReason.DisabledByMRAPolicy
                            || failureReason == TelephonyDeviceConnectionFailureReason.NoNetwork
                            || failureReason == TelephonyDeviceConnectionFailureReason.Unknown
                            || failureReason == TelephonyDeviceConnectionFailureReason.CouldNotConnect) {
                        setTelephonyStatus(2004);
                    }
                }
            }

            @Override
            public void onRegistrationChanged(boolean registered, String reason) {

            }

            @Override
            public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus telephonyDeviceConnectionStatus) {
                // Reads the current status from the service, not from the argument.
                TelephonyDeviceConnectionStatus status = telephonyService.getConnectionStatus();
                Logger.info(LoggerModule.TELEPHONY, this, "OnConnectionStatusChanged", "OnConnectionStatusChanged: " + status + ", connection fail reason =  " + telephonyService.getConnectionFailureReason().toString());

                // Same mobile-data rule as in onConnectionFailed, but here it returns early so no
                // other status handling runs, and the delayed reconnect is not cancelled.
                if (NetworkQueryUtils.getNetworkType() == NetworkQueryUtils.NETWORK_MOBILE && getCallConfig().isVoipOnMobileDataDisabled()) {
                    setError(3012);
                    setTelephonyStatus(2004);
                    return;
                }
                if (status == TelephonyDeviceConnectionStatus.Connected) {
                    if (isCiscoEdgeNoConfig()) {
                        onConnected();
                    } else {
                        // A Connected device without authentication is only logged. The status
                        // stays as it was until onAuthenticationChanged reports Authenticated with
                        // a Connected device.
                        if (telephonyService.getAuthenticationStatus() == TelephonyAuthenticationStatus.Authenticated) {
                            onConnected();
                        } else {
                            Logger.info(LoggerModule.TELEPHONY, this, "onConnectionstatuschanged", "connected without authenticated");
                        }
                    }
                }else if(status == TelephonyDeviceConnectionStatus.Connecting){
                    // Setting 2002 restarts the 90-second timeout, and a reconnect attempt is
                    // queued for 30 seconds later; onConnected() cancels it if the connection
                    // succeeds first.
                    setTelephonyStatus(2002);
                    scheduleDelayedReconnect(30);
                } else if (status == TelephonyDeviceConnectionStatus.ConnectionTerminated) {
                    // A terminated connection always maps to 3006, the same code used for
                    // RegisteredElsewhere.
                    cancelDelayedReconnect();
                    setError(3006);
                    setTelephonyStatus(2004);
                } else if (status == TelephonyDeviceConnectionStatus.Disconnected) {
                    cancelDelayedReconnect();
                    TelephonyDeviceConnectionFailureReason failureReason = telephonyService.getConnectionFailureReason();
                    if (failureReason == TelephonyDeviceConnectionFailureReason.RegisteredElsewhere) {
                        setError(3006);
                    } else if ((failureReason== TelephonyDeviceConnectionFailureReason.TLSFailure)) {
                        setError(3011);
                    } else if (failureReason != TelephonyDeviceConnectionFailureReason.None
                            && failureReason != TelephonyDeviceConnectionFailureReason.CapfEnrollmentFailure
                            && failureReason != TelephonyDeviceConnectionFailureReason.CapfAdminActionRequired
                            && failureReason != TelephonyDeviceConnectionFailureReason.CapfAuthenticationStringRequired
                            && failureReason != TelephonyDeviceConnectionFailureReason.CapfAuthenticationNotSupported
                            && failureReason != TelephonyDeviceConnectionFailureReason.DeviceRegAuthenticationFailure
                            && failureReason != TelephonyDeviceConnectionFailureReason.NoDeviceConfigured
                            && failureReason != TelephonyDeviceConnectionFailureReason.DisabledByMRAPolicy) {
                                setError(3005);
                            }
                    CallStateManager callStateManager = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager();

                    // A Disconnected device with reason None reports 2004 only while the call
                    // state of the current active conversation is active; otherwise the status is
                    // left unchanged.
                    if (failureReason != TelephonyDeviceConnectionFailureReason.None
                            || ((null != telephonyService.getCurrentActiveConversation()
                            && callStateManager.getCallState(telephonyService.getCurrentActiveConversation().getConversationId()).isActive()))) {
                        setTelephonyStatus(2004);
                    }

                    // When disconnect notification is enabled, a check is queued for 30 seconds
                    // later; it notifies only if the phone is still down and the app is not in the
                    // foreground.
                    if (JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isPhoneDisconnectNotify()) {
                        Logger.info(LoggerModule.TELEPHONY, this, "connection status changed", "phone disconnect");
                        scheduleBackgroundDisconnect();
                    }
                }
            }

            @Override
            public void onConversationsChanged(TelephonyConversationVector telephonyConversationVector, TelephonyConversationVector telephonyConversationVector1) {

            }

            @Override
            public void onLineCountChanged(int i) {

            }

            @Override
            public void onServiceReset() {

            }

            @Override
            public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode telephonyConversationRequestFailureReasonCode, String s) {

            }
        };

        // Registers on the controller, not directly on telephonyService.
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().addListener(connectionListener);
    }

    // cancel the FeatureSet's task of displays disconnected notification
    private void cancelBackgroundDisconnect() {
        // Removing the pending task alone would leave in place a notification that is already
        // shown; the next line clears that as well.
        handler.removeCallbacks(getBackgroundDisconnectTask());
        NotificationHelper.cancelNotification(1012);
    }

    private void cancelDelayedReconnect() {
        handler.removeCallbacks(getDelayedReconnectTask());
    }

    private void cancelConnectingTimeout() {
        handler.removeCallbacks(getConnectingTimeoutTask());
    }

    /**
     * Writes the same validity flag that deleteAccount() clears and onConnected() sets.
     */
    private void setCredentialVerified(boolean verified) {
        JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().setTelephonyAccountValid(verified);
    }

    // On Chromebook, switch to edge-only mode and pass the Chrome OS IP to telephony
    private void configureChromebookEdge() {
        if (AudioRouteState.isChromebook() && JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isChromebookEdgeSupported()) {
            Logger.debug(LoggerModule.JABBER, this, "setChromebookEdgeOnly", "TelephonyFeatureSet setChromebookEdgeOnly");
            JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setChromebookEdgeOnly(true);
            JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().setLocalIpAddress(NetworkUtils.getChromeOsIp());
        }
    }

    /**
     * Raw setter with no notification and no timeout handling; the connecting timeout task reads
     * this field directly.
     */
    private void setStatus(int status) {
        this.status = status;
    }

    /**
     * Does nothing when the system service has no credentials. The password bytes come from
     * SFHelper, keyed by the last auth id narrowed from long to int.
     */
    private void submitStoredCredentials() {
        Credentials currentCredentials = JcfServiceManager.getInstance().getSystemServiceManager().getCredentials();
        if (currentCredentials != null) {
            String email = currentCredentials.getUsername();
            byte[] authV2 = SFHelper.getSecurePasswordFromCredentials((int) JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().getLastAuthId());
            EventRecord authorizationRecord = EventRecord.create(email, new SecureBytes(authV2), 2100L, true);
            // Copies the verified flag so the pushed record keeps the verification state of the
            // system login.
            authorizationRecord.verified = currentCredentials.getVerified();
            updateCredentials(authorizationRecord);
        }
    }

    /**
     * Each server address is written only when it is non-empty and differs from the stored value,
     * so an empty argument never clears a configured server. The TFTP server is written only when
     * isWebExServer() is true.
     */
    private void applyLoginCredentials(String server, String tftpServer, String username, SecureBytes password, boolean needSecondaryCredential) {
        PhoneConfigDelegate config = getTelephonyConfig();
        // Set Phone Config's CUCM (CCMCIP) server address
        String originalServer = config.getCcmcipServer();
        if (!TextUtils.isEmpty(server) && !TextUtils.equals(originalServer, server)) {
            config.setCcmcipServer(server);
        }
        if (getCallConfig().isWebExServer()) {
            // WebEx account also sets the TFTP server
            String originalTFTPServer = config.getTftpServer();

            if (!TextUtils.isEmpty(tftpServer) && !TextUtils.equals(originalTFTPServer, tftpServer)) {
                config.setTftpServer(tftpServer);
            }
        }
        // The record always uses getAuthId(), and needSecondaryCredential is passed through as the
        // record's last argument.
        updateCredentials(EventRecord.create(username, password, getAuthId(), needSecondaryCredential));
    }

    /**
     * The task re-posts itself through scheduleAutoReconnect() at the end of every run, so once
     * armed it recurs every 180 seconds; each run only decides whether to call reconnectPhone().
     */
    private Runnable getAutoReconnectTask() {
        if (null == autoReconnectTask) {
            autoReconnectTask = new Runnable() {
                @Override
                public void run() {
                    // Reconnect is skipped and only logged when the feature set is not started,
                    // the network is down, the device is Connected or terminated, no device is
                    // configured, or the credentials are invalid.
                    if (!isStarted() || !JabberUtils.isNetworkConnected()
                            || JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConnectionStatus() == TelephonyDeviceConnectionStatus.Connected
                            || JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConnectionStatus() == TelephonyDeviceConnectionStatus.ConnectionTerminated
                            || JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConnectionFailureReason() == TelephonyDeviceConnectionFailureReason.NoDeviceConfigured
                            || JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getAuthenticationStatus() == TelephonyAuthenticationStatus.InValidCredentials) {
                        Logger.debug(LoggerModule.TELEPHONY, TelephonyFeatureSet.class, "TelephonyLifeCycle", "UI minutes auto reconnect " + "onConnectionFailuerReasonChanged: " + JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConnectionFailureReason() + ", connection status = " + telephonyService.getConnectionStatus().toString());
                    } else if(isCapfFailure()){
                        Logger.info(LoggerModule.TELEPHONY, TelephonyFeatureSet.class, "reconnect", "cafp failure, abort auto reconnect");
                    } else{
                        Logger.info(LoggerModule.TELEPHONY, TelephonyFeatureSet.class, "reconnect", "UI minutes auto reconnect");
                        reconnectPhone();
                    }
                    scheduleAutoReconnect();
                }
            };
        }
        return autoReconnectTask;
    }

    /**
     * Appends a separator only when it is missing; for example, a cache path /x/cache becomes
     * /x/cache/, while /x/cache/ is returned unchanged.
     */
    private String getCacheDirectoryPath() {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getCacheDir().getAbsolutePath());
        String dir = sb.toString();
        if (!dir.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        return sb.toString();
    }

    /**
     * When it runs, it shows the disconnect notification only if the device is still Disconnected
     * or ConnectionTerminated, the feature set is started, and the app is inactive or in one of
     * two background states. Otherwise it does nothing, and it never re-posts itself.
     */
    private Runnable getBackgroundDisconnectTask() {
        if (null == backgroundDisconnectTask) {
            backgroundDisconnectTask = new Runnable() {
                @Override
                public void run() {

                    SystemMonitorServiceDelegate systemMonitorServiceDelegate = JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate();
                    if ((telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Disconnected
                            || telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.ConnectionTerminated)
                            && isStarted() && (!JabberUtils.isJabberActive()
                            || systemMonitorServiceDelegate.getAppStatus() == AppStatus.WakeUpInBackground
                            || systemMonitorServiceDelegate.getAppStatus() == AppStatus.EnteringBackground)) {
                        NotificationHelper.showPhoneDisconnectNotification(JabberApplication.getAppContext());
                    }
                }
            };
        }
        return backgroundDisconnectTask;
    }

    /**
     * With SSO enabled for the service, an EXPIRED session picks the stopped-working text and any
     * other session state picks the reconnect text. Without SSO, NoCredentialsConfigured picks the
     * no-credentials text and any other status picks the reset hint.
     */
    private int getReconnectTextResId() {
        if (isSsoEnabledForService()) {
            // single sign on
            if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().getSSOSessionState() == SingleSignOnSessionState.EXPIRED) {
                return R.string.telephony_stop_working;
            } else {
                return R.string.telephony_reconnect;
            }
        } else {
            if (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getAuthenticationStatus() == TelephonyAuthenticationStatus.NoCredentialsConfigured) {
                return R.string.telephony_setting_no_credentials;
            } else {
                return R.string.phone_reset_hint;
            }
        }
    }

    /**
     * Calls reconnectPhone() only if the device is not Connected, authentication is Authenticated
     * and the network is up, and it skips CAPF failures. It runs once per post and does not
     * re-post itself.
     */
    private Runnable getDelayedReconnectTask() {
        if (null == delayedReconnectTask) {
            delayedReconnectTask = new Runnable() {
                @Override
                public void run() {
                    if ((JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConnectionStatus() != TelephonyDeviceConnectionStatus.Connected)
                            && (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getAuthenticationStatus() == TelephonyAuthenticationStatus.Authenticated && JabberUtils.isNetworkConnected())) {
                        if (isCapfFailure()) {
                            return;
                        }
                        reconnectPhone();
                    }
                }
            };
        }
        return delayedReconnectTask;
    }

    /**
     * Fires 90 seconds after a 2002 status and acts only if the status is still 2002 and the
     * device is Disconnected. It turns a still-unset error 3001 into 3005, keeps any more specific
     * error, then reports 2004.
     */
    private Runnable getConnectingTimeoutTask() {
        if (null == connectingTimeoutTask) {
            connectingTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (status == 2002
                            && telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Disconnected) {

                        if (getError() == 3001) {
                            setError(3005);
                        }
                        // Setting 2004 through setTelephonyStatus cancels this task's own entry
                        // and does not re-arm it.
                        setTelephonyStatus(2004);
                    }
                }
            };
        }
        return connectingTimeoutTask;
    }

    private SettingsDelegate getCallConfig() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
    }

    private PhoneConfigDelegate getTelephonyConfig() {
        return JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate();
    }

    /**
     * Created lazily with the service captured at construction, so every conversation call shares
     * this one instance.
     */
    private RemoteDestinationManager getConversationManager() {
        if (conversationManager == null) {
            conversationManager = new RemoteDestinationManager(telephonyService);
        }
        return conversationManager;
    }

    /**
     * The four CAPF reasons that both reconnect tasks refuse to retry; onConnectionFailed maps
     * them to 3007, 3008 and 3009.
     */
    private boolean isCapfFailure() {
        TelephonyDeviceConnectionFailureReason failureReason = telephonyService.getConnectionFailureReason();
        return failureReason == TelephonyDeviceConnectionFailureReason.CapfAuthenticationStringRequired
                || failureReason == TelephonyDeviceConnectionFailureReason.CapfEnrollmentFailure
                || failureReason == TelephonyDeviceConnectionFailureReason.CapfAdminActionRequired
                || failureReason == TelephonyDeviceConnectionFailureReason.CapfAuthenticationNotSupported;
    }

    private void showResetPasswordPrompt() {
        // show update credential dialog if the phone setting is not visible
        Activity activity = JabberApplication.getCurrentActivity();
        if (activity != null) {
            // On a tablet, the telephony settings sit in the about_detail slot inside
            // detail_frame; in a SettingChildActivity they sit in fragment_container. If either
            // holds TelephonySettingFragment, no prompt is shown.
            if (DynamicUIUtil.isTablet(activity) && activity instanceof SettingsActivity) {
                BaseJabberActivity baseJabberActivity = (BaseJabberActivity) activity;
                if (baseJabberActivity.getSupportFragmentManager().findFragmentById(R.id.detail_frame)
                        .getChildFragmentManager().findFragmentById(R.id.about_detail) instanceof TelephonySettingFragment) {
                    return;
                }
            } else if (activity instanceof SettingChildActivity) {
                BaseJabberActivity baseJabberActivity = (BaseJabberActivity) activity;
                if (baseJabberActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TelephonySettingFragment) {
                    return;
                }
            }
        }

        // show reset password prompt only once for phone
        boolean shouldPrompt = Boolean.parseBoolean(JcfServiceManager.getInstance().getConfigManager().getConfig("ShowUpdateCredentialDlg4Phone", "true"));
        // The flag is set to false before anything is shown, so repeated credential failures
        // prompt only once; the Authenticated branch sets it back to true.
        if (shouldPrompt) {
            JcfServiceManager.getInstance().getConfigManager().setConfigValue("ShowUpdateCredentialDlg4Phone", "false");
            Logger.debug(LoggerModule.TELEPHONY, this, "OnAuthenticationStatusChanged", "pop up reset password dialog/notification for Telephony");
            // When JabberUtils reports the app inactive, a notification carries the reset intent
            // with type 2; otherwise the reset screen starts after a delay with the same type.
            if (!JabberUtils.isJabberActive()) {
                Intent resetIntent = new Intent(context, ResetPwdActivity.class);
                resetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resetIntent.putExtra("type", 2);
                NotificationHelper.showUpdateCredentialsNotification(context, resetIntent);
            } else {
                ResetPwdActivity.startDelayed(2);
            }
        }
    }

    /**
     * Removes any queued copy first, so repeated disconnects leave one pending check, 30 seconds
     * after the latest one.
     */
    private void scheduleBackgroundDisconnect() {
        handler.removeCallbacks(getBackgroundDisconnectTask());
        handler.postDelayed(getBackgroundDisconnectTask(), 30000L);
    }

    /**
     * Removing before posting keeps a single pending run and pushes it to 180 seconds after the
     * latest call.
     */
    private void scheduleAutoReconnect() {
        Logger.debug(LoggerModule.TELEPHONY, TelephonyFeatureSet.class,  "TelephonyLifeCycle", "auto reconnect posted");
        handler.removeCallbacks(getAutoReconnectTask());
        handler.postDelayed(getAutoReconnectTask(), 180000L);
    }

    /**
     * No removeCallbacks here; setTelephonyStatus cancels before calling this, which keeps at most
     * one timeout pending.
     */
    private void scheduleConnectingTimeout() {
        handler.postDelayed(getConnectingTimeoutTask(), 90000L);
    }
}
