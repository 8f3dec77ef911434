/*
 * Wraps the framework's SystemService, fetched once from SFHelper, and hands out the objects built
 * on it: a facade, the LifeCycleManager, a PrimaryServiceLifecycle fed by that manager, and
 * feature sets created on first use. The class registers itself for life cycle state changes. On
 * each change it re-reads the IM and presence state and posts it on the EventBus only when it
 * differs from the last one posted. It also starts telephony authentication on sign-in where
 * telephony is enabled, and calls onLogout on sign-out. Adapters for credentials and service-event
 * listeners are kept in maps, so removal can find and unregister the same adapter object. The
 * remaining methods read or write config values, log, or forward one call to the framework.
 */
package com.cisco.jabber.service.lifecycle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cisco.jabber.app.cert.CertAlertManager;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemmonitorservicemodule.AppStatus;
import com.cisco.jabber.jcf.systemservicemodule.AuthenticatorInfo;
import com.cisco.jabber.jcf.systemservicemodule.ConnectionSettingVector;
import com.cisco.jabber.jcf.systemservicemodule.Credentials;
import com.cisco.jabber.jcf.systemservicemodule.IPAddressFamily;
import com.cisco.jabber.jcf.systemservicemodule.LifeCycleState;
import com.cisco.jabber.jcf.systemservicemodule.ServerConnectionStatus;
import com.cisco.jabber.jcf.systemservicemodule.ServerHealthInformation;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEventVector;
import com.cisco.jabber.jcf.systemservicemodule.SystemService;
import com.cisco.jabber.jcf.systemservicemodule.SystemServiceObserver;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.featuresets.MeetingFeatureSet;
import com.cisco.jabber.service.featuresets.TelephonyFeatureSet;
import com.cisco.jabber.service.featuresets.VoicemailFeatureSet;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.compat.AudioRouteState;
import app.provision.EventRecord;
import app.provision.ProvisionAccount;
import app.provision.ServiceEventListener;

/**
 * The app's side of the framework's system service: it owns the life cycle manager and the
 * feature sets (telephony, voicemail, meetings), runs the sign-in requests the life cycle manager
 * queues on workHandler, tells listeners when sign-out is prepared and done, follows the primary
 * credentials' verification, and posts the IM and presence connection state (IMPConnectionState)
 * on the event bus whenever it changes.
 */
public class SystemServiceManager implements LifeCycleManager.LifeCycleStateListener {

    /** Told before the app signs out and once it has signed out. */
    public interface SystemServiceListener {
        /**
         * Empty defaults let a listener implement only one of the two calls; prepareSignOut calls
         * this one for every listener in registration order.
         */
        default void onPrepareSignOut() {
        }

        /**
         * Called from onLifeCycleStateChanged on every SIGNEDOUT state, after any change of the IM
         * and presence state has been posted.
         */
        default void onLogout() {
        }
    }

    /** Told when the primary credentials become verified or unverified. */
    public interface CredentialsListener {
        /**
         * Called by the bridge that addCredentialsListener registers with CredentialsMonitor when
         * a VERIFIED event arrives; other event kinds reach neither method.
         */
        void onCredentialVerified();

        void onCredentialUnverified();
    }

    /**
     * Message.what value for a credentials submission; handleWorkMessage casts msg.obj to
     * EventRecord, so a message with this code must carry one.
     */
    private static final int MSG_SUBMIT_CREDENTIALS = 1003;
    /**
     * For this code, msg.obj must be a LifeCycleManager.ManualSelection.
     */
    private static final int MSG_MANUAL_SELECTION = 1004;
    /**
     * For this code, msg.obj must be the email as a String. A code that matches none of the three
     * is only logged.
     */
    private static final int MSG_SUBMIT_EMAIL = 1005;

    /**
     * Sign-in requests of the life cycle manager (credentials, manual server selection, email),
     * handled on the app's work thread.
     */
    public final Handler workHandler;

    private final JcfServiceManager serviceManager;
    /**
     * Fetched once in the constructor; every SystemService query below goes through this instance
     * instead of asking SFHelper again.
     */
    private final SystemService systemService;
    /**
     * The single facade instance, returned by both getSystemServiceFacade and getCredentialsStore.
     */
    private final SystemServiceFacade systemServiceFacade;
    private final LifeCycleManager lifeCycleManager;
    private final PrimaryServiceLifecycle primaryServiceLifecycle;
    /**
     * Copy-on-write, so prepareSignOut and onLifeCycleStateChanged iterate a snapshot. A listener
     * that adds or removes listeners from inside its callback neither disturbs the loop nor causes
     * a ConcurrentModificationException.
     */
    private final List<SystemServiceListener> systemServiceListeners = new CopyOnWriteArrayList<>();
    /**
     * Maps each app listener to the bridge made for it, because CredentialsMonitor must be handed
     * that same bridge object to unregister it.
     */
    private final Map<CredentialsListener, CredentialsMonitor.CredentialsListener> credentialsListeners =
            new HashMap<>();
    /** Credentials kept per authenticator id; emptied when the phone account is changed. */
    private final Map<Long, Credentials> credentialsCache = new HashMap<>();
    /**
     * The three feature sets start null and are created by their synchronized getters on the first
     * call; nothing in this class sets them back to null.
     */
    private MeetingFeatureSet meetingFeatureSet;
    private TelephonyFeatureSet telephonyFeatureSet;
    private VoicemailFeatureSet voicemailFeatureSet;
    /**
     * The state last posted on the EventBus, which is not necessarily the current one. Because it
     * starts at UNKNOWN, the first state change posts unless the state it reads is also UNKNOWN.
     */
    private IMPConnectionState impConnectionState = IMPConnectionState.UNKNOWN;
    /**
     * Set only through setAutoSignInStarted and cleared by finishReset; isAutoSignInPending reads
     * it.
     */
    private boolean autoSignInStarted;

    /**
     * Order matters: the facade and the life cycle manager need systemService, and
     * PrimaryServiceLifecycle registers with lifeCycleManager in its own constructor, so each is
     * built after what it uses.
     */
    public SystemServiceManager(JcfServiceManager serviceManager) {
        this.serviceManager = serviceManager;
        this.systemService = SFHelper.getSystemService();
        this.systemServiceFacade = new SystemServiceFacade(systemService);
        this.lifeCycleManager = new LifeCycleManager(this, systemService);
        this.primaryServiceLifecycle = new PrimaryServiceLifecycle(lifeCycleManager);
        // Its Looper belongs to the work thread, so handleMessage, and with it every
        // LifeCycleManager call made from handleWorkMessage, runs on that thread rather than the
        // caller's.
        this.workHandler = new Handler(JabberApplication.getWorkThreadLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                handleWorkMessage(msg);
            }
        };
        // From here on, state changes reach onLifeCycleStateChanged, which reads systemService,
        // serviceManager and the listener list, all assigned above.
        lifeCycleManager.addStateListener(this);
        CertAlertManager.getInstance().setLifecycle(lifeCycleManager);
        // CertAlertManager receives the life cycle manager before it is registered with the
        // framework for invalid-certificate callbacks, so the manager is already set when
        // registration happens.
        systemService.registerInvalidCertificateCallback(CertAlertManager.getInstance());
        // Marks initialization in OverallLifecycle as the last step, once every final field above
        // has been assigned.
        OverallLifecycle.applyInitialized(true);
    }

    /**
     * Runs on the work thread. Each case casts msg.obj to the type its code expects, so a message
     * carrying a different object type throws ClassCastException on that thread. Unknown codes are
     * logged as a warning and dropped.
     */
    private void handleWorkMessage(Message msg) {
        switch (msg.what) {
            case MSG_SUBMIT_CREDENTIALS:
                lifeCycleManager.submitPendingAccount((EventRecord) msg.obj);
                break;
            case MSG_MANUAL_SELECTION:
                lifeCycleManager.handleManualSelected((LifeCycleManager.ManualSelection) msg.obj);
                break;
            case MSG_SUBMIT_EMAIL:
                lifeCycleManager.submitUserEmail((String) msg.obj);
                break;
            default:
                Logger.warn(Logger.LoggerModule.LIFECYCLE, this, "handleWorkMessage", "unknown message %d", msg.what);
                break;
        }
    }

    public LifeCycleManager getLifeCycleManager() {
        return lifeCycleManager;
    }

    public PrimaryServiceLifecycle getPrimaryServiceLifecycle() {
        return primaryServiceLifecycle;
    }

    public SystemServiceFacade getSystemServiceFacade() {
        return systemServiceFacade;
    }

    /** The stored credentials, per authenticator. */
    public SystemServiceFacade getCredentialsStore() {
        return systemServiceFacade;
    }

    /**
     * Returns the live map, not a copy, so callers read and write the shared cache directly.
     */
    public Map<Long, Credentials> getCredentialsCache() {
        return credentialsCache;
    }

    public ServerHealthInformation getServerHealthInformation() {
        // Asked from the framework on every call; no value is cached here.
        return systemService.getServerHealthInformation();
    }

    /**
     * Synchronized on this manager, so concurrent first calls create a single instance; the three
     * feature set getters share that lock.
     */
    public synchronized MeetingFeatureSet getMeetingFeatureSet() {
        if (meetingFeatureSet == null) {
            meetingFeatureSet = new MeetingFeatureSet(systemService);
        }
        return meetingFeatureSet;
    }

    public synchronized TelephonyFeatureSet getTelephonyFeatureSet() {
        if (telephonyFeatureSet == null) {
            telephonyFeatureSet = new TelephonyFeatureSet(systemService);
        }
        return telephonyFeatureSet;
    }

    public synchronized VoicemailFeatureSet getVoicemailFeatureSet() {
        if (voicemailFeatureSet == null) {
            voicemailFeatureSet = new VoicemailFeatureSet(systemService);
        }
        return voicemailFeatureSet;
    }

    /** The IM and presence connection state, from the primary server's health. */
    public IMPConnectionState getImpConnectionState() {
        // Read fresh from the server health on each call, so it can differ from
        // impConnectionState, which holds only the state last posted.
        return ChatUtils.toConnectionState(systemService.getServerHealthInformation().getConnectionStatus());
    }

    /**
     * The address family the device reaches servers with: IPV6 on an IPv6-only network, IPV4 when
     * the network has an IPv4 address, Unknown without a network.
     */
    public IPAddressFamily getIpMode() {
        // Each missing link in the chain ends in Unknown: no ConnectivityManager, no active
        // network, or no link properties. Any IPv4 address returns IPV4 at once, so a dual-stack
        // network reports IPV4. An IPv6 address counts only when it is not link-local. Example: a
        // link-local IPv6 address alone gives Unknown; adding a global IPv6 address gives IPV6;
        // adding any IPv4 address gives IPV4.
        ConnectivityManager cm = (ConnectivityManager) JabberApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties == null) {
            return IPAddressFamily.Unknown;
        }
        boolean hasIpv6 = false;
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                return IPAddressFamily.IPV4;
            }
            if (address.getAddress() instanceof Inet6Address && !address.getAddress().isLinkLocalAddress()) {
                hasIpv6 = true;
            }
        }
        return hasIpv6 ? IPAddressFamily.IPV6 : IPAddressFamily.Unknown;
    }

    /**
     * The server addresses of the selected authenticator while the primary server is connected;
     * empty otherwise.
     */
    public List<String> getConnectedAddresses() {
        // A new list on every call, so callers may change it. It stays empty unless the primary
        // server reports Connected and an authenticator is selected. Blank setting values are
        // skipped, so the values "x", "" and "y" give [x, y].
        List<String> addresses = new ArrayList<>();
        if (systemService.getServerHealthInformation().getConnectionStatus() != ServerConnectionStatus.Connected) {
            return addresses;
        }
        AuthenticatorInfo selected = systemService.getManualConnectionSettings().getSelectedAuthenticator();
        if (selected != null) {
            ConnectionSettingVector settings = selected.getConnectionSettings();
            for (int i = 0; i < settings.size(); i++) {
                String value = settings.get(i).getValue();
                if (!TextUtils.isEmpty(value)) {
                    addresses.add(value);
                }
            }
        }
        return addresses;
    }

    /** The user name of the account signed in with, "" when not signed in. */
    public String getSignedInUsername() {
        // Returns "" while not signed in, even when stored credentials exist.
        if (!lifeCycleManager.isSignedIn()) {
            return "";
        }
        Credentials credentials = systemService.GetCredentialsForService(systemService.getLifeCycle().getLoginAuthenticator());
        // Null credentials and a null user name both become "", so the result is never null.
        return credentials == null || credentials.getUsername() == null ? "" : credentials.getUsername();
    }

    /** The credentials of the account the user signs in with. */
    public Credentials getCredentials() {
        // Unlike getSignedInUsername, this makes no sign-in check and no null check; it returns
        // whatever the framework gives.
        return systemService.GetCredentialsForService(systemService.getLifeCycle().getLoginAuthenticator());
    }

    /** Whether the user may be asked for credentials: only while an account is signed in. */
    public boolean canPromptForCredentials() {
        return lifeCycleManager.isSignedIn();
    }

    /** Whether the admin lets the password be kept on the device. */
    public boolean isSavePasswordAllowed() {
        // True when the key is absent.
        return serviceManager.getConfigManager().getBoolean("CachePasswordMobile", true);
    }

    /** Tells the framework whether any screen of the app is in front. */
    public void setUiActive(boolean active) {
        // true maps to LeavingBackground, and false to EnteringBackground.
        SFHelper.getSystemMonitorService().setAppStatus(active ? AppStatus.LeavingBackground : AppStatus.EnteringBackground);
    }

    /** The app is going down after a crash: the framework stops its work as for a suspend. */
    public void notifyCrash() {
        Logger.error(Logger.LoggerModule.LIFECYCLE, this, "notifyCrash", null);
        SFHelper.getSystemMonitorService().setAppStatus(AppStatus.BeingSuspended);
    }

    public void addSystemServiceListener(SystemServiceListener listener) {
        // A null listener and one already listed are ignored, so each listener is called once per
        // event.
        if (listener != null && !systemServiceListeners.contains(listener)) {
            systemServiceListeners.add(listener);
        }
    }

    public void removeSystemServiceListener(SystemServiceListener listener) {
        // Removing a listener that is not listed does nothing.
        systemServiceListeners.remove(listener);
    }

    /** Lets the listeners drop what they hold for the account before the sign-out. */
    public void prepareSignOut() {
        // Runs synchronously on the caller's thread, in registration order, over a snapshot of the
        // list.
        for (SystemServiceListener listener : systemServiceListeners) {
            listener.onPrepareSignOut();
        }
    }

    /** Signs out; the listeners' onLogout follows once the life cycle has signed out. */
    public void signOut() {
        // prepareSignOut is not called here, so listeners hear onPrepareSignOut only if the caller
        // runs it first.
        lifeCycleManager.signOut();
    }

    /** Clears all data of the account; the sign-in starts over afterwards. */
    public void resetJabber() {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "resetJabber", null);
        // The same call as resetAccount(false): this reset is not treated as an upgrade.
        lifeCycleManager.resetData(false);
    }

    /** The reset is over and the sign-in screen takes over: nothing of the old sign-in is kept. */
    public void finishReset() {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "finishReset", null);
        lifeCycleManager.clearPendingAccount();
        // With the flag cleared, isAutoSignInPending is true again while the provision flag is
        // still set, so a provisioned account can sign itself in once more.
        autoSignInStarted = false;
    }

    /**
     * A provisioned account signs in by itself, once: it is pending until that sign-in started.
     */
    public boolean isAutoSignInPending() {
        // Example: with the provision flag set and no start yet, the result is true; after
        // setAutoSignInStarted(true) it is false; without the provision flag it is always false.
        return !autoSignInStarted && ProvisionAccount.isProvisionFlagSet();
    }

    public void setAutoSignInStarted(boolean started) {
        autoSignInStarted = started;
    }

    public void startAutoSignIn() {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "startAutoSignIn", null);
        // Leaves autoSignInStarted unchanged, so isAutoSignInPending keeps returning true until
        // setAutoSignInStarted(true) is called.
        lifeCycleManager.start();
    }

    /** Data of earlier app versions: this build keeps none in other places, so nothing moves. */
    public void migrateLegacyData() {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "migrateLegacyData", "no legacy data");
    }

    /** On a Chromebook the edge-only setting is cleared, so the first sign-in applies it again. */
    public void resetChromebookConfig() {
        // On other devices the stored value is left as it is.
        if (AudioRouteState.isChromebook()) {
            serviceManager.getConfigManager().setBoolean("ChromebookEdgeOnly", false);
        }
    }

    /** Follows the verification of the primary credentials for the listener. */
    public void addCredentialsListener(final CredentialsListener listener) {
        // The credentials are read first. When there are none, or the listener is null or already
        // added, nothing is registered, and a later call may try again.
        Credentials credentials = lifeCycleManager.getCredentials();
        if (listener == null || credentials == null || credentialsListeners.containsKey(listener)) {
            return;
        }
        // The bridge turns monitor events into the two callbacks; event kinds other than VERIFIED
        // and UNVERIFIED are ignored.
        CredentialsMonitor.CredentialsListener bridge = event -> {
            if (event == CredentialsMonitor.CredentialsEvent.VERIFIED) {
                listener.onCredentialVerified();
            } else if (event == CredentialsMonitor.CredentialsEvent.UNVERIFIED) {
                listener.onCredentialUnverified();
            }
        };
        // Stored before registering, so that removeCredentialsListener can find the bridge.
        credentialsListeners.put(listener, bridge);
        // Registered against the credentials object read at the start of this method.
        CredentialsMonitor.getInstance().registerObserver(credentials, bridge);
    }

    public void removeCredentialsListener(CredentialsListener listener) {
        // The map entry is removed even when no credentials exist at this point, so the listener
        // can be added again later. The monitor is unregistered only when both the bridge and the
        // credentials are present.
        CredentialsMonitor.CredentialsListener bridge = credentialsListeners.remove(listener);
        Credentials credentials = lifeCycleManager.getCredentials();
        if (bridge != null && credentials != null) {
            CredentialsMonitor.getInstance().unregisterObserver(credentials, bridge);
        }
    }

    @Override
    public void onLifeCycleStateChanged(LifeCycleState state) {
        // Runs for every state. The state is re-read and posted as the event object itself only
        // when it differs from the last one posted, so this method never posts the same value
        // twice in a row. Example: CONNECTING followed by CONNECTED posts CONNECTED; a second
        // CONNECTED posts nothing.
        IMPConnectionState current = getImpConnectionState();
        if (current != impConnectionState) {
            impConnectionState = current;
            EventBus.getDefault().post(current);
        }
        // On every SIGNEDIN change with telephony enabled, the telephony feature set is created if
        // needed and asked to start authentication.
        if (state == LifeCycleState.SIGNEDIN && serviceManager.getConfigManager().getPhoneConfigDelegate().isTelephonyEnabled()) {
            // Where the server enables phone services, they start with the sign-in and follow the device's connection from here on.
            getTelephonyFeatureSet().startAuthentication();
        }
        if (state == LifeCycleState.SIGNEDOUT) {
            // onLogout goes to every listener in registration order, on the thread that delivered
            // the state change.
            for (SystemServiceListener listener : systemServiceListeners) {
                listener.onLogout();
            }
        }
    }

    /**
     * Written by setJabberServiceRunning and read only for the log message in
     * onForegroundServiceStopped.
     */
    private boolean jabberServiceRunning;

    /** Set by the keep-alive service when it is created and when it is destroyed. */
    public void setJabberServiceRunning(boolean running) {
        jabberServiceRunning = running;
    }

    /** Since Android 8 a started service has to run in the foreground to keep running. */
    public boolean isForegroundServiceEnabled() {
        // Depends only on the SDK level: true from API 26 (VERSION_CODES.O) on.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }

    public void onForegroundServiceStopped() {
        // Only logs the running flag; no state changes.
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "onForegroundServiceStopped",
                "service running: %s", jabberServiceRunning);
    }

    /** After a VPN change the edge connection is set up again from a fresh configuration. */
    public void reconnectEdge() {
        // Only triggers a refetch through the framework's config refetch handler.
        systemService.getConfigRefetchHandler().TriggerConfigRefetch();
    }

    /** The welcome pages are done; the sign-in comes next. */
    public void onWelcomeFinished() {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "onWelcomeFinished", null);
    }

    /** A page of a browser tab finished loading. */
    public void notifyPageFinished() {
        Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "notifyPageFinished", null);
    }

    /** The user name the sign-in screen offers, e.g. the one the device management names. */
    public void setUserName(String userName) {
        // Stored under key_last_username, which getLastUsername falls back to.
        serviceManager.getConfigManager().setConfigValue("key_last_username", userName);
    }

    /**
     * The user name of the last sign-in's credentials; without one, the name set by setUserName,
     * "" when there is none.
     */
    public String getLastUsername() {
        // The credentials win when their user name is non-empty. Example: credentials with an
        // empty user name and a stored value "u1" give "u1"; with no stored value, the default ""
        // is returned.
        Credentials credentials = lifeCycleManager.getCredentials();
        if (credentials != null && !TextUtils.isEmpty(credentials.getUsername())) {
            return credentials.getUsername();
        }
        return serviceManager.getConfigManager().getConfig("key_last_username", "");
    }

    /**
     * Maps each listener to the observer made for it, so removal can hand the framework the same
     * observer; both methods that use the map are synchronized.
     */
    private final Map<ServiceEventListener, SystemServiceObserver> serviceEventObservers = new HashMap<>();

    /** Told the whole list of service events and the ones just added, whenever events are raised. */
    public synchronized void addServiceEventListener(final ServiceEventListener listener) {
        // A null listener and one already added are ignored, so a listener is never registered
        // twice.
        if (listener == null || serviceEventObservers.containsKey(listener)) {
            return;
        }
        // Passes both event vectors to the listener unchanged.
        SystemServiceObserver observer = new SystemServiceObserver() {
            @Override
            public void OnServiceEventsChanged(ServiceEventVector serviceEvents, ServiceEventVector newEvents) {
                listener.onServiceEventsChanged(serviceEvents, newEvents);
            }
        };
        // Stored before the framework registration, under the same lock that removal takes.
        serviceEventObservers.put(listener, observer);
        systemService.addObserver(observer);
    }

    public synchronized void removeServiceEventListener(ServiceEventListener listener) {
        // Removing an unknown listener finds no observer and does nothing.
        SystemServiceObserver observer = serviceEventObservers.remove(listener);
        if (observer != null) {
            systemService.removeObserver(observer);
        }
    }

    /** The device language changed; the app's texts follow it already. */
    public void notifyLocaleChanged() {
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "notifyLocaleChanged", null);
    }

    /** The admin's reset policy applies: the data of the account is cleared next. */
    public void applyResetPolicy(Integer policy) {
        // Only logs the policy, which may be null; nothing is cleared in this method.
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "applyResetPolicy", "policy %s", policy);
    }

    /** The admin blocks this variant of the app; the user has to install the organization's one. */
    public boolean isInconsistentJabberBlocked() {
        // False when the key is absent.
        return serviceManager.getConfigManager().getBoolean("BlockInconsistentJabber", false);
    }

    /** The variant of the app, told by its package name. */
    public boolean isIntuneVariant() {
        // Decided only by the package name suffix, which is read on each call.
        return JabberApplication.getContext().getPackageName().endsWith(".intune");
    }

    public boolean isBlackBerryVariant() {
        return JabberApplication.getContext().getPackageName().endsWith(".bb");
    }

    /** The admin lets no other user sign in on this device. */
    public boolean isSwitchUserDisabled() {
        // False when the key is absent.
        return serviceManager.getConfigManager().getBoolean("DisableSwitchUser", false);
    }

    /** Clears the data of the account; an upgrade keeps the secure phone certificate. */
    public void resetAccount(boolean upgrade) {
        // The flag goes to LifeCycleManager.resetData unchanged; resetJabber is this call with
        // false.
        lifeCycleManager.resetData(upgrade);
    }

    /** An account signed in before and its authenticator is kept. */
    public boolean hasSavedAccount() {
        // A stored id of 0 means no account was saved; any other value counts as a saved account.
        return serviceManager.getConfigManager().getSettingsDelegate().getLastAuthId() != 0;
    }
}
