/*
 * Process-wide singleton that owns the app's service managers and hands them out through getters.
 * getInstance creates it lazily. start() must run before the getters are used, because until then
 * every manager field is null. start builds the managers in a fixed order, each given this hub,
 * then calls onServiceReady on the ServiceComponent ones, and creates the notification presenter
 * last. Three members do not wait for start: the CommonHeadFactory is built with the instance, the
 * MeetingManager on first request, and the text processor is fetched from SFHelper on every call.
 */
package com.cisco.jabber.service;

import com.cisco.jabber.jcf.servicefactory.CommonHeadFactory;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.textprocessormodule.TextProcessor;
import com.cisco.jabber.app.menu.BrowserPluginManager;
import com.cisco.jabber.app.notification.ImNotificationPresenter;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.audio.AudioServiceManager;
import com.cisco.jabber.service.audio.JabberRingtoneManager;
import com.cisco.jabber.service.contact.ContactManager;
import com.cisco.jabber.service.ecm.EcmServiceWrapper;
import com.cisco.jabber.service.im.ImServiceManager;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.service.telephony.TelephonyServiceDelegates;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.vvm.VvmServiceManager;
import com.cisco.jabber.utils.Logger;

import app.callhistory.HistoryServiceManager;
import app.conference.ConversationServiceManager;
import app.meeting.MeetingManager;
import app.config.ConfigManager;
import app.monitor.SystemMonitorController;
import app.notification.UnreadMessageCounter;
import app.presence.PresenceFeatureService;
import app.service.ServiceComponent;
import app.services.FcmPushModule;
import com.cisco.jabber.app.notification.UnReadBadgeManager;
import telemetry.TelemetryServiceHelper;

/**
 * The one hub of the app's services. start() runs once at app start: it creates each manager over
 * the framework's services, then tells the service components that all of them exist. Every
 * caller gets the same instances.
 */
public class JcfServiceManager {

    /**
     * Set once by getInstance and never cleared.
     */
    private static JcfServiceManager instance;

    /**
     * Set before any manager is built, so a start that throws part way is not retried.
     */
    private boolean started;

    private SystemServiceManager systemServiceManager;
    private ConfigManager configManager;
    private ContactManager contactManager;
    private ImServiceManager imServiceManager;
    private TelephonyServiceDelegates telephonyServiceManager;
    private ConversationServiceManager conversationServiceManager;
    private HistoryServiceManager historyServiceManager;
    private PresenceFeatureService presenceService;
    private SystemMonitorController systemMonitorController;
    private TelemetryServiceHelper telemetryServiceHelper;
    private JabberRingtoneManager ringtoneManager;
    private FcmPushModule fcmPushModule;
    private AudioServiceManager audioServiceManager;
    private VvmServiceManager voicemailServiceManager;
    private EcmServiceWrapper ecmService;
    private ImNotificationPresenter imNotificationPresenter;
    private BrowserPluginManager browserPluginManager;
    private UnReadBadgeManager unReadCounter;
    private UnreadMessageCounter unreadMessageCounter;
    private MeetingManager meetingManager;
    /**
     * Built with the instance, so it is available even before start.
     */
    private final CommonHeadFactory commonHeadFactory = new CommonHeadFactory();

    private JcfServiceManager() {
    }

    /**
     * Synchronized, so two threads calling it at the same time cannot create two instances.
     */
    public static synchronized JcfServiceManager getInstance() {
        if (instance == null) {
            instance = new JcfServiceManager();
        }
        return instance;
    }

    /**
     * Creates the managers, the life-cycle provider and config first since the others register
     * with them, then calls onServiceReady on every service component. A second call does
     * nothing.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Logger.info(Logger.LoggerModule.LIFECYCLE, this, "start", null);
        configManager = new ConfigManager(this);
        systemServiceManager = new SystemServiceManager(this);
        contactManager = new ContactManager(this);
        imServiceManager = new ImServiceManager(this);
        telephonyServiceManager = new TelephonyServiceDelegates(this);
        conversationServiceManager = new ConversationServiceManager(this);
        historyServiceManager = new HistoryServiceManager(this);
        presenceService = new PresenceFeatureService(this);
        systemMonitorController = new SystemMonitorController(this);
        telemetryServiceHelper = new TelemetryServiceHelper(this);
        ringtoneManager = new JabberRingtoneManager(this);
        fcmPushModule = new FcmPushModule(this);
        audioServiceManager = new AudioServiceManager(this);
        voicemailServiceManager = new VvmServiceManager(this);
        ecmService = new EcmServiceWrapper(this);
        // The badge manager is built first because the message counter takes it.
        unReadCounter = new UnReadBadgeManager();
        unreadMessageCounter = new UnreadMessageCounter(unReadCounter);
        browserPluginManager = new BrowserPluginManager();
        // Only these eleven get onServiceReady, in this order, after every manager exists. The
        // system service manager, audio, voicemail, ECM, the two unread counters and the browser
        // plugin manager are left out.
        ServiceComponent<?>[] components = {configManager, contactManager, imServiceManager, telephonyServiceManager,
                conversationServiceManager, historyServiceManager, presenceService, systemMonitorController,
                telemetryServiceHelper, ringtoneManager, fcmPushModule};
        for (ServiceComponent<?> component : components) {
            component.onServiceReady();
        }
        // Created only after every component's onServiceReady has run, so its getter returns null
        // until start finishes.
        imNotificationPresenter = new ImNotificationPresenter(this);
    }

    /** Tells the framework, and the keep-alive service, whether any activity of the app is started. */
    public void refreshForegroundState() {
        // Goes through the system service manager, so it throws a NullPointerException if start
        // has not run.
        getSystemServiceManager().setUiActive(JabberApplication.isInForeground());
        // setPackage limits the broadcast to this app's own receivers.
        JabberApplication.getApplication().sendBroadcast(new android.content.Intent("com.cisco.jabber.active")
                .setPackage(JabberApplication.getApplication().getPackageName()));
    }

    /** The chat side of the IM service. */
    public com.cisco.jabber.service.im.InstantMessageManager getChatService() {
        return getImServiceManager().getInstantMessageManager();
    }

    /**
     * Like the other pass-through getters, this dereferences a manager and throws if start has not
     * run. The plain getters return null instead.
     */
    public LifeCycleManager getLifeCycleManager() {
        return getSystemServiceManager().getLifeCycleManager();
    }

    public SystemServiceManager getSystemServiceManager() {
        return systemServiceManager;
    }

    public com.cisco.jabber.service.lifecycle.SystemServiceFacade getSystemServiceFacade() {
        return getSystemServiceManager().getSystemServiceFacade();
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public ImServiceManager getImServiceManager() {
        return imServiceManager;
    }

    public TelephonyServiceDelegates getTelephonyServiceManager() {
        return telephonyServiceManager;
    }

    public ConversationServiceManager getConversationServiceManager() {
        return conversationServiceManager;
    }

    public HistoryServiceManager getHistoryServiceManager() {
        return historyServiceManager;
    }

    public PresenceFeatureService getPresenceService() {
        return presenceService;
    }

    public SystemMonitorController getSystemMonitorServiceManager() {
        return systemMonitorController;
    }

    public TelemetryServiceHelper getTelemetryServiceHelper() {
        return telemetryServiceHelper;
    }

    public JabberRingtoneManager getRingtoneManager() {
        return ringtoneManager;
    }

    public FcmPushModule getFcmPushModule() {
        return fcmPushModule;
    }

    public AudioServiceManager getAudioServiceManager() {
        return audioServiceManager;
    }

    public VvmServiceManager getVoicemailServiceManager() {
        return voicemailServiceManager;
    }

    public EcmServiceWrapper getEcmService() {
        return ecmService;
    }

    public ImNotificationPresenter getImNotificationPresenter() {
        return imNotificationPresenter;
    }

    public BrowserPluginManager getBrowserPluginManager() {
        return browserPluginManager;
    }

    public UnReadBadgeManager getUnReadCounter() {
        return unReadCounter;
    }

    public CommonHeadFactory getCommonHeadFactory() {
        return commonHeadFactory;
    }

    public UnreadMessageCounter getUnreadMessageCounter() {
        return unreadMessageCounter;
    }

    public TextProcessor getTextProcessor() {
        // Not cached; each call asks SFHelper again.
        return SFHelper.getTextProcessor();
    }

    /** The one meeting manager, over the framework's meeting service; made on first use. */
    public synchronized MeetingManager getMeetingManager() {
        if (meetingManager == null) {
            // The anonymous subclass's instance initializer calls registerMeetingCallback right
            // after the MeetingManager constructor, so callbacks are registered before the manager
            // is stored and returned.
            meetingManager = new MeetingManager(SFHelper.getMeetingService(), null) {
                {
                    registerMeetingCallback();
                }
            };
        }
        return meetingManager;
    }

    public TelephonyController getTelephony() {
        return getTelephonyServiceManager().getTelephonyController();
    }

}
