/*
 * Fronts the config service held in payload, which is assigned in initialize: reads and writes
 * values, lazily builds one delegate per feature area, and reacts to changes. Writes reach the
 * service only on the main thread, through a shared main-looper handler when called from
 * elsewhere. A value change flows from ConfigValueForwarder.OnValueChanged onto the event bus,
 * into ConfigChangeDispatcher, then to the listeners registered for that key; watchConfig and
 * unwatchConfig start and stop watching the service's value. onServiceReady joins the dispatcher
 * to the bus, sign-in registers ConfigChangeReactor for a key list, and sign-out removes it.
 */
package app.config;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.cisco.jabber.app.SignOutController;
import com.cisco.jabber.app.biometric.BiometricDelegate;
import com.cisco.jabber.jcf.configservicemodule.ConfigService;
import com.cisco.jabber.jcf.configservicemodule.ConfigServiceFeatureSetTypes;
import com.cisco.jabber.jcf.configservicemodule.ConfigValue;
import com.cisco.jabber.jcf.configservicemodule.ConfigValueObserver;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.global.UnsignedIntVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.FeatureSetLifecycleCallback;
import com.cisco.jabber.jcf.systemservicemodule.ServiceEventVector;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.config.delegate.ConfigWatcherRegistry;
import com.cisco.jabber.service.config.delegate.ContactConfigDelegate;
import com.cisco.jabber.service.config.delegate.CrossLaunchDelegate;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;
import com.cisco.jabber.service.config.delegate.MeetingConfigDelegate;
import com.cisco.jabber.service.config.delegate.PhoneConfigDelegate;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.service.config.delegate.StatusAwayDelegate;
import com.cisco.jabber.service.config.delegate.VoicemailConfigDelegate;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.LocationPermissionHelper;
import com.cisco.jabber.utils.Logger;

import app.compat.AudioRouteState;
import app.compat.XmlUtils;
import com.cisco.jabber.service.contact.delegate.ContactUpdateListener;
import app.provision.ProvisionAccount;
import app.service.ServiceComponent;

import org.greenrobot.eventbus.EventBus;

import telemetry.TelemetryReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConfigManager
        extends ServiceComponent<ConfigService>
        implements ContactUpdateListener, LifeCycleManager.PrimaryServiceListener {
    /**
     * Created when the class loads, on the main looper, and shared by every instance and by
     * signOutOnMain, so all posted work runs on the main thread in posting order.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Routes change events to listeners per key; it only receives events after onServiceReady
     * joins it to the event bus.
     */
    private ConfigChangeDispatcher configListeners;
    private ContactConfigDelegate contactConfigDelegate;
    private CrossLaunchDelegate crossLaunchDelegate;
    private IMConfigDelegate imDelegate;
    private MeetingConfigDelegate meetingConfigDelegate;
    private StatusAwayDelegate statusAwayDelegate;
    private SettingsDelegate settingsDelegate;
    private PhoneConfigDelegate phoneConfigDelegate;
    private VoicemailConfigDelegate voicemailConfigDelegate;
    private ConfigWatcherRegistry configWatcherRegistry;

    /**
     * A single instance, so the listener registered at sign-in is the same object that unregister
     * removes at sign-out.
     */
    private ConfigChangeReactor configChangeReactor;

    public ConfigManager(JcfServiceManager serviceManager) {
        super(serviceManager);
        configListeners = new ConfigChangeDispatcher();
        configChangeReactor = new ConfigChangeReactor();
    }

    /**
     * Reacts to changes of the keys registered in onPrimaryServiceSignedIn; the dispatcher calls
     * it on the main thread.
     */
    private static class ConfigChangeReactor
            implements ConfigChangeDispatcher.ConfigChangeListener {
        @Override
        public void onConfigChanged(ConfigChangedEvent configChangedEvent) {
            Logger.info(Logger.LoggerModule.JABBER, getClass(), "onConfigChanged",
                    "Jabber isBackground=%s and receive a configuration changed! Key:%s,Value:%s"
                    , JabberUtils.isJabberActive(), configChangedEvent.getKey(), configChangedEvent.getValue());

            // Changes arriving while a sign-out is running or already done are ignored, so they
            // neither start another sign-out nor touch permission or VPN state.
            if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSigningOut()) {
                return;
            }

            if (JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedOut()) {
                return;
            }
            // Any of these keys changing forces sign-out; the persistent chat and bot keys only
            // count when IM is not blocked, checked at the time of the event.
            if (configChangedEvent.hasKey("im_enabled")
                    || configChangedEvent.hasKey("Telephony_Enabled")
                    || configChangedEvent.hasKey("Voicemail_Enabled")
                    || configChangedEvent.hasKey("Meetings_Enabled")
                    || configChangedEvent.hasKey("EnableLoadAddressBook")
                    || configChangedEvent.hasKey("EnableSIPServerReflectIP")
                    || (!JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImBlocked() && (configChangedEvent.hasKey("Persistent_Chat_Mobile_Enabled")
                    || configChangedEvent.hasKey("AdminConfiguredBot")))) {
                // This listener runs on the main thread, so the flag goes straight to the service,
                // before the sign-out that signOutOnMain posts.
                JcfServiceManager.getInstance().getConfigManager().setConfigValue("should_signout", "TRUE");
                ConfigManager.signOutOnMain();
            }
            // Either E911 location policy key changing triggers a fresh location permission check.
            if (configChangedEvent.hasKey("EnableE911EdgeLocationPolicy")
                    || configChangedEvent.hasKey("EnableE911OnPremLocationPolicy")) {
                LocationPermissionHelper.checkPermission();
            }

            // The VPN manager takes the current value from the phone config delegate, not the value
            // carried by the event.
            if (configChangedEvent.hasKey("EnableDualVPNSupport")) {
                boolean isDualVpnEnabled = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isDualVpnSupportEnabled();
                JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().setDualVpnEnabled(isDualVpnEnabled);
            }
        }
    }

    /**
     * Always posts, even from the main thread, so sign-out starts after the current callback
     * returns, with the controller handling active calls.
     */
    public static void signOutOnMain() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SignOutController controller = new SignOutController();
                controller.handleActiveCalls();
            }
        });
    }

    /**
     * Gives the upper-case form, so true becomes "TRUE"; getBoolean still reads it because
     * parseBoolean ignores case.
     */
    public static String boolToString(boolean value) {
        return value ? "TRUE" : "FALSE";
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Must only run on the main thread; setConfigValue is what ensures this.
     */
    private void setConfigOnMain(String key, String value) {
        payload.setConfig(key, value);
    }

    private void setMdmConfigOnMain(String mdmConfig) {
        payload.setMdmConfig(mdmConfig);
    }

    /**
     * Each word is Base64 encoded and followed by a comma, so {"ab"} is stored as "YWI=", the
     * encoder's trailing newline and ",". The encoding keeps commas inside words from breaking
     * getStringSet's split. A null set leaves the stored value untouched, and an empty set stores
     * an empty string.
     */
    public void setStringSet(String key, Set<String> words) {
        if (words == null) {
            return;
        }
        Iterator<String> iterator = words.iterator();
        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            sb.append(Base64.encodeToString(iterator.next().getBytes(), Base64.DEFAULT));
            sb.append(",");
        }
        setConfigValue(key, sb.toString());
    }

    public void setConfigValue(final String key, final String value) {
        // A null key or value is written as an empty string rather than passed on.
        final String newKey = (key == null) ? "" : key;
        final String newValue = (value == null) ? "" : value;
        if (isMainThread()) {
            setConfigOnMain(newKey, newValue);
        } else {
            Logger.warn(Logger.LoggerModule.JABBER, this, "setConfigValue",
                    "Set config value on wrong thread, will post to main thread. The offending key is:" + newKey);
            // Off the main thread the write is deferred, so a getConfig right after this call may
            // still return the old value.
            mainHandler.post(() -> setConfigOnMain(newKey, newValue));
        }
    }

    public void setMdmConfig(Map<String, String> mdmConfigMap) {
        // The whole map becomes one XML document rooted at MDMConfig and is handed to the service
        // in one piece; the full document is logged at debug level.
        final String mdmConfig = XmlUtils.toXml(
                "MDMConfig", mdmConfigMap, true);
        Logger.debug(Logger.LoggerModule.JABBER, this, "setMdmConfig",
                "set setMdmConfig value: " + mdmConfig);
        if (isMainThread()) {
            setMdmConfigOnMain(mdmConfig);
        } else {
            mainHandler.post(() -> setMdmConfigOnMain(mdmConfig));
        }
    }

    public boolean setUrlProvisioning(String url) {
        return payload.setUrlProvisioningData(url);
    }

    /**
     * Stops watching the key's value when the service has one; an unknown key does nothing. The
     * registry is created on first use and shared with watchConfig.
     */
    public void unwatchConfig(String key) {
        if (configWatcherRegistry == null) {
            configWatcherRegistry = new ConfigWatcherRegistry();
        }
        final ConfigValue value = payload.getConfig(key);
        if (value != null) {
            configWatcherRegistry.stopWatching(value);
        }
    }

    /**
     * Called by ConfigChangeDispatcher.register once for each key, including keys that are already
     * watched.
     */
    public void watchConfig(String key) {
        if (configWatcherRegistry == null) {
            configWatcherRegistry = new ConfigWatcherRegistry();
        }
        final ConfigValue value = payload.getConfig(key);
        if (value != null) {
            configWatcherRegistry.startWatching(value);
        }
    }

    @Override
    public void onClientUserUpdated(Contact contact) {
        getContactConfigDelegate().loadExpanseGroupStatus();
    }

    @Override
    protected void initialize() {
        // Every read and write below goes through payload, so those calls depend on initialize
        // having run first.
        payload = SFHelper.getConfigService();
        // When enabled, the config feature set is started through the system service, and its
        // callbacks only log; if there are no feature sets, an error is logged and nothing is
        // started.
        if (JabberUtils.isJetsEnabled()) {
            UnsignedIntVector featureIds = new UnsignedIntVector();
            featureIds.add(ConfigServiceFeatureSetTypes.Config.swigValue());
            featureIds.add(9999L);

            FeatureSetLifecycleCallback mConfigLifecycleListener = new FeatureSetLifecycleCallback() {

                @Override
                public void OnFeatureSetsStopped(UnsignedIntVector featureIds) {
                    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "OnConfigFeatureSetsStopped", null);
                }

                @Override
                public void OnFeatureSetsStartFailed(UnsignedIntVector featureIds, ServiceEventVector services) {
                    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "OnConfigFeatureSetsStartFailed", null);
                }

                @Override
                public void OnFeatureSetsStarted(UnsignedIntVector featureIds) {
                    Logger.debug(Logger.LoggerModule.LIFECYCLE, this, "OnConfigFeatureSetsStarted", null);
                }
            };
            if (SFHelper.getSystemService().getFeatureSets() != null) {
                SFHelper.getSystemService().getFeatureSets().Start(mConfigLifecycleListener, featureIds);
            } else {
                Logger.error(Logger.LoggerModule.LIFECYCLE, this, "startFeatureSet",
                        "feature sets is null");
            }
        }
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        // registerWithBus checks isRegistered, so calling onServiceReady again does not subscribe
        // the dispatcher twice.
        serviceManager.getContactManager().getContactDelegate().addContactListener(this);
        serviceManager.getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);
        configListeners.registerWithBus();

        ArrayList<String> configKeys = new ArrayList<>();
        configKeys.add("LocalAuthenticationWithBiometrics");
        // This listener stays registered across sign-outs, since onPrimaryServiceSignedOut only
        // removes configChangeReactor.
        configListeners.register(configKeys,
                new ConfigChangeDispatcher.ConfigChangeListener() {
                    @Override
                    public void onConfigChanged(ConfigChangedEvent configChangedEvent) {
                        Logger.info(Logger.LoggerModule.JABBER, getClass(), "onConfigChanged",
                                "Jabber isBackground=%s and receive a configuration changed! Key:%s,Value:%s"
                                , JabberUtils.isJabberActive(), configChangedEvent.getKey(), configChangedEvent.getValue());

                        if (configChangedEvent.hasKey("LocalAuthenticationWithBiometrics")) {
                            BiometricDelegate.getInstance().onBiometricConfigChanged();
                        }
                    }
                });
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        // Reads the field rather than calling the getter, which relies on the delegate having been
        // built earlier, as onPrimaryServiceSignedIn does.
        contactConfigDelegate.saveExpanseGroupStatus();
        getCrossLaunchDelegate().unregisterListener();
        // Keys that only the reactor listened to are dropped by the dispatcher and stop being
        // watched.
        configListeners.unregister(configChangeReactor);
    }

    public String getAllConfigForPRT() {
        return payload.getAllConfigForPRT();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // The default goes in as text, so a missing or empty value parses the same as
        // defaultValue; any text other than true in some case gives false, for example "TRUE"
        // gives true and "yes" gives false.
        String result = getConfig(key, String.valueOf(defaultValue));
        return Boolean.parseBoolean(result);
    }

    public Set<String> getStringSet(String key) {
        Set<String> decodedWords = new HashSet<>();
        String words = getConfig(key, "");
        if (!TextUtils.isEmpty(words)) {
            // split drops trailing empty pieces and the isEmpty check skips inner ones; a piece
            // that is not valid Base64 is logged and skipped, and the other words are still
            // returned.
            String[] strs = words.split(",");
            for (String string : strs) {
                try {
                    if (!TextUtils.isEmpty(string)) {
                        decodedWords.add(new String(Base64.decode(string, Base64.DEFAULT)));
                    }
                } catch (IllegalArgumentException e) {
                    Logger.error(Logger.LoggerModule.LIFECYCLE,
                            ConfigManager.class, "decode Error", "exception = %s", e.toString());
                }
            }
        }
        return decodedWords;
    }

    public ConfigChangeDispatcher getConfigListeners() {
        return configListeners;
    }

    public String getConfig(String key, String defaultValue) {
        final ConfigValue value = payload.getConfig(key);
        // An empty stored value counts as missing, so the result is only empty when defaultValue
        // is.
        return value == null || TextUtils.isEmpty(value.getValue()) ? defaultValue : value.getValue();
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        // Sign-in resets per-session flags and pushes the current dual VPN setting to the system
        // monitor, then registers the reactor for the keys that matter for this account.
        getContactConfigDelegate().refreshPresenceFlag();

        getCrossLaunchDelegate().refresh();
        getCrossLaunchDelegate().registerListener();
        getImDelegate().setTeamsSyncingState(true);
        getSettingsDelegate().setUrlProvisionSucceeded(true);
        settingsDelegate.setManualSignOut(false);
        contactConfigDelegate.setExpanseGroupInitialized(false);
        boolean isDualVpnEnabled = JcfServiceManager.getInstance().getConfigManager().getPhoneConfigDelegate().isDualVpnSupportEnabled();
        JcfServiceManager.getInstance().getSystemMonitorServiceManager().getDelegate().setDualVpnEnabled(isDualVpnEnabled);
        ProvisionAccount.setProvisionFlag(false);

        ArrayList<String> configKeys = new ArrayList<>();
        configKeys.add("Telephony_Enabled");
        configKeys.add("Voicemail_Enabled");
        configKeys.add("EnableLoadAddressBook");
        configKeys.add("EnableE911EdgeLocationPolicy");
        configKeys.add("EnableE911OnPremLocationPolicy");
        configKeys.add("EnableDualVPNSupport");

        // The key list depends on state at sign-in: the SIP reflect-IP key only when supported,
        // the bot and persistent chat keys only when IM is not blocked, and the IM and persistent
        // chat keys only when the settings delegate's server-type check is false.
        if (AudioRouteState.isSipReflectIpSupported()) {
            configKeys.add("EnableSIPServerReflectIP");
        }
        if (!getImDelegate().isImBlocked()) {
            configKeys.add("AdminConfiguredBot");
            if (!getSettingsDelegate().isWebExServer()) {
                configKeys.add("Persistent_Chat_Mobile_Enabled");
            }
        }
        if (!getSettingsDelegate().isWebExServer()) {
            configKeys.add("im_enabled");
        }
        // register skips a listener already present for a key, so signing in again does not add
        // the reactor twice.
        configListeners.register(configKeys, configChangeReactor);
    }

    /**
     * Each delegate getter builds its delegate on the first call and keeps it; the getters take no
     * lock.
     */
    public ContactConfigDelegate getContactConfigDelegate() {
        if (contactConfigDelegate == null)
            contactConfigDelegate = new ContactConfigDelegate(this);
        return contactConfigDelegate;
    }

    public CrossLaunchDelegate getCrossLaunchDelegate() {
        if (crossLaunchDelegate == null)
            crossLaunchDelegate = new CrossLaunchDelegate(this);
        return crossLaunchDelegate;
    }

    public IMConfigDelegate getImDelegate() {
        if (imDelegate == null)
            imDelegate = new IMConfigDelegate(this);
        return imDelegate;
    }

    public MeetingConfigDelegate getMeetingConfigDelegate() {
        if (meetingConfigDelegate == null)
            meetingConfigDelegate = new MeetingConfigDelegate(this);
        return meetingConfigDelegate;
    }

    public StatusAwayDelegate getStatusAwayDelegate() {
        if (statusAwayDelegate == null)
            statusAwayDelegate = new StatusAwayDelegate(this);
        return statusAwayDelegate;
    }

    public SettingsDelegate getSettingsDelegate() {
        if (settingsDelegate == null)
            settingsDelegate = new SettingsDelegate(this);
        return settingsDelegate;
    }

    public PhoneConfigDelegate getPhoneConfigDelegate() {
        if (phoneConfigDelegate == null)
            phoneConfigDelegate = new PhoneConfigDelegate(this);
        return phoneConfigDelegate;
    }

    public VoicemailConfigDelegate getVoicemailConfigDelegate() {
        if (voicemailConfigDelegate == null)
            voicemailConfigDelegate = new VoicemailConfigDelegate(this);
        return voicemailConfigDelegate;
    }

    public void clearState() {
        ProvisionAccount.setProvisionFlag(false);
    }

    /** Drops every stored config value, as resetting the app does. */
    public void clearData() {
        // The last auth id is reset to 0 before the stored values are cleared.
        getSettingsDelegate().setLastAuthId(0);
        payload.clear();
    }

    public void setBoolean(String key, boolean value) {
        // Stores lower-case "true" or "false", unlike boolToString; getBoolean reads both.
        setConfigValue(key, String.valueOf(value));
    }

    /**
     * Posts the key's current value as a change, so its listeners read it again.
     */
    public void refreshConfig(String key) {
        // The event carries the current value, or "" when the key is missing or empty, and reaches
        // the dispatcher like a real change even if nothing changed.
        EventBus.getDefault().post(new ConfigChangedEvent(key, getConfig(key, "")));
    }

    /**
     * Bridges one service config value to the event bus: only a value change is forwarded, and
     * every other callback does nothing.
     */
    public static class ConfigValueForwarder extends ConfigValueObserver {
        private ConfigValue configValue;

        public ConfigValueForwarder(ConfigValue configValue) {
            super();
            this.configValue = configValue;
        }

        @Override
        public void OnValueStoreNameChanged() {
        }

        @Override
        public void OnValueChanged() {
            Logger.info(Logger.LoggerModule.LIFECYCLE, this, "OnValueChanged", "key = %s,value = %s",
                    configValue.getKey(), configValue.getValue());
            // Posted on whatever thread the observer is called on, while the dispatcher's
            // subscriber still runs on the main thread; a telemetry event then names the key,
            // without its value.
            EventBus.getDefault().post(new ConfigChangedEvent(configValue.getKey(), configValue.getValue()));
            TelemetryReporter.sendEventWithValue("config_change", "config_name", configValue.getKey());
        }

        @Override
        public void OnOriginalValueChanged() {
        }

        @Override
        public void OnOriginalValueStoreNameChanged() {
        }

        @Override
        public void OnKeyChanged() {
        }

        @Override
        public void OnisOverriddenChanged() {
        }

        @Override
        public void OnisDefinedChanged() {
        }

        @Override
        public void OnInfoChanged() {
        }

        @Override
        public void OnGuidChanged() {
        }
    }
}
