/*
 * Wraps one TelephonyService. It answers status and capability questions, starts calls, and turns
 * the service's observer callbacks into calls on its own listener lists, notifications and UI
 * launches. registerObservers attaches ServiceObserver, ConnectionObserver, the headset button
 * listener and the certificate observer, and no notify method here fires until that has run.
 * Conversation delegates are cached by conversation id in conversationDelegates and pruned lazily
 * once their id no longer resolves. Per-conversation state observers are kept in
 * conversationObservers and detached when the service reports that conversation removed. The
 * registration mode is recomputed from connection status and stored DVO settings, and H.264 and
 * bandwidth limits are chosen from the CPU benchmark score.
 */
package com.cisco.jabber.service.telephony;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.telephony.BenchmarkListener;
import app.telephony.CpuBenchmark;
import app.compat.SdkLevels;
import events.EventDispatcher;
import app.headset.HeadsetManager;
import app.telephony2.CallAlertHandler;
import app.telephony2.DeviceConnectionListener;
import app.telephony2.TelephonyServiceListener;
import app.notification.NotificationHelper;
import app.security.SecureBytes;
import app.state.model.IndexHolder;
import telephony.ConversationStateObserver;
import telephony.LscExpiryObserver;
import telephony.ServiceCapabilitiesObserver;
import telephony.TelephonyServiceLogger;
import app.startup.ToastHelper;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.IntPair;
import com.cisco.jabber.app.Navigator;
import com.cisco.jabber.app.browserplugin.LocalParticipant;
import com.cisco.jabber.app.browserplugin.RemoteParticipant;
import com.cisco.jabber.app.browserplugin.TelephonyConversationStateData;
import com.cisco.jabber.app.menu.BrowserPluginManager;
import com.cisco.jabber.contact.AvatarBitmapTarget;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.mediadeviceservicemodule.MediaDeviceService;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.servicesframeworkmodule.UnifiedBusinessObject;
import com.cisco.jabber.jcf.telephonyservicemodule.CallType;
import com.cisco.jabber.jcf.telephonyservicemodule.ClientCaptureSink;
import com.cisco.jabber.jcf.telephonyservicemodule.ClientShareCaptureEngine;
import com.cisco.jabber.jcf.telephonyservicemodule.DialResult;
import com.cisco.jabber.jcf.telephonyservicemodule.H264Levels;
import com.cisco.jabber.jcf.telephonyservicemodule.NativeTelephonyRinger;
import com.cisco.jabber.jcf.telephonyservicemodule.PreferredRegistrationMode;
import com.cisco.jabber.jcf.telephonyservicemodule.ShareCaptureResult;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyCallPickupNotification;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAcceptanceState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationCapabilities;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDevice;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyLine;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyLineVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyMediaType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyPhoneMode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyServiceBandwidthMode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyUIStatisticsEventType;
import com.cisco.jabber.jcf.telephonyservicemodule.VideoStreamType;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.providers.JabberCallStateContentProvider;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.SettingsDelegate;
import com.cisco.jabber.telephony.RemoteVideoView;
import com.cisco.jabber.telephony.call.CallIncomingActivity;
import com.cisco.jabber.utils.IntentUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.NetworkUtils;
import com.cisco.jabber.utils.PermissionUtils;
import com.cisco.jabber.utils.TelephonyUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Primary Telephony controller with convenience methods to check Telephony status and notify listeners.
 */
public class TelephonyController implements BenchmarkListener {
    /**
     * Receives conversation, authentication, capability, request-failure and CPU-score callbacks
     * from the notify methods. addConversationListener skips duplicates by equals and also puts
     * the same object into connectionListeners, so one listener gets both kinds of event.
     */
    private final List<TelephonyServiceListener> conversationListeners = new ArrayList<>();
    /**
     * Receives connection status and failure callbacks. A TelephonyServiceListener added through
     * addConversationListener lands here too, and removeConversationListener takes it out of both
     * lists.
     */
    private final List<DeviceConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * A single slot, not a list: setPickupErrorListener replaces any earlier listener, and
     * notifyCallPickupError does nothing while the slot is null.
     */
    private PickupErrorListener pickupErrorListener = null;
    /**
     * Notified by notifyCallStateChanged, both when the local conversation list changes and from
     * each per-conversation state observer. No remove method exists for this list, so an entry
     * stays for the controller's lifetime.
     */
    private final ArrayList<CallStateListener> changeListeners = new ArrayList<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by conversation object rather than id. OnLocalConversationsChanged adds one observer
     * per added conversation and detaches and removes it when that conversation shows up in a
     * removed list. By HashMap rules, the lookup matches only if the removed object compares equal
     * to the stored key.
     */
    private Map<TelephonyConversation, ConversationStateObserver> conversationObservers = new HashMap<>();
    /**
     * Every query and command in this class goes to this one service. isPhoneServicesDisabled,
     * setTelephonyDisabled and disableECCRingtone null-check it; every other method dereferences
     * it directly.
     */
    private final TelephonyService telephonyService;
    /**
     * Registered with the service in registerObservers. updateIncomingCallState also calls its
     * handlePendingIncomingCall directly.
     */
    private final ServiceObserver telephonyServiceObserver;
    /**
     * Holds a ConnectionObserver, which reacts to capability changes rather than connection
     * changes; registerObservers attaches it to the capabilities object, not to the service
     * itself.
     */
    private final ServiceCapabilitiesObserver telephonyCapabilitiesObserver;
    /**
     * Handed to the service as its native telephony helper each time the connection status becomes
     * Connected or ConnectedInSRSTMode.
     */
    private final NativeDialer nativeDialer;
    /**
     * Subscribed for certificate events in registerObservers; nothing else here touches it.
     */
    private final LscExpiryObserver certificateObserver;
    /**
     * Read only by shouldVibrate, to skip vibration while the ringer is in silent mode.
     */
    private final AudioManager audioManager;
    /**
     * Used for the short vibration that getOngoingConversationIds triggers when it meets an OnHook
     * conversation.
     */
    private final Vibrator vibrator;

    private final String[] legacyDeviceModels = {
            "GT-I9300", "GT-I9305", "GT-I9308", "GT-I9305N", "GT-I9305T",
            "SHV-E210K", "SHV-E210L", "SHV-E210S",
            "SGH-T999L",
            "SGH-N064",
            "SC-06D",
            "SGH-N035",
            "SC-03E",
            "SCH-J021",
            "SCL21",
            "SCH-R530",
            "SCH-S960L",
            "GT-I8190N",
            "SAMSUNG-SGH-I747",
            "SGH-T999",
            "SCH-I535",
            "SCH-I939",
            "SCH-S968C",
            "DROID RAZR HD",
            "SM-T310",      "SM-T311",      "SM-T231",
            "Nexus 9"
    };
    private final String[] mediumDeviceModels = {
            "GT-I9105",   "GT-I9105P",
            "GT-I9100",   "DROID4",    "GT-I9100G", "GT-I9100T",
            "GT-I9210T",  "GT-I9100M", "SGH-I757M", "SGH-I727R",
            "SGH-I927",   "SGH-T989D", "GT-I9108",  "GT-I9100P",
            "ISW11SC",    "SC-02C",    "SHW-M250K", "SHW-M250L",
            "SHW-M250S",  "SGH-I777",  " SGH-I727", "SGH-I927",
            "SPH-D710",   "SGH-T989",  "SCH-R760",
            "Galaxy Nexus"
    };

    private final String[] highEndDeviceModels = new String[]{
            "SM-P901", "SM-P905", "SM-P900",
            "SM-T525", "SM-T520", "SM-T321", "SM-T325",
            "Nexus 10",
            "Nexus 9",
            "Nexus 7", "SM-T705",
            "SM-T700",
            "SGP541", "SGP511",
            "SM-T805",      "SM-T800",
            "SM-N9100",
            "SM-N9106W",    "SM-N9108V",    "SM-N9108W",    "SM-N9109W",    "SM-N910A",
            "SM-N910C",     "SCL24",        "SC-01G",       "SM-N910F",     "SM-N910FD",
            "SM-N910FQ",    "SM-N910G",     "SM-N910H",     "SM-N910K",     "SM-N910L",
            "SM-N910P",     "SM-N910R4",    "SM-N910S",     "SM-N910T",     "SM-N910T1",
            "SM-N910U",     "SM-N910V",     "SM-N910W8",    "SM-N910X",
            "SM-N9008V",    "SM-N9006",     "SM-N9005",
            "SM-N900A", "SM-N900V", "SM-N900P", "SM-N900R4", "SM-N900T",
            "SM-G900F",     "SM-G900H",     "SM-G900L",     "SM-G900K",     "SM-G900S",
            "SM-G900I",     "SM-G900FQ",    "SM-G900X",     "SM-G900M",
            "SM-G900A",     "SM-G900T",     "SM-G900T1",    "SM-G900W8",
            "SM-G900V",     "SM-G900P",     "SM-G900R4",

            "SM-G9008V",
            "SM-G9200",
            "SM-G920F", "SM-G920F",
            "SM-G920T", "SM-G920S", "SM-G920A", "SM-G920P",    "SM-G920K",    "SM-G920l",
            "SM-G9209", "SM-G9208", "SM-G920R4","SM-G920W8",   "SM-G920V",    "SM-G920FD",
            "SM-G925I",     "SM-G9250",     "SM-G925A",     "SM-G925F", "SM-G925FQ",
            "SM-G925K",     "SM-G925L",     "SM-G925S",     "SM-G925T",
            "HTC One max", "HTC6525LVW",
            "LG-D855",
            "LG-D850", "LG-D851", "LG-LS990", "LG-F400L", "LG-F400K", "LG-F400S",
            "D6653", "D6616", "D5803", "D6633", "D6643",
            "Nexus 5",
            "Nexus 6"
    };

    private final String[] barcodeDeviceModels = new String[]{
            "MC40N0",
            "MC67NA"
    };
    private final String[] sharingDeviceModels = new String[]{
            "SM-G920", "SM-G9200", "SM-G920F", "SM-G920F", "SM-G920T", "SM-G920S",
            "SM-G920A", "SM-G920P", "SM-G920K", "SM-G920l",
            "SM-G9209", "SM-G9208", "SM-G920R4","SM-G920W8", "SM-G920V", "SM-G920FD",

            "SM-G925", "SM-G925I",     "SM-G9250", "SM-G925A", "SM-G925F", "SM-G925FQ",
            "SM-G925K", "SM-G925L",     "SM-G925S", "SM-G925T",

            "SM-G928", "SM-N920",

            "SM-G930", "SM-G935",

            "SM-N950",

            "SM-G950", "SM-G955",

            "SM-T820", "SM-T825",
    };

    private final List<String> mediumDeviceModelList = Arrays.asList(mediumDeviceModels);
    private final List<String> legacyDeviceModelList = Arrays.asList(legacyDeviceModels);
    private final List<String> highEndDeviceModelList = Arrays.asList(highEndDeviceModels);
    private final List<String> barcodeDeviceModelList = Arrays.asList(barcodeDeviceModels);
    private final List<String> sharingDeviceModelList = Arrays.asList(sharingDeviceModels);
    /**
     * Registered with HeadsetManager's button source in registerObservers. The HeadsetManager
     * itself is started and stopped by updateVoicemailState as the first conversation appears and
     * the last one goes.
     */
    private final HeadsetManager.ButtonListener callToggleListener = new HeadsetManager.ButtonListener() {
        /**
         * Handles the headset button: resumes the current call if possible, otherwise ends it.
         */
        @Override
        public void onButtonPressed() {
            // A press with no current active conversation is ignored.
            final TelephonyConversation conversation = getCurrentConversation();
            if (conversation != null) {
                final TelephonyConversationCapabilities capabilities = conversation.getCapabilities();

                // Resume is tested before end, so a conversation that allows both is resumed, not
                // hung up. If it allows neither, the press does nothing.
                if (capabilities.getResume()) {
                    resumeCall(conversation);
                } else if (capabilities.getEnd()) {
                    endCall(conversation);
                }
            }
        }

        /**
         * Ends a call and clears its stored call state.
         *
         * @param conversation
         *            The conversation to hang up
         */
        private void endCall(final TelephonyConversation conversation) {
            // Marks remote as muted and drops the stored call state for this id before asking the
            // conversation to end. OnLocalConversationsChanged removes the same state again when
            // the service reports the conversation gone.
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setRemoteMuted(true);
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager()
                    .removeCallState(conversation.getConversationId());
            conversation.end();
        }


        /**
         * resumes a call
         *
         * @param conversation
         *            The conversation to resume
         */
        private void resumeCall(final TelephonyConversation conversation) {
            conversation.resume();
            // After the resume request, IndexHolder(0) is posted to EventDispatcher subscribers.
            EventDispatcher.getInstance().post(new IndexHolder(0));
        }
    };
    /**
     * Built with no looper argument, so it binds to the looper of the thread that constructs the
     * controller. OnAllConversationsChanged posts updateVoicemailState through it, which defers
     * that work out of the observer callback.
     */
    private final Handler handler = new Handler();

    /**
     * Map of telephony conversation delegates.
     */
    private final Map<String, TelephonyConversationDelegate> conversationDelegates = new HashMap<>();

    /**
     * Installed on the service by updateShareCaptureSettings. It answers the service's frame-rate
     * and area queries by writing into the ShareCaptureResult it is given, and does nothing on
     * capture begin or end.
     */
    private ClientShareCaptureEngine shareCaptureEngine = new ClientShareCaptureEngine() {
        @Override
        public void getMaxShareCaptureFrameRate(ShareCaptureResult result) {
            // The max and min queries both answer 1, so the range the service sees collapses to a
            // single value.
            result.setResult(1);
        }

        @Override
        public void getMinShareCaptureFrameRate(ShareCaptureResult result) {
            result.setResult(1);
        }

        @Override
        public void getShareCaptureAreaInPixels(ShareCaptureResult result) {
            // Reports raw display width times height, with no rounding to 16 and no cap, unlike
            // getShareDisplayAreaInPixels.
            result.setResult(JabberApplication.getApplication().getResources().getDisplayMetrics().widthPixels
                    * JabberApplication.getApplication().getResources().getDisplayMetrics().heightPixels);
        }

        @Override
        public void getShareDisplayAreaInPixels(ShareCaptureResult result) {
            int widthPixels = JabberApplication.getApplication().getResources().getDisplayMetrics().widthPixels;
            int heightPixels = JabberApplication.getApplication().getResources().getDisplayMetrics().heightPixels;
            // Both dimensions are rounded up to a multiple of 16; the area is capped at 1920 x 1088.
            int area = (widthPixels % 16 != 0 ? (widthPixels & ~0xf) + 16 : widthPixels)
                    * (heightPixels % 16 != 0 ? (heightPixels & ~0xf) + 16 : heightPixels);
            // Example: 1000 x 600 rounds to 1008 x 608, giving 612,864, which is returned as is.
            // 1080 x 2340 rounds to 1088 x 2352, giving 2,558,976, which is above the cap, so
            // 2,088,960 is returned. 720 x 1280 is already aligned, giving 921,600.
            result.setResult(area > 2088960 ? 2088960 : area);
        }

        @Override
        public void onCaptureBegin(ClientCaptureSink sink, long width, long height) {}

        @Override
        public void onCaptureEnd(ClientCaptureSink sink) {}
    };

    /**
     * @param service telephony service
     */
    protected TelephonyController(final TelephonyService service) {
        // Only builds the observers and fetches the audio and vibrator system services through
        // JabberApplication.requireInstance(), so the application instance must already exist.
        // Nothing is attached to the service here; registerObservers has to be called separately
        // before any callback arrives.
        this.telephonyService = service;
        telephonyServiceObserver = new ServiceObserver();
        telephonyCapabilitiesObserver = new ConnectionObserver();
        nativeDialer = new NativeDialer();
        certificateObserver = new LscExpiryObserver();
        audioManager = (AudioManager) JabberApplication.requireInstance().getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) JabberApplication.requireInstance().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private boolean hasSingleLocalConversation() {
        // True for exactly one local conversation. handlePendingIncomingCall uses it to reset the
        // recording and conference flags when the incoming call is the only one.
        return telephonyService.getLocalConversations().size() == 1;
    }

    public boolean canVoicePush() {
        return telephonyService.getCapabilities().getVoicePushEnabled();
    }

    public void refreshVideoState() {
        // Video is disabled on a cellular network and enabled on any other, whatever it was
        // before. setRegistrationMode calls this at its end, so every registration mode change
        // also resets video.
        final boolean onCellular = JabberUtils.isOnCellularNetwork();

        if (onCellular) {
            setVideoEnabled(false);
        } else {
            setVideoEnabled(true);
        }
    }

    /**
     * Add a new conversation listener.
     *
     * @param changeListener A new conversation listener to start receiving call-back events.
     */

    public void addConversationListener(TelephonyServiceListener changeListener) {
        // The duplicate check uses equals through contains. addConnectionListener then runs its
        // own duplicate check, so adding the same listener twice leaves one entry in each list.
        if (!conversationListeners.contains(changeListener)) {
            conversationListeners.add(changeListener);
        }
        addConnectionListener(changeListener);
    }


    /**
     * Maps a connection status to a mode string, then hands it to applyRegistrationModeString and
     * setRegistrationMode. Connected with DVO configured and no callback number stores and applies
     * DualVoip. Connected with DVO and a callback number reapplies the stored setting. Connected
     * without DVO applies Single but stores DualVoip. Connecting returns early with no change.
     * Every other status, including Disconnected and ConnectedInSRSTMode, applies Default.
     */
    private void updateRegistrationMode(TelephonyDeviceConnectionStatus status) {

        /*
         * While connecting, the current registration mode is kept.
         */
        if (status == TelephonyDeviceConnectionStatus.Connecting) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateRegistrationMode",
                "Telephony connecting... Not changing current Reg mode");
            return;
        }

        // The starting value is what any status other than Connected or Connecting ends up
        // applying.
        String prefConn = PreferredRegistrationMode.Default.toString();
        if (status == TelephonyDeviceConnectionStatus.Connected) {

            final CallController callController = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController();
            final SettingsDelegate settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();

            if (callController.isDVOConfigured()) {
                // we are in DVO configured mode
                if (TextUtils.isEmpty(callController.getCallbackNumber())) {
                    // No callback number: fall back to DualVoip
                    prefConn = PreferredRegistrationMode.DualVoip.toString();
                    settings.setRegistrationMode(prefConn);
                } else {
                    // Use the last recorded setting
                    prefConn = settings.getRegistrationMode();
                }
            } else {
                // DVO is not configured: register in single mode and reset the stored mode to DualVoip.
                prefConn = PreferredRegistrationMode.Single.toString();
                // The applied mode (Single) and the stored mode (DualVoip) differ on purpose in
                // this branch. A later read of the stored setting in DVO mode starts from
                // DualVoip.
                settings.setRegistrationMode(PreferredRegistrationMode.DualVoip.toString());
            }
        } else if (status == TelephonyDeviceConnectionStatus.Disconnected) {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "updateRegistrationMode",
                    "Telephony disconnected, setting Reg mode to default");
            prefConn = PreferredRegistrationMode.Default.toString();
        }
        // Trace: Connected, DVO configured, callback number empty, so prefConn is "DualVoip", it
        // is also saved to settings, and setRegistrationMode(DualVoip) then calls the service and
        // refreshVideoState.
        applyRegistrationModeString(prefConn);
    }

    private void applyRegistrationConfig() {
        // Copies the call controller's secure-mode flag into settings. OnConnectionStatusChanged
        // runs this on every transition to Connected.
        final boolean enableSecureMode = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().isSecureMode();
        JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setSecurePhoneMode(enableSecureMode);
    }

    private void addConversationDelegate(
            String conversationId,
            TelephonyConversationDelegate delegate) {
        // Before each insert, every cached id is resolved again through the controller held by
        // JcfServiceManager. Entries whose conversation is gone are removed through the iterator,
        // which avoids ConcurrentModificationException. Pruned delegates are dropped here without
        // cleanup being called.
        for (Iterator<Map.Entry<String, TelephonyConversationDelegate>> iterator =
                conversationDelegates.entrySet().iterator();
             iterator.hasNext();) {
            Map.Entry<String, TelephonyConversationDelegate> entry = iterator.next();
            TelephonyConversation conversation =
                    JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getConversationById(entry.getKey());
            if (conversation == null) {
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this, "addConversationDelegate", "remove delegate for conversationId: " + entry.getKey());
                iterator.remove();
            }
        }

        // put replaces any delegate already stored under this id. Both callers only reach this
        // after findConversationDelegate returned null.
        conversationDelegates.put(conversationId, delegate);
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this, "addConversationDelegate",
                "After add delegate to hashMap-convId: " + conversationId +
                        "currentConversationDelegates size: " + conversationDelegates.size());
    }

    @Nullable
    private TelephonyConversationDelegate findConversationDelegate(String conversationId) {
        // Returns null for an id that has no cached delegate; it never creates one.
        return conversationDelegates.get(conversationId);
    }

    public boolean canStartAudioConversation() {
        return telephonyService.getCapabilities().getStartAudioConversation();
    }

    public boolean canStartVideoConversation() {
        return telephonyService.getCapabilities().getStartVideoConversation();
    }

    public String applyDirectoryRules(String dn) {
        return telephonyService.applyDirectoryLookupRules(dn);
    }

    public boolean isConnected() {
        return telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Connected;
    }

    /**
     * Starts the device CPU score calculation.
     */
    public void calculateDeviceCPUScore() {
        telephonyService.calculateDeviceCPUScore();
    }

    public boolean isPhoneServicesDisabled() {
        // Null-safe: a missing service counts as phone services enabled.
        return telephonyService != null && telephonyService.getDisablePhoneServices();
    }

    public void callPickup() {
        telephonyService.callPickup();
    }

    public boolean canStartP2PConversation() {
        final boolean hasP2PcapabilityEnabled = telephonyService.getCapabilities().getStartP2PConversation();
        Logger.debug(Logger.LoggerModule.TELEPHONY, this,
            "canStartP2PConversation",
            "canStartP2PConversation = %s", hasP2PcapabilityEnabled);

        return hasP2PcapabilityEnabled;
    }

    public boolean canStartP2PConversationWithContact(final Contact contact) {

        // A null contact answers false without asking the service.
        if (contact == null) {
            return false;
        }
        boolean canStartP2PConversation = telephonyService.canStartP2PConversationWithJid(contact.getUri());

        Logger.debug(Logger.LoggerModule.TELEPHONY, this,
            "canStartP2PConversationWithContact",
            "contactUri: %s, canStartP2PConversationWithContact = %s", contact.getUri(), canStartP2PConversation);

        return canStartP2PConversation;
    }

    /**
     * Make a voicemail call.
     */
    public void dialVoicemail() {
        telephonyService.dialVoicemail();
    }

    public interface PickupErrorListener {
        void onPickupError(String mostRecentCallPickupError);
    }

    /**
     * Trigger a notification of a error during call pickup.
     */
    public void notifyCallPickupError(String mostRecentCallPickupError) {
        // Forwards the error string unchanged; with no listener set the error is dropped.
        if (pickupErrorListener != null) {
            pickupErrorListener.onPickupError(mostRecentCallPickupError);
        }
    }

    public void resetTelephonyState2() {
        // Only reports "not in call" to the call state manager; conversations and delegates are
        // left as they are.
        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().reportInCall(false);
    }

    /**
     * Enable or disable low bandwidth mode.
     */
    public void setLowBandwidthMode(boolean enable) {
        // Switches between the Low and Default bandwidth modes. OnConnectionStatusChanged
        // reapplies the stored choice on every transition to Connected.
        if (enable) {
            telephonyService.setBandwidthMode(TelephonyServiceBandwidthMode.Low);
        } else {
            telephonyService.setBandwidthMode(TelephonyServiceBandwidthMode.Default);
        }
    }

    /**
     * Returns the current active conversation.
     */
    public TelephonyConversation getCurrentConversation() {
        return telephonyService.getCurrentActiveConversation();
    }

    /**
     * This retrieves or creates the delegate that matches the current active
     * conversation.
     */
    public TelephonyConversationDelegate getCurrentConversationDelegate() {
        // Returns null when there is no current active conversation. Otherwise the delegate is
        // created and cached on first use, and refreshed on every call.
        TelephonyConversation currentConversation = getCurrentConversation();
        return getOrCreateConversationDelegate(currentConversation);
    }

    public interface CallStateListener {
        void onCallStateChanged();
    }

    public String getCurrentConversationId() {
        // Returns an empty string when there is no active conversation. The service is asked
        // twice, once for the null check and once for the id.
        return (telephonyService.getCurrentActiveConversation() != null) ? telephonyService.getCurrentActiveConversation().getConversationId() : "";
    }

    public int getConversationCount() {
        // Returns 0 when the vector is null. The long size is cast to int, and this counts all
        // conversations, not only local ones.
        return (telephonyService.getAllConversations() != null) ? (int) telephonyService.getAllConversations().size() : 0;
    }

    /**
     * Returns the Telephony Authentication Status.
     */
    public TelephonyAuthenticationStatus getAuthenticationStatus() {
        return telephonyService.getAuthenticationStatus();
    }

    /**
     * Scans local conversations in order. A pending conversation sets ringing and the scan goes
     * on. The first non-pending conversation whose state is outside Hold, Parked, ParkRetrieved,
     * OnHook, RemHold and RemInUse sets active and stops the scan. With no conversations, or only
     * listed states, the result is idle.
     */
    public JabberCallStateContentProvider.CallState getCallState2() {
        JabberCallStateContentProvider.CallState callState = JabberCallStateContentProvider.CallState.idle;
        TelephonyConversationVector convVector = telephonyService.getLocalConversations();
        for (int i = 0; i < convVector.size(); i++) {
            TelephonyConversation conv = convVector.get(i);
            VoiceCallState convCallState = conv.getCallState();
            Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                    "getCallConversationState",
                    "conversation id =%s,conversation state is %s",
                    conv.getConversationId(),
                    convCallState);
            // Pending is tested first, so a pending conversation never counts as active. Example:
            // [Pending A, Connected B] gives ringing then active, ending active. [Hold A, Pending
            // B] gives ringing. [Connected A, Pending B] stops at A with active.
            if (conv.getAcceptanceState().equals(TelephonyConversationAcceptanceState.Pending)) {
                callState = JabberCallStateContentProvider.CallState.ringing;
            } else if (!convCallState.equals(VoiceCallState.Hold) &&
                              !convCallState.equals(VoiceCallState.Parked) &&
                              !convCallState.equals(VoiceCallState.ParkRetrieved) &&
                              !convCallState.equals(VoiceCallState.OnHook) &&
                              !convCallState.equals(VoiceCallState.RemHold) &&
                              !convCallState.equals(VoiceCallState.RemInUse)){
                callState = JabberCallStateContentProvider.CallState.active;
                break;
            }
        }
        return callState;
    }

    /**
     * Returns true if audio notification is enabled, false otherwise.
     */
    public boolean isCallPickupAudioNotified() {
        return telephonyService.getCallPickupAudioNotification();
    }

    /**
     * Initiates a pickup from other groups.
     */
    public void pickupFromOtherGroup() {
        telephonyService.otherGroupPickup();
    }

    /**
     * Gets the unified business object with the call pickup notification.
     */
    public TelephonyCallPickupNotification getCallPickupNotification() {
        return telephonyService.getCallPickupNotification();
    }

    /**
     * Start CAPF enrollment with the given auth string
     */
    public void performCapfEnrollment(String authString) {
        telephonyService.performCapfEnrollment(authString);
    }

    /**
     * Obtains the connection failure reason.
     */
    public TelephonyDeviceConnectionFailureReason getConnectionFailureReason() {
        return telephonyService.getConnectionFailureReason();
    }


    public void sendCurrentConversationState() {
        sendConversationState(getCurrentConversation());
    }

    /**
     * Obtains the connection status.
     */
    public TelephonyDeviceConnectionStatus getConnectionStatus() {
        return telephonyService.getConnectionStatus();
    }

    /**
     * returns a conversation by its Id
     */
    public TelephonyConversation getConversationById(String conversationId) {
        // Returns whatever the service returns; callers such as getOrCreateDelegateById treat null
        // as "no such conversation".
        return telephonyService.getConversationbyId(conversationId);
    }

    /**
     * Retries the recently failed connection.
     */
    public void reconnect() {
        // The registration mode is recomputed from the status read right after the reconnect
        // request, which may still be Connecting, in which case nothing changes.
        telephonyService.reconnect();
        refreshConnectionStatus();
    }

    public TelephonyConversation getIncomingConversationForPopup(String conversationId) {
        // Returns null for a conversation in OnHook or RemInUse, so no incoming pop-up is shown
        // for it. Otherwise the service lookup is returned, which can itself be null. The service
        // is queried up to four times.
        if (telephonyService.getConversationbyId(conversationId) != null &&
                (telephonyService.getConversationbyId(conversationId).getCallState() == VoiceCallState.OnHook ||
                 telephonyService.getConversationbyId(conversationId).getCallState() == VoiceCallState.RemInUse)) {
            Logger.info(Logger.LoggerModule.TELEPHONY, this,
                    "do not pop-up incoming call toast while OnHook or RemInUse",
                    conversationId);
            return null;
        }

        return telephonyService.getConversationbyId(conversationId);
    }

    public void addChangeListener(CallStateListener changeListener) {
        // Duplicate check by equals; there is no matching remove method here.
        if (!changeListeners.contains(changeListener)) {
            changeListeners.add(changeListener);
        }
    }

    /**
     * A null conversation gives null. A cached delegate is reused, otherwise a new one is created
     * and stored. refresh runs in both cases, so callers always get a refreshed delegate.
     */
    public TelephonyConversationDelegate getOrCreateConversationDelegate(TelephonyConversation conversation) {
        if (conversation == null) {
            return null;
        }
        TelephonyConversationDelegate conversationDelegate = findConversationDelegate(conversation.getConversationId());

        if (conversationDelegate == null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "getConversationDelegate#conversation", "create new delegate for conversationId: " + conversation.getConversationId());
            conversationDelegate = new TelephonyConversationDelegate(telephonyService, conversation);
            addConversationDelegate(conversation.getConversationId(), conversationDelegate);
        }
        conversationDelegate.refresh();
        return conversationDelegate;
    }

    /**
     * Add a new connection listener.
     *
     * @param changeListener A new connection listener to start receiving call-back events.
     */

    public void addConnectionListener(DeviceConnectionListener changeListener) {
        if (!connectionListeners.contains(changeListener)) {
            connectionListeners.add(changeListener);
        }
    }

    /**
     * Reapplies codec limits from the latest score. OnConnectionStatusChanged makes the same call
     * on Connected, so whichever runs later decides the limits in force.
     */
    @Override
    public void onBenchmarkComplete() {
        // Setting the share capture engine
        updateShareCaptureSettings(CpuBenchmark.getScore());
    }

    /**
     * Getter for TelephonyConversationDelegate. Returns the cached delegate for this conversation id, or
     * creates one if the conversation exists.
     *
     * @param conversationId conversation id
     * @return the delegate, or null if the conversation does not exist
     */
    public TelephonyConversationDelegate getOrCreateDelegateById(String conversationId) {
        // Unlike getOrCreateConversationDelegate, this starts from an id. A delegate is created
        // only if the service still resolves that id; otherwise null is returned and nothing is
        // cached.
        TelephonyConversationDelegate conversationDelegate = findConversationDelegate(conversationId);
        if (conversationDelegate == null) {
            TelephonyConversation conversation = getConversationById(conversationId);
            if (conversation != null) {
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this, "getConversationDelegate#convId", "create new delegate for conversationId: " + conversation.getConversationId());
                conversationDelegate = new TelephonyConversationDelegate(telephonyService, conversation);
                addConversationDelegate(conversation.getConversationId(), conversationDelegate);
            }
        }

        if (conversationDelegate != null) {
            conversationDelegate.refresh();
        }

        return conversationDelegate;
    }

    /**
     * Clear error pickup listener.
     */
    public void clearPickupErrorListener() {
        // Later pickup errors are dropped until setPickupErrorListener is called again.
        pickupErrorListener = null;
    }

    /**
     * Removes a new conversation listener.
     *
     * @param changeListener The conversation listener to remove
     */
    public void removeConversationListener(TelephonyServiceListener changeListener) {
        // Removes the listener from both lists, mirroring addConversationListener.
        if (conversationListeners.contains(changeListener)) {
            conversationListeners.remove(changeListener);
        }
        removeConnectionListener(changeListener);
    }

    /**
     * Get the dvo callback number from the telephony service.
     * @return dvo callback number
     */
    public String getDvoCallbackNumber() {
        return telephonyService.getDVOCallbackNumber();
    }

    /**
     * Enable or disable automatic acknowledgement of E911 prompts.
     */
    private boolean acknowledgeE911Automatically = false;
    /**
     * Read in OnE911PromptAcknowledgementRequiredChanged. When true the prompt is acknowledged on
     * the service directly; otherwise a sticky E911PromptEvent is posted for the UI.
     */
    public void setE911AutoAcknowledge(boolean autoAcknowledge) {
        acknowledgeE911Automatically = autoAcknowledge;
    }

    public boolean canCallPickup() {
        return telephonyService.getCapabilities().getCallPickup();
    }

    /**
     * Set a listener to be called on pickup errors.
     */
    public void setPickupErrorListener(PickupErrorListener listener) {
        pickupErrorListener = listener;
    }

    /**
     * Returns true if group call, other group, or call pickup is enabled, false otherwise.
     */
    public boolean hasCallPickupEnabled() {
        // Reads the service's three enable flags, not the capability getters behind canCallPickup,
        // canGroupCallPickup and canOtherGroupPickup, so the two families can disagree.
        return telephonyService.getEnableCallPickup() ||
                telephonyService.getEnableGroupCallPickup() ||
                telephonyService.getEnableOtherGroupPickup();
    }

    public void applyCaptureOrientation(int rotation) {
        // Only forwards the rotation to CallLauncher together with the service.
        CallLauncher.setCaptureOrientation(telephonyService, rotation);
    }

    public boolean canGroupCallPickup() {
        return telephonyService.getCapabilities().getGroupCallPickup();
    }

    public void setLocalIpAddress(String address) {
        // The same address is applied to both the contact header and the media engine.
        telephonyService.setContactHeaderIP(address, "");
        telephonyService.setMediaEngineIP(address, "");
    }

    public boolean canOtherGroupPickup() {
        return telephonyService.getCapabilities().getOtherGroupPickup();
    }


    /* Sets the DisablePhoneServices flag */
    public void setTelephonyDisabled(boolean disable) {
        // A null service makes this a silent no-op.
        if (telephonyService != null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this,
                    "setDisableTelephonyService",
                    "[disable:"+ disable +"]");
            telephonyService.setDisablePhoneServices(disable);
        }
    }

    public long getLocalConversationCount() {
        // Returns -1 when the service has no local conversation vector. Callers comparing with >
        // 0, such as hasLocalConversations, treat that as no calls.
        long localConversationCount = (telephonyService.getLocalConversations() != null) ?
                telephonyService.getLocalConversations().size() : -1;

        Logger.info(Logger.LoggerModule.TELEPHONY,
                this, "get local conversation size ", "count = %d", localConversationCount);

        return localConversationCount;
    }

    public void setVideoEnabled(boolean enable) {
        if (enable) {
            telephonyService.enableVideo();
        } else {
            telephonyService.disableVideo();
        }
    }

    public String getDefaultLineNumber() {
        // Returns an empty string when getDefaultLine finds no line.
        TelephonyLine line = getDefaultLine();
        return (line != null) ? line.getLineNumber() : "";
    }

    /**
     * Checks if there are multiple active calls that can be merged.
     */
    public boolean canMergeConversations() {
        // Needs at least two ongoing ids, and every one of them must report the merge capability.
        // Example: three ongoing calls where one lacks merge gives false. Building the id list can
        // also set off the OnHook vibration.
        List<String> conversationIds = getOngoingConversationIds();
        if ((conversationIds == null) || (conversationIds.size() < 2)) {
            return false;
        }

        for (int i = 0; i < conversationIds.size(); i++) {
            TelephonyConversation conversation = getConversationById(conversationIds.get(i));
            TelephonyConversationCapabilities capabilities = conversation.getCapabilities();
            if (!capabilities.getMerge()) {
                return false;
            }
        }

        return true;
    }


    /**
     * Applies the given registration mode; in DualAuto mode the mode is chosen from the current network.
     */
    public void setRegistrationMode(PreferredRegistrationMode prefConn) {
        // The requested mode is applied as given only when neither the stored setting nor the
        // request is DualAuto. Example: stored DualAuto and requested Single still takes the
        // DualAuto branch and picks by network. Stored DualVoip and requested Single applies
        // Single. Settings are never written here.
        SettingsDelegate settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        String oldRegMode = settings.getRegistrationMode();

        if ((!(PreferredRegistrationMode.DualAuto.toString().equals(oldRegMode))) && (
                !PreferredRegistrationMode.DualAuto.equals(prefConn)
        )) {
            telephonyService.setDVORegistrationMode(prefConn);
            Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                    "setRegistrationMode", prefConn.toString());
        }
        else {
            // We are in dual auto mode
            // if we are on cellular n/w, switch to DVO
            // if we are on non-cellular network, switch to VoIP
            if (NetworkUtils.isMobileNetWork()) {
                // The DualAuto branch never passes DualAuto itself to the service; it resolves to
                // DualCellular on a mobile network and to DualVoip otherwise.
                telephonyService.setDVORegistrationMode(PreferredRegistrationMode.DualCellular);
                Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                        "setRegistrationMode", " DualAuto Mobile-->Celluar");
            }

            else {
                telephonyService.setDVORegistrationMode(PreferredRegistrationMode.DualVoip);
                Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                        "setRegistrationMode", " DualAuto NonMobile-->Voip");
            }
        }

        // Runs after every mode change, so video ends up off on cellular and on elsewhere.
        refreshVideoState();
    }

    /**
     * Get the error string from the most recent pickup attempt.
     */
    public String getMostRecentCallPickupError() {
        return telephonyService.getMostRecentCallPickupError();
    }

    /**
     * Returns the ID of the first ongoing conversation that is not pending.
     */
    public String getNextConversationId() {
        // Ids come from getOngoingConversationIds, so connected calls are tried first. The first
        // non-pending id is returned, or null when every ongoing call is pending or none exist.
        List<String> conversationIds = getOngoingConversationIds();
        int i;
        for (i = 0; i < conversationIds.size(); i++) {
            String conversationId = conversationIds.get(i);
            TelephonyConversation conversation = getConversationById(conversationId);
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "getNextConvId", "getAcceptanceState %s", conversation.getAcceptanceState().toString());
            if (conversation.getAcceptanceState() != TelephonyConversationAcceptanceState.Pending) {
                return conversationId;
            }
        }
        return null;
    }

    /**
     * Builds a fresh list each call, with an initial capacity of 5 that is not a limit. Connected
     * ids are inserted at index 0, so among several connected calls the last one scanned comes
     * first. OnHook and RemInUse conversations are left out; every other state is appended in scan
     * order.
     */
    public List<String> getOngoingConversationIds() {
        List<String> convIdList = new ArrayList<>(5);
        TelephonyConversationVector convVector = telephonyService.getLocalConversations();
        for (int i = 0; i < convVector.size(); i++) {
            TelephonyConversation tempConv = convVector.get(i);
            VoiceCallState callState = tempConv.getCallState();
            // Example: scanning [Hold A, Connected B, RingOut C, OnHook D] gives [B, A, C], plus
            // one vibration for D.
            if (callState == VoiceCallState.Connected) {
                // A connected call goes to the first index
                convIdList.add(0, tempConv.getConversationId());

            } else if (callState == VoiceCallState.OffHook ||
                    callState == VoiceCallState.RingOut ||
                    callState == VoiceCallState.Proceed) {
                convIdList.add(tempConv.getConversationId());
            } else if (callState == VoiceCallState.ParkRevert) {
                convIdList.add(tempConv.getConversationId());
            } else if (callState == VoiceCallState.Hold ||
                    callState == VoiceCallState.HoldRevert ||
                    callState == VoiceCallState.RemHold) {
                convIdList.add(tempConv.getConversationId());
            } else if (callState == VoiceCallState.OnHook) {
                // Vibrate for a call that went on hook
                if(shouldVibrate()){
                    vibrator.vibrate(VibrationEffect.createOneShot(200,
                            VibrationEffect.DEFAULT_AMPLITUDE));
                }

            } else if (callState != VoiceCallState.RemInUse) {
                convIdList.add(tempConv.getConversationId());
            }
            Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                    "getOngoingConversationIdList",
                    "callId: " + tempConv.getConversationId() + " callState: " + callState);
        }
        Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                "getOngoingConversationIdList",
                "convIdList size = " + convIdList.size());
        return convIdList;
    }

    public void pickupGroupCall(String dn) {
        // Forwards the directory number to the service's group pickup unchanged.
        telephonyService.groupCallPickup(dn);
    }

    public void selectSoftphoneDevice() {
        // Asks the service to select the device for Softphone mode, passing true as the second
        // argument.
        telephonyService.selectTelephonyDeviceByPhoneMode(TelephonyPhoneMode.Softphone, true);
    }

    /**
     * Only read and written through isAppQuitting and setAppQuitting; nothing else in this class
     * consults it.
     */
    private boolean appQuitting;

    /** Set right before the app's process exits. */
    public boolean isAppQuitting() {
        return appQuitting;
    }

    public void setAppQuitting(boolean quitting) {
        appQuitting = quitting;
    }

    /**
     * Returns whether there are any ongoing calls.
     */
    public boolean hasLocalConversations() {
        // False both for zero conversations and for the -1 that getLocalConversationCount returns
        // when the vector is null.
        return getLocalConversationCount() > 0;
    }

    /**
     * Nothing in this class calls this, and the constructor does not attach anything. Until it
     * runs, service, capability, headset-button and certificate events never reach this
     * controller.
     */
    public void registerObservers() {
        telephonyService.addObserver(telephonyServiceObserver);
        telephonyService.getCapabilities().addObserver(telephonyCapabilitiesObserver);
        HeadsetManager.getInstance(JabberApplication.getApplication()).buttonSource.registerObserver(callToggleListener);
        telephonyService.subscribeForCertificateEvents(certificateObserver);
    }

    /**
     * Returns true if the user can call to their voicemail, false otherwise.
     */
    public boolean canCallVoicemail() {
        return telephonyService.getCapabilities().getCallVoicemail();
    }

    public boolean hasPendingConversation() {
        // True as soon as any local conversation is pending acceptance, whatever its call state.
        TelephonyConversationVector convVector = telephonyService.getLocalConversations();
        for (int i = 0; i < convVector.size(); i++) {
            TelephonyConversation tempConv = convVector.get(i);
            if (tempConv.getAcceptanceState().equals(TelephonyConversationAcceptanceState.Pending)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Video is attempted only if the stored setting allows starting calls with video;
     * startConversationInternal then checks the service capabilities.
     */
    public boolean startCall(String number) {
        final SettingsDelegate settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        boolean autoSendVideo = settings.isStartCallWithVideoAllowed();
        return startConversationInternal(number, autoSendVideo);
    }

    public boolean isConversationPending(String conversationId) {
        // False when the id is not among the local conversations, and false when it is there but
        // not pending.
        boolean isPending = false;
        TelephonyConversationVector convVector = telephonyService.getLocalConversations();
        for (int i = 0; i < convVector.size(); i++) {
            final TelephonyConversation tempConv = convVector.get(i);
            if (tempConv.getConversationId().equals(conversationId)) {
                if (tempConv.getAcceptanceState().equals(TelephonyConversationAcceptanceState.Pending)) {
                    isPending = true;
                    break;
                }
            }
        }
        return isPending;
    }

    /**
     * Returns false with no toast when two or more calls are ongoing. Otherwise the DVO callback
     * number is set first, then video is tried if allowed and capable, then audio. If neither can
     * start, a warning toast is shown and false is returned. Example: one ongoing call, video
     * allowed but not capable, audio capable, so an audio call starts and true is returned.
     */
    public boolean startConversationInternal(String number, boolean autoSendVideoEnable) {
        if (hasLessThanTwoOngoingCalls()) {
            final SettingsDelegate settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
            // The alternate number setting decides which stored callback number the service gets
            // before every call attempt.
            if (settings.isAlternateCallbackNumber()) {
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this,
                        "startConversation",
                        "setDVOCallbackNumber : getAlternateDvoCallbackNum %s",
                        settings.getAltDvoCallbackNumber());
                telephonyService.setDVOCallbackNumber(settings.getAltDvoCallbackNumber());
            } else {
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this,
                        "startConversation",
                        "setDVOCallbackNumber : getDVOCallbackNumber %s", settings.getDvoCallbackNumber());
                telephonyService.setDVOCallbackNumber(settings.getDvoCallbackNumber());
            }

            Logger.info(Logger.LoggerModule.TELEPHONY,
                    this, "startConversation",
                    "number = %s, autoSendVideoEnable = %s," + " videoCallCapable = %s, audioCallCapable = %s",
                    JabberUtils.stripAfterComma(number), autoSendVideoEnable, canStartVideoConversation(), canStartAudioConversation());

            if (autoSendVideoEnable && canStartVideoConversation()) {
                // The number goes to the service as a UTF-8 byte array that exists only for this
                // call, and is passed to SecureBytes.clear straight after.
                final byte[] dialedNumber = number.getBytes(StandardCharsets.UTF_8);
                SFHelper.startConversation(dialedNumber, dialedNumber.length, TelephonyMediaType.Video);
                SecureBytes.clear(dialedNumber);
                return true;
            }
            if (canStartAudioConversation()) {
                final byte[] dialedNumber = number.getBytes(StandardCharsets.UTF_8);
                SFHelper.startConversation(dialedNumber, dialedNumber.length, TelephonyMediaType.Audio);
                SecureBytes.clear(dialedNumber);
                return true;
            }
            // Only the first local conversation is checked. If it is ringing out, the user gets
            // the outgoing-call message; any other reason gets the generic service-error message.
            if (!telephonyService.getLocalConversations().isEmpty() &&
                    telephonyService.getLocalConversations().get(0).getCallState() == VoiceCallState.RingOut) {
                Logger.warn(Logger.LoggerModule.TELEPHONY,
                        this, "startConversation", "a call is ringing out");

                ToastHelper.makeWarningToastFromResource(JabberApplication.getApplication(),
                        R.string.call_unable_to_make_call_outgoing,
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                ToastHelper.makeWarningToastFromResource(JabberApplication.getApplication(),
                        R.string.call_unable_to_make_call_service_error,
                        Toast.LENGTH_LONG)
                        .show();
                Logger.warn(Logger.LoggerModule.TELEPHONY, this, "startConversation", "start conversation failed.");
            }
        }

        return false;
    }

    /**
     * Checks if the number matches any emergency numbers.
     */
    public boolean isEmergencyNumber(String number) {
        // An exact, case-insensitive match against the selected device's emergency number list. A
        // number with extra spaces or a prefix does not match. With no selected device or no list
        // the answer is false.
        TelephonyDevice phoneDevice = telephonyService.getSelectedDevice();
        StringVector emergencyNumbers = null;
        if (phoneDevice != null) {
            emergencyNumbers = (telephonyService.getSelectedDevice() != null) ?
                    telephonyService.getSelectedDevice().getEmergencyNumbers() : null;
            if (emergencyNumbers != null) {
                for (int i = 0; i < emergencyNumbers.size(); i++) {
                    Logger.debug(Logger.LoggerModule.TELEPHONY,
                            this, "getEmergencyNumbers", "emergency number = %s", emergencyNumbers.get(i));
                    if (number.equalsIgnoreCase(emergencyNumbers.get(i))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void startP2PCall(Contact contact) {
        final SettingsDelegate settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
        boolean autoSendVideoEnable = settings.isStartCallWithVideoAllowed();

        // Audio is used on cellular, or when the setting does not allow video; video otherwise.
        // Unlike startConversationInternal, no capability check or ongoing-call limit applies
        // here.
        if (JabberUtils.isOnCellularNetwork() || !autoSendVideoEnable) {
            telephonyService.startP2PConversation(contact.getUri(), contact.getUUID(), TelephonyMediaType.Audio);
        } else {
            telephonyService.startP2PConversation(contact.getUri(), contact.getUUID(), TelephonyMediaType.Video);
        }
    }

    public boolean hasActiveConversations() {
        // Any local conversation counts, including pending, held or OnHook ones, so this can be
        // true while getOngoingConversationIds is empty.
        return telephonyService.getLocalConversations() != null &&
                !telephonyService.getLocalConversations().isEmpty();
    }


    /**
     * Remove connection listener.
     *
     * @param changeListener The connection listener to remove.
     */
    public void removeConnectionListener(DeviceConnectionListener changeListener) {
        // Removing a listener that is not present is a no-op.
        connectionListeners.remove(changeListener);
    }

    /**
     * Returns true if there is a current conversation, false otherwise.
     *
     * @return True if there is a current conversation, false otherwise.
     */
    public boolean hasCurrentConversation() {
        return getCurrentConversation() != null;
    }

    public void updateIncomingCallState() {
        // Skipped while the incoming-call screen is on top. Note that isCallIncomingOnTop can end
        // that screen's call if it is finishing.
        if (!isCallIncomingOnTop()) {
            TelephonyConversationVector convVector = telephonyService.getLocalConversations();
            Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                    "updateIncomingCallState",
                    "convVector size = " + convVector.size());
            for (int i = 0; i < convVector.size(); i++) {
                TelephonyConversation conv = convVector.get(i);
                CallStateManager.CallState callState =
                        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().getCallState(conv.getConversationId());
                Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                        "updateIncomingCallState",
                        "isCallRejectedByUser %b",
                        callState.getConference());
                // Each local conversation with a non-empty id whose stored call state has the
                // conference flag clear is passed again to handlePendingIncomingCall with
                // isCallStateChanged false. That method acts only on pending conversations and
                // pops up once per id.
                if (!callState.getConference() && !TextUtils.isEmpty(conv.getConversationId())) {
                    telephonyServiceObserver.handlePendingIncomingCall(conv, false);
                }
            }
        }
    }

    public boolean hasLessThanTwoOngoingCalls() {
        // The gate used by startConversationInternal: two or more ongoing calls block a new one.
        return getOngoingConversationIds().size() < 2;
    }

    public void refreshConnectionStatus() {
        // Recomputes and reapplies the registration mode from the current status, with the same
        // rules as a connection status callback.
        updateRegistrationMode(telephonyService.getConnectionStatus());
    }

    private void notifyAllConversationsChanged(TelephonyConversationVector addedConversations,
                                               TelephonyConversationVector removedConversations) {
        // Listeners must not add or remove themselves from inside the callback: the for-each walks
        // the live ArrayList and would throw ConcurrentModificationException. The same holds for
        // the other for-each notify loops.
        for (TelephonyServiceListener listener : conversationListeners) {
            listener.onConversationsChanged(addedConversations, removedConversations);
        }
    }

    private void notifyAuthenticationStatus(TelephonyAuthenticationStatus authenticationStatus) {
        for (TelephonyServiceListener convListener : conversationListeners) {
            convListener.onAuthenticationChanged(authenticationStatus);
        }
    }

    private void disableECCRingtone() {
        if (telephonyService != null) {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "disableECCRingtone", "Disable ECC ringtone");
            // An empty ringer device list is sent on every connection status change, before
            // listeners are told.
            telephonyService.setRingerDevices(new StringVector());
        }
    }

    private void notifyConnectionFailure(TelephonyDeviceConnectionFailureReason reason) {
        for (DeviceConnectionListener conListener : connectionListeners) {
            conListener.onConnectionFailed(reason);
        }
    }

    private void notifyConnectionStatus(TelephonyDeviceConnectionStatus status) {
        for (DeviceConnectionListener conListener : connectionListeners) {
            // Listeners receive this through onConnectionStatusChanged2.
            conListener.onConnectionStatusChanged2(status);
        }
    }

    private void notifyConversationRequestFailure(
            TelephonyConversationRequestFailureReasonCode requestFailureReasonCode,
            String conversationId) {
        for (TelephonyServiceListener convListener : conversationListeners) {
            // The same failure reason is delivered once per conversation id the caller passes.
            convListener.onConversationRequestFailed(requestFailureReasonCode, conversationId);
        }
    }

    /**
     * Notify observers that the current active conversation changed.
     */

    private void notifyCurrentActiveConversationChanged() {
        // A change of current active conversation reaches listeners as onServiceReset.
        for (TelephonyServiceListener convListener : conversationListeners) {
            convListener.onServiceReset();
        }
    }

    /**
     * Notify observers of CPU benchmark results.
     *
     * @param score
     *      result of benchmark
     */
    private void notifyDeviceCPUScore(int score) {
        // The CPU score reaches listeners through onLineCountChanged.
        for (TelephonyServiceListener convListener : conversationListeners) {
            convListener.onLineCountChanged(score);
        }
    }

    private void notifyCallStateChanged() {
        // The index loop reads size on each pass, so a listener added during notification is also
        // called in the same pass.
        if (!changeListeners.isEmpty()) {
            for (int i = 0; i < changeListeners.size(); i++) {
                changeListeners.get(i).onCallStateChanged();
            }
        }
    }

    private void notifyLocalConversationsChanged(TelephonyConversationVector addedConversations,
                                                 TelephonyConversationVector removedConversations) {
        for (TelephonyServiceListener convListener : conversationListeners) {
            convListener.onConversationListChanged(addedConversations, removedConversations);
        }
    }

    private void notifyLowBandwidthVideoStop(boolean enable, String conversationId) {
        for (TelephonyServiceListener convListener : conversationListeners) {
            // The flag and the conversation id are delivered through onRegistrationChanged.
            convListener.onRegistrationChanged(enable, conversationId);
        }
    }

    private void notifyStartConversationCapabilities(boolean enable, boolean videoEnabled) {
        for (TelephonyServiceListener convListener : conversationListeners) {
            // Both current flags go out together on either capability change, so listeners always
            // get a consistent audio and video pair.
            convListener.onCapabilitiesChanged(enable, videoEnabled);
        }
    }

    private void onConversationRemoved(TelephonyConversation conversation) {
        conversation.getCallType();
        CallType type = CallType.Unknown;
    }

    /**
     * Builds a snapshot of the conversation and posts it on EventDispatcher. A null conversation
     * posts nothing. A null remote participant vector gives an empty remote list. With no local
     * participant, data.localParticipant is left unset. The local entry carries no phone type,
     * unlike the remote ones.
     */
    private void sendConversationState(TelephonyConversation conversation) {
        // Sending conversation state to browser plugin.
        if (conversation != null) {
            TelephonyConversationStateData data = new TelephonyConversationStateData();
            data.conversationId = conversation.getConversationId();
            data.state = conversation.getState().toString();
            data.acceptanceState = conversation.getAcceptanceState().toString();
            data.callType = conversation.getCallType().toString();

            // remote participants info
            TelephonyConversationParticipantVector remoteParticipants = conversation.getRemoteParticipants();
            ArrayList<RemoteParticipant> remoteParticipantList = new ArrayList<>();
            int i = 0;
            while (remoteParticipants != null && i < remoteParticipants.size()) {
                RemoteParticipant curr = new RemoteParticipant();
                curr.translatedNumber = remoteParticipants.get(i).getTranslatedNumber();
                curr.voiceMediaDisplayName = remoteParticipants.get(i).getVoiceMediaDisplayName();
                curr.voiceMediaNumber = remoteParticipants.get(i).getVoiceMediaNumber();
                curr.voiceMediaPhoneType = remoteParticipants.get(i).getVoiceMediaPhoneType().toString();
                curr.voiceMediaState = remoteParticipants.get(i).getVoiceMediaState().toString();
                remoteParticipantList.add(curr);
                ++i;
            }
            data.remoteParticipants = remoteParticipantList;

            // local participant info
            TelephonyConversationParticipant localParticipant = conversation.getLocalParticipant();
            if (localParticipant != null) {
                LocalParticipant curr = new LocalParticipant();
                curr.translatedNumber = localParticipant.getTranslatedNumber();
                curr.voiceMediaDisplayName = localParticipant.getVoiceMediaDisplayName();
                curr.voiceMediaNumber = localParticipant.getVoiceMediaNumber();
                curr.voiceMediaState = localParticipant.getVoiceMediaState().toString();
                data.localParticipant = curr;
            }

            EventDispatcher.getInstance().post(data);
        }
    }


    /**
     * Capability callbacks: only audio and video start changes reach listeners; the voicemail and
     * P2P changes are just logged.
     */
    private class ConnectionObserver extends ServiceCapabilitiesObserver {
        @Override
        public void OnCallVoicemailChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnCallVoicemailChanged", null);
        }

        @Override
        public void OnStartAudioConversationChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnStartAudioConversationChanged", null);

            notifyStartConversationCapabilities(telephonyService.getCapabilities().getStartAudioConversation(),
                    telephonyService.getCapabilities().getStartVideoConversation());
            // Phone-service-ready is set once audio calls become possible; nothing here ever sets
            // it back to false.
            if (telephonyService.getCapabilities().getStartAudioConversation()) {
                JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().setPhoneServiceReady(true);
            }
        }

        @Override
        public void OnStartP2PConversationChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnStartP2PConversationChanged",
                    "getStartP2PConversation %b",
                    telephonyService.getCapabilities().getStartP2PConversation());
        }

        @Override
        public void OnStartVideoConversationChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnStartVideoConversationChanged", null);

            notifyStartConversationCapabilities(telephonyService.getCapabilities().getStartAudioConversation(),
                    telephonyService.getCapabilities().getStartVideoConversation());
        }
    }

    private class ServiceObserver extends TelephonyServiceLogger {

        @Override
        public void OnSelectedDeviceChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnSelectedDeviceChanged", null);
            // A device switch makes the call controller register its observer again.
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().registerObserver();
        }

        @Override
        public void OnCallPickupNotificationChanged() {
            UnifiedBusinessObject callPickupNotification = telephonyService.getCallPickupNotification();
            boolean isMuted = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isCallPickupNotificationMuted();
            // Shown only when the service has a pickup notification object and the user has not
            // muted these; in every other case any shown pickup notification is cancelled.
            if ((callPickupNotification != null) && !isMuted) {
                String message = JabberApplication.getApplication().getString(R.string.call_pickup_notification_body);
                NotificationHelper.showCallPickupNotification(JabberApplication.getApplication(), message);
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this, "OnCallPickupNotificationChanged", callPickupNotification.toString());
            } else {
                NotificationHelper.cancelCallPickupNotification();
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this, "OnCallPickupNotificationChanged", null);
            }
        }

        @Override
        public void OnConnectionFailureReasonChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnConnectionFailureReasonChanged", " %s ",
                    telephonyService.getConnectionFailureReason().toString());
            // Listeners always get the failure. The secure-phone notification and the
            // CAPF-enrollment flag are added only when isJabberActive() is false and the reason is
            // CapfAuthenticationStringRequired.
            notifyConnectionFailure(telephonyService.getConnectionFailureReason());
            if (!JabberUtils.isJabberActive() && telephonyService.getConnectionFailureReason()
                    == TelephonyDeviceConnectionFailureReason.CapfAuthenticationStringRequired) {
                NotificationHelper.showSecurePhoneVerificationNotification(JabberApplication.getApplication());
                JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager()
                        .setCapfEnrollmentRequired(true);
            }
        }

        @Override
        public void OnCurrentActiveConversationChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnCurrentActiveConversationChanged", null);
            notifyCurrentActiveConversationChanged();
        }

        @Override
        public void OnTelephonyDevicesChanged(TelephonyDeviceVector addedTelephonyDevices,
                                              TelephonyDeviceVector removedTelephonyDevices) {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnTelephonyDevicesChanged", null);
        }

        @Override
        public void OnAllConversationsChanged(TelephonyConversationVector addedConversations,
                                              final TelephonyConversationVector removedConversations) {
            // The superclass and listeners run synchronously inside the callback. The headset
            // update is posted to handler, with the added and removed flags computed now and the
            // conversation count read later when the runnable runs.
            super.OnAllConversationsChanged(addedConversations, removedConversations);
            notifyAllConversationsChanged(addedConversations, removedConversations);

            final boolean hasAddedConversations = addedConversations != null && !addedConversations.isEmpty();
            final boolean hasRemovedConversations = removedConversations != null && !removedConversations.isEmpty();

            handler.post(() -> updateVoicemailState(hasAddedConversations, hasRemovedConversations));
        }

        /**
         * Counts all conversations, not only local ones. Example: the first added conversation
         * gives a count of 1 and starts the manager. A second gives 2, so nothing happens.
         * Removing both gives 0 and stops it. Two added in one event give 2, so the manager is not
         * started.
         */
        private void updateVoicemailState(boolean hasAddedConversations, boolean hasRemovedConversations) {
            final int localConversationSize = (telephonyService.getAllConversations() != null)
                    ? (int) telephonyService.getAllConversations().size()
                    : 0;

            // Start the headset manager with the first conversation and stop it after the last one
            if (hasAddedConversations && localConversationSize == 1) {
                final HeadsetManager manager = HeadsetManager
                                                       .getInstance(JabberApplication.getApplication());
                manager.start();
            } else if (hasRemovedConversations && localConversationSize == 0) {
                final HeadsetManager manager = HeadsetManager
                                                       .getInstance(JabberApplication.getApplication());
                manager.stop();
            }
        }

        @Override
        public void OnLocalConversationsChanged(final TelephonyConversationVector addedConversations,
                                                final TelephonyConversationVector removedConversations) {
            // Both vectors are dereferenced without null checks. Order: notify listeners, then
            // change listeners, then the idle clean-up, then handling of removed conversations,
            // then added ones, then the Wi-Fi step.
            Logger.info(Logger.LoggerModule.TELEPHONY,
                    this, "onLocalConversationsChanged",
                    "added %d, removed %d", addedConversations.size(), removedConversations.size());

            notifyLocalConversationsChanged(addedConversations, removedConversations);

            notifyCallStateChanged();

            // Runs when no ongoing call remains, which includes the case where only OnHook or
            // RemInUse conversations are left. It resets the capture device to "Front", cancels
            // the call notifications and stores the remote video position as (1.0, 0.0).
            if (getOngoingConversationIds().size() == 0) {
                MediaDeviceService videodevice = SFHelper.getMediaDeviceService();
                if (videodevice != null) {
                    videodevice.setCaptureDevice("Front");
                }
                NotificationHelper.cancelNotification(1009);
                NotificationHelper.cancelCallProgress();
                NotificationHelper.cancelNotification(1005);
                NotificationHelper.cancelNotification(1006);
                RemoteVideoView.storePosition(JabberApplication.getApplication(), 1.0F, 0.0F);
            }

            if (!removedConversations.isEmpty()) {

                for (int i = 0; i < removedConversations.size(); i++) {

                    TelephonyConversation conv = removedConversations.get(i);
                    // A missed-call notification is raised only for Missed calls that are not
                    // RemInUse and whose stored call state is not flagged as conference.
                    if (conv.getCallType() == CallType.Missed && conv.getCallState() != VoiceCallState.RemInUse &&
                            !JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager()
                                    .getCallState(conv.getConversationId()).getConference()) {
                        // The notification id is the unread count plus one. The name comes from
                        // the first remote participant's contact, falling back to its voice-media
                        // display name. The number is taken only from the contact URI. Both stay
                        // empty when there is no remote participant.
                        int uniqueId = JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager().countUnread() + 1;
                        TelephonyConversationParticipantVector remoteParticipants = conv.getRemoteParticipants();
                        String name = "";
                        String number = "";
                        if (remoteParticipants != null && remoteParticipants.size() > 0) {
                            TelephonyConversationParticipant remoteParticipant = remoteParticipants.get(0);
                            Contact contact = null;
                            if (remoteParticipant != null) {
                                contact = remoteParticipant.getContact();
                            }

                            if (contact != null) {
                                name = contact.getDisplayName();
                                number = contact.getUri();
                            }
                            if (TextUtils.isEmpty(name) && remoteParticipant != null) {
                                name = remoteParticipant.getVoiceMediaDisplayName();
                            }
                        }

                        // Nothing is posted unless CallLauncher reports its feature enabled,
                        // though the history entry below is still added.
                        if (CallLauncher.isFeatureEnabled()) {
                            NotificationHelper.showMissedCallWithAvatar(JabberApplication.getApplication(),
                                                                        uniqueId,
                                                                        name,
                                                                        number);
                        }
                    }

                    if (conv.getCallState() == VoiceCallState.RemInUse) {
                        Logger.debug(Logger.LoggerModule.TELEPHONY,
                                this, "conversation removed", "remote conversation id = %s", conv.getConversationId());
                        NotificationHelper.cancelNotification(1006);
                    }

                    // Every removed conversation is added to the call log, whatever its type or
                    // state.
                    JcfServiceManager.getInstance().getHistoryServiceManager().getCallLogger().addCallEvent(removedConversations.get(i));

                    // Remove the stored call state.
                    JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().removeCallState(conv.getConversationId());
                    onConversationRemoved(conv);
                    // Clean its conversation delegate for the conversation removed.
                    TelephonyConversationDelegate telephonyConversationDelegate =
                            conversationDelegates.get(conv.getConversationId());
                    if (telephonyConversationDelegate != null) {
                        Logger.debug(Logger.LoggerModule.TELEPHONY,
                                this, "OnLocalConversationsChanged", "clean delegate for conversationId: "
                                        + telephonyConversationDelegate.getConversationId());
                        // cleanup runs here, but the entry stays in conversationDelegates until
                        // the next addConversationDelegate prunes ids that no longer resolve.
                        telephonyConversationDelegate.cleanup();
                    }

                    // Detaches the state observer registered when this conversation was added, so
                    // it stops driving notifyCallStateChanged and plugin updates.
                    if (conversationObservers.containsKey(conv)) {
                        TelephonyConversation convRemoved = conv;
                        convRemoved.removeObserver(conversationObservers.get(conv));
                        conversationObservers.remove(conv);
                    }
                }

                // After removals, if calls remain, the ongoing-call notification points at the
                // first id, which is a connected call when there is one. Otherwise the Wi-Fi state
                // saved by disableWifiOnCellular is restored.
                if (!getOngoingConversationIds().isEmpty()) {
                    String conversationId = getOngoingConversationIds().get(0);
                    NotificationHelper.showOngoingCallNotification(JabberApplication.getApplication(),
                                                                   conversationId);
                } else {
                    restoreWifiState();
                }
            }

            // A null delegate, which only happens for a null conversation, ends the loop, so later
            // added conversations in the same event get no delegate, pop-up or state observer.
            for (int i = 0; i < addedConversations.size(); i++) {
                TelephonyConversation conv = addedConversations.get(i);

                // Create or fetch the delegate for the added conversation.
                TelephonyConversationDelegate conversationDelegate = getOrCreateConversationDelegate(conv);
                if (conversationDelegate == null) {
                    break;
                }
                // Tells the user when the call drops after a VPN or network change.
                new CallAlertHandler(conversationDelegate);
                // isCallStateChanged is true here, unlike the re-check from
                // updateIncomingCallState.
                handlePendingIncomingCall(conv, true);

                VoiceCallState callState = conv.getCallState();

                // Remote hold only raises a notification, and only when isJabberActive() is false.
                if (callState.equals(VoiceCallState.RemHold)) {
                    handleRemoteHoldCall(conv);
                }

                // The in-progress UI opens for ring-out, off-hook and connected calls, or whenever
                // the delegate reports a call in progress.
                if (callState.equals(VoiceCallState.RingOut) || callState.equals(VoiceCallState.OffHook) ||
                        callState.equals(VoiceCallState.Connected) ||
                        conversationDelegate.isCallInProgress()) {
                    CallLauncher.launchCallInProgress(JabberApplication.getApplication(), conv.getConversationId());
                }

                // If it is the first conversation, send its state over to the browser plugin.
                if (i == 0) {
                    // Only the first added conversation is sent, and only when it has remote
                    // participants and the browser plugin has custom tabs enabled.
                    TelephonyConversation convToSend = addedConversations.get(0);
                    if (convToSend != null) {
                        TelephonyConversationParticipantVector remoteParticipants =
                                convToSend.getRemoteParticipants();
                        if (remoteParticipants != null && !remoteParticipants.isEmpty()) {
                            BrowserPluginManager bpm = BrowserPluginManager.getInstance();
                            if (bpm != null && bpm.isCustomTabEnabled()) {
                                sendConversationState(convToSend);
                            }
                        }
                    }
                }

                // Captures conv. Each state change notifies change listeners, resends state to the
                // plugin when custom tabs are on, and for ParkRevert shows the incoming UI. That
                // last step mirrors launchIncomingCallUi but always passes true and sends no
                // telemetry.
                ConversationStateObserver conversationObserver = new ConversationStateObserver() {
                    @Override
                    public void OnCallStateChanged() {
                        Logger.debug(Logger.LoggerModule.TELEPHONY,
                                this, "OnCallStateChanged", null);
                        notifyCallStateChanged();

                        // Update conversation state info to browser plugin
                        BrowserPluginManager bpm = BrowserPluginManager.getInstance();
                        if (bpm != null && bpm.isCustomTabEnabled()) {
                            sendConversationState(conv);
                        }

                        // Show the incoming call UI when a parked call reverts
                        if (VoiceCallState.ParkRevert.equals(conv.getCallState())) {
                            Logger.debug(Logger.LoggerModule.TELEPHONY,
                                    this, "onCallStateChanged", "Launch Reverting call pop-up, CallPark id : %s",
                                    conv.getConversationId());
                            // Android 10 and later restrict starting activities from the
                            // background, so while isJabberActive() is false this path posts
                            // notifications instead. A locked keyguard gets the call-progress
                            // notification, otherwise the incoming-call notification is shown.
                            if (SdkLevels.isAtLeastQ && !JabberUtils.isJabberActive()) {
                                if (JabberUtils.isKeyguardLocked(JabberApplication.getApplication())) {
                                    NotificationHelper.showCallProgress(JabberApplication.getApplication(),
                                            conv.getConversationId(), true);
                                } else {
                                    NotificationHelper.showIncomingCallNotification(JabberApplication.getApplication(), conv.getConversationId());
                                }
                            } else {
                                CallLauncher.launchIncomingCall(JabberApplication.getApplication(),
                                        conv.getConversationId(), true);
                                NotificationHelper.showIncomingCallNotification(JabberApplication.getApplication(),
                                        conv.getConversationId());
                            }
                        }
                    }
                };

                conv.addObserver(conversationObserver);
                // Stored so the removed-conversation handling above can detach exactly this
                // observer.
                conversationObservers.put(conv, conversationObserver);
            }

            // When the first call is being made
            if (addedConversations.size() > 0 &&
                    !VoiceCallState.OnHook.equals(addedConversations.get(0).getCallState())) {
                disableWifiOnCellular();
            }
        }

        private void handleRemoteHoldCall(TelephonyConversation conv) {
            String conversationId = conv.getConversationId();
            Logger.info(Logger.LoggerModule.TELEPHONY,
                    this, "handleRemoteHoldCall", "remote call is hold, conversation id = %s", conversationId);

            // Nothing is shown while the app is active; the in-call UI is expected to show hold
            // state there.
            if (!JabberUtils.isJabberActive()) {
                NotificationHelper.showRemoteHoldNotification(JabberApplication.getApplication(),
                                                              conv.getConversationId());
            }
        }

        /**
         * Acts only when the conversation is pending, Navigator reports signed in, and
         * CallLauncher's feature is enabled. It marks the stored call state as transferring. Then
         * an active native call gives a rejected-call notification, a pop-up may be shown once per
         * id, and otherwise the call is declined.
         */
        private void handlePendingIncomingCall(TelephonyConversation conv, boolean isCallStateChanged) {
            boolean isIncoming = conv.getAcceptanceState().equals(TelephonyConversationAcceptanceState.Pending);
            boolean isOptionTwoEnable = Navigator.isSignedIn();
            boolean isFeatureEnabled = CallLauncher.isFeatureEnabled();
            if (isIncoming && isOptionTwoEnable && isFeatureEnabled) {
                final TelephonyConversationDelegate conversationDelegate =
                        JcfServiceManager.getInstance()
                                .getTelephonyServiceManager()
                                .getTelephonyController()
                                .getOrCreateConversationDelegate(conv);
                CallStateManager.CallState callState =
                        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().getCallState(conv.getConversationId());
                callState.setTransferring(true);

                // More than two ongoing ids, which can include this pending call itself, blocks
                // the pop-up. Example: three ongoing ids means no pop-up, and the call is declined
                // unless a native call is active.
                boolean shouldPopupNewIncomingCall = (getOngoingConversationIds().size() > 2)
                        ? false
                        : true;
                boolean isNativeCallActive = com.cisco.jabber.service.telephony.CallStateListener.isInCall();
                // Recording and conference flags are cleared when this incoming call is the only
                // local conversation.
                if (hasSingleLocalConversation()) {
                    JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setRecording(false);
                    JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager().setConference(false);
                }
                if (isNativeCallActive) {
                    String number = "";
                    String name = "";
                    TelephonyConversationParticipant remoteParticipant =
                            conversationDelegate.getRemoteParticipant();
                    Contact contact = null;
                    if (remoteParticipant != null) {
                        contact = remoteParticipant.getContact();
                    }
                    if (contact != null) {
                        number = contact.getUri();
                    }

                    name = conversationDelegate.getDisplayName();

                    // In this branch the conversation is not declined here; the user only gets a
                    // notification built from the delegate's display name and the contact URI.
                    showRejectedCallsNotification(name, number);
                } else if (shouldPopupNewIncomingCall &&
                        (hasOtherPendingConversation(conv) ||
                                !isCallIncomingOnTop())) {
                    Logger.info(Logger.LoggerModule.TELEPHONY,
                            this, "checkIncomingCalls", "no other pending conversation");
                    String incomingCallId = conv.getConversationId();
                    CallStateManager callStateManager =
                            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager();
                    // CallStateManager remembers the last popped-up id, so a second pass for the
                    // same id, for example from updateIncomingCallState, only logs. Before
                    // launching, IntPair(call_failed_title, network_change_msg) is posted on the
                    // event bus.
                    if (!incomingCallId.equals(callStateManager.getCallId())) {
                        callStateManager.setCallId(incomingCallId);
                        EventDispatcher.getInstance().post(new IntPair(R.string.call_failed_title, R.string.network_change_msg));
                        launchIncomingCallUi(conv.getConversationId(), isCallStateChanged);
                    } else {
                        Logger.debug(Logger.LoggerModule.TELEPHONY,
                                this, "checkIncomingCalls",
                                "conversation incoming pop up had been handled,  so do not popup again");
                    }
                } else {
                    // Reached when the pop-up is blocked by the call count, or when the incoming
                    // screen is already on top and no other ParkRevert call is pending.
                    conversationDelegate.decline();
                }
            }
        }

        private void launchIncomingCallUi(String conversationId, boolean isCallStateChanged) {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "launchCallIncoming", "isTaskForeGround: %b", JabberUtils.isJabberActive());
            // Same background rule as the ParkRevert observer: notifications only on Android 10
            // and later while isJabberActive() is false; otherwise the activity is launched and
            // the notification is also shown.
            if (SdkLevels.isAtLeastQ && !JabberUtils.isJabberActive()) {
                if (JabberUtils.isKeyguardLocked(JabberApplication.getApplication())) {
                    NotificationHelper.showCallProgress(JabberApplication.getApplication(),
                            conversationId, isCallStateChanged);
                } else {
                    NotificationHelper.showIncomingCallNotification(JabberApplication.getApplication(), conversationId);
                }
            } else {
                CallLauncher.launchIncomingCall(JabberApplication.getApplication(),
                                                conversationId,
                                                isCallStateChanged);
                NotificationHelper.showIncomingCallNotification(JabberApplication.getApplication(), conversationId);
            }

            // The UICallIncoming telemetry is sent in every branch.
            JcfServiceManager.getInstance().getTelephonyServiceManager().getVoicePushTelemetry()
                    .sendVoicePushTelemetry(TelephonyUIStatisticsEventType.UICallIncoming);
        }

        /**
         * Turns Wi-Fi off only when it is enabled but not connected and no VPN is up. The result
         * of that switch is saved as the audio-only flag, which restoreWifiState later reads to
         * decide whether to turn Wi-Fi back on.
         */
        private void disableWifiOnCellular() {
            boolean isOnWifi = NetworkUtils.isWifiEnabled(JabberApplication.getApplication());
            boolean isVpn = NetworkUtils.isVpnConnected();
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "disableWiFiWhenCallOnCellular", "isVpnConnected:", isVpn);
            // Turn WiFi off when it is enabled but not connected and no VPN is active
            if (isOnWifi && !NetworkUtils.isWifiConnected() && !isVpn) {
                CallStateManager callStateManager =
                        JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager();
                boolean result = NetworkUtils.setWifiEnabled(false);
                callStateManager.setAudioOnly(result);
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this, "disableWiFiWhenCallOnCellular", "Disable WiFi result:" + result);
            }
        }

        /**
         * Wi-Fi is turned back on only if this class turned it off (audio-only flag set) and it is
         * still off. The flag is cleared either way, so the restore happens at most once per
         * switch-off.
         */
        private void restoreWifiState() {
            boolean isWifiOn = NetworkUtils.isWifiEnabled(JabberApplication.getApplication());
            CallStateManager callStateManager =
                    JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager();
            if (callStateManager.getAudioOnly() && !isWifiOn) {
                boolean result = NetworkUtils.setWifiEnabled(true);
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this, "restoreWifiState", "Restore WiFi result:" + result);
            }
            callStateManager.setAudioOnly(false);
        }

        /**
         * True only for a different local conversation that is both pending and in ParkRevert; a
         * plain pending call does not count.
         */
        private boolean hasOtherPendingConversation(TelephonyConversation prevConv) {
            boolean hasOtherParkedConv = false;
            TelephonyConversationVector convVector = telephonyService.getLocalConversations();
            for (int i = 0; i < convVector.size(); i++) {
                TelephonyConversation tempConv = convVector.get(i);
                Logger.info(Logger.LoggerModule.TELEPHONY,
                        this, "hasOtherPendingConversation", "conversation state is %s", tempConv.getAcceptanceState());
                if (!tempConv.getConversationId().equals(prevConv.getConversationId()) &&
                        tempConv.getAcceptanceState().equals(TelephonyConversationAcceptanceState.Pending) &&
                        tempConv.getCallState() == VoiceCallState.ParkRevert) {
                    hasOtherParkedConv=true;
                    break;
                }
            }
            return hasOtherParkedConv;
        }

        @Override
        public void OnAuthenticationStatusChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnAuthenticationStatusChanged", null);
            // Listeners get the status read fresh from the service, not a value carried by the
            // callback.
            notifyAuthenticationStatus(telephonyService.getAuthenticationStatus());
        }

        @Override
        public void OnConnectionStatusChanged() {
            // Order: superclass, clear ringer devices, notify listeners, recompute registration
            // mode, then status-specific setup. ConnectedInSRSTMode gets the native dialer but
            // none of the Connected-only steps, and updateRegistrationMode applies Default for it.
            super.OnConnectionStatusChanged();
            disableECCRingtone();

            notifyConnectionStatus(telephonyService.getConnectionStatus());
            updateRegistrationMode(telephonyService.getConnectionStatus());

            if ((telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Connected) ||
                    (telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.ConnectedInSRSTMode)) {
                // register the NativeTelephonyHelper instance
                Logger.debug(Logger.LoggerModule.TELEPHONY,
                        this, "OnConnectionStatusChanged", "register NativeTelephonyHelper");
                telephonyService.setNativeTelephonyHelper(nativeDialer);
            }

            if (telephonyService.getConnectionStatus() == TelephonyDeviceConnectionStatus.Connected) {
                setFrontCaptureDevice();

                // The Connected-only steps: front capture device, secure mode into settings, codec
                // limits from the stored benchmark score, and the saved low-bandwidth choice.
                applyRegistrationConfig();

                // Apply the codec settings for the device capabilities
                updateShareCaptureSettings(CpuBenchmark.getScore());

                // Setting low bandwidth mode if already chosen
                final SettingsDelegate settings = JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate();
                setLowBandwidthMode(settings.isLowBandwidthModeEnabled());

            }
        }

        @Override
        public void OnConversationRequestFailureReasonChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                    "OnConversationRequestFailureReasonChanged", ": [%s]", telephonyService.getConversationRequestFailureReason().toString());
            // The same failure reason is reported once per local conversation id. With no local
            // conversations, listeners hear nothing.
            TelephonyConversationVector convVector = telephonyService.getLocalConversations();
            for (int i = 0; i < convVector.size(); i++) {
                TelephonyConversation conv = convVector.get(i);
                notifyConversationRequestFailure(telephonyService.getConversationRequestFailureReason(),
                        conv.getConversationId());
            }
        }

        @Override
        public void OnMostRecentCallPickupErrorChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "onMostRecentCallPickUpErrorChanged", "error: " + getMostRecentCallPickupError());
            // Reads the service's latest pickup error and hands it to the single pickup error
            // listener, if any.
            notifyCallPickupError(getMostRecentCallPickupError());
        }

        @Override
        public void OnRecentGroupCallPickupNumbersChanged(StringVector someTelephonyDevicesChanged1,
                                                          StringVector someTelephonyDevicesChanged2) {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnRecentGroupCallPickupNumbersChanged", null);
        }

        @Override
        public void OnCallPickupAudioNotificationChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY, this, "OnCallPickupAudioNotificationChanged",
                    "Enabled: " + isCallPickupAudioNotified());
        }

        @Override
        public void OnEnableCallPickupChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "onEnableCallPickupChanged", null);
        }

        @Override
        public void OnEnableGroupCallPickupChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnEnableGroupCallPickupChanged", null);
        }

        @Override
        public void OnEnableOtherGroupPickupChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnEnableOtherGroupPickupChanged", null);
        }

        @Override
        public void OnDeviceCPUScoreChanged() {
            // The score is read from the service and passed on as is; codec limits are not changed
            // here but in onBenchmarkComplete.
            int score = telephonyService.getDeviceCPUScore();

            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnDeviceCPUScoreChanged", "device CPU Score = %d", score);

            notifyDeviceCPUScore(score);
        }

        @Override
        public void OnLowBandWidthCauseVideoStopChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnLowBandWidthCauseVideoStopChanged", null);
            // The conversation id comes from the current active conversation, which is
            // dereferenced without a null check.
            notifyLowBandwidthVideoStop(telephonyService.getLowBandWidthCauseVideoStop(),
                    telephonyService.getCurrentActiveConversation().getConversationId());
        }

        @Override
        public void OnE911PromptAcknowledgementRequiredChanged() {
            Logger.debug(Logger.LoggerModule.TELEPHONY,
                    this, "OnE911PromptAcknowledgementRequiredChanged", "");
            // Nothing happens unless TelephonyUtil says the E911 notification should show. The
            // event is posted with postSticky.
            if (TelephonyUtil.shouldShowE911Notification()) {
                if (acknowledgeE911Automatically) {
                    telephonyService.AcknowledgeE911Prompt();
                } else {
                    EventDispatcher.getInstance().postSticky(new E911PromptEvent());
                }
            }
        }
    }

    /**
     * A listener for natively dialing outgoing calls from the handoff device.
     */
    private static class NativeDialer extends NativeTelephonyRinger {
        /**
         * Called when we need to dial an outbound call using the native dialer.
         */
        @Override
        public void dial(String dn, DialResult dialResult) {
            // With phone permissions the number is handed to the platform dialer through
            // IntentUtils. Without them a warning toast is shown. dialComplete(true) is reported
            // in both cases.
            Logger.debug(Logger.LoggerModule.TELEPHONY, this,
                "SendToMobile", "HandOffDN dial triggered");

            final Context context = JabberApplication.getApplication();

            if (PermissionUtils.hasPermissions(context, PermissionUtils.phonePermissions)) {
                IntentUtils.dialNumber(context, dn);
            } else {

                ToastHelper.makeWarningToastFromText(context,
                        context.getText(R.string.call_unable_to_make_call_native_permission_not_grant),
                        Toast.LENGTH_LONG).show();
            }

            dialResult.dialComplete(true);
        }
    }

    /**
     * A marker event with no fields; subscribers react to its type alone.
     */
    public static class E911PromptEvent {
    }

    /**
     * Returns the first non-null line of the selected device. It returns null when there is no
     * device, no line vector, or only null entries, and warns in the first two cases. The selected
     * device is fetched twice.
     */
    private TelephonyLine getDefaultLine() {
        TelephonyDevice tdevice = telephonyService.getSelectedDevice();
        if (tdevice == null) {
            Logger.warn(Logger.LoggerModule.TELEPHONY,
                    this, "getDefaultLine", "getSelectedDevice() == null");
            return null;
        }
        TelephonyLineVector linesVector = telephonyService.getSelectedDevice().getLines();
        if (linesVector == null) {
            Logger.warn(Logger.LoggerModule.TELEPHONY,
                    this, "getDefaultLine", "getLines() == null");
            return null;
        }
        for (int i = 0; i < linesVector.size(); i++) {
            TelephonyLine line = linesVector.get(i);
            if (line != null) return line;
        }
        return null;
    }

    /**
     * Skipped silently when SFHelper returns no media device service.
     */
    private void setFrontCaptureDevice() {
        MediaDeviceService mediaService = SFHelper.getMediaDeviceService();
        if (mediaService != null)  {
            mediaService.setCaptureDevice("Front");
        }
    }

    /**
     * Exact, case-sensitive match against each mode's toString. A null or unrecognised string
     * falls back to DualVoip rather than Default.
     */
    private void applyRegistrationModeString(String modeNameStr) {
        PreferredRegistrationMode newMode = PreferredRegistrationMode.DualVoip;

        if (PreferredRegistrationMode.DualCellular.toString().equals(modeNameStr))
            newMode = PreferredRegistrationMode.DualCellular;
        else if (PreferredRegistrationMode.DualVoip.toString().equals(modeNameStr))
            newMode = PreferredRegistrationMode.DualVoip;
        else if (PreferredRegistrationMode.DualAuto.toString().equals(modeNameStr))
            newMode = PreferredRegistrationMode.DualAuto;
        else if (PreferredRegistrationMode.Single.toString().equals(modeNameStr))
            newMode = PreferredRegistrationMode.Single;
        else if (PreferredRegistrationMode.Default.toString().equals(modeNameStr))
            newMode = PreferredRegistrationMode.Default;

        setRegistrationMode(newMode);
    }

    /**
     * Bands by score: below 30 uses Level 1.3; 30 to 49 uses Level 2.1; 50 to 69 uses Level 2.1
     * high; 70 to 89 uses Level 2.1 max; 90 and above uses Level 3.1. Example: score 55 takes
     * applyH264Level21HighSettings.
     */
    private void updateShareCaptureSettings(int score) {
        if (score < 30) {
            applyH264Level13Settings();
        } else if (score < 50) {
            applyH264Level21Settings();
        } else if (score < 70) {
            applyH264Level21HighSettings();
        } else if (score < 90) {
            applyH264Level21MaxSettings();
        } else {
            applyH264Level31Settings();
        }

        // The capture engine is installed after the limits, on every call, whichever band was
        // chosen.
        telephonyService.setShareCapturingEngine(shareCaptureEngine);
    }

    /**
     * Lowest band: Level 1.3 for sending and for receiving both video and presentation, with
     * default bandwidth capped at 1024 kbps each way.
     */
    private void applyH264Level13Settings() {
        // Video stream limits
        telephonyService.setTxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_1_3,
                576,
                17280,
                -1, -1, -1);

        telephonyService.setRxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_1_3,
                901,
                27600,
                -1, 1, 1344);

        // Presentation stream limits
        telephonyService.setRxMaxH264Codec(VideoStreamType.Presentation,
                H264Levels.Level_1_3,
                901,
                27600,
                -1, -1, -1);

        // Limit max bandwidth
        int maxRxBandwidth = 1024;
        int maxTxBandwidth = 1024;
        telephonyService.setDefaultRxMaxBandwidthKbps(maxRxBandwidth);
        telephonyService.setDefaultTxMaxBandwidthKbps(maxTxBandwidth);
    }

    /**
     * Level 2.1 throughout, with higher receive limits than the 1.3 band and the same 1024 kbps
     * default caps.
     */
    private void applyH264Level21Settings() {
        // Video stream limits
        telephonyService.setTxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_2_1,
                901,
                27600,
                -1, -1, -1);

        telephonyService.setRxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_2_1,
                1344,
                69120,
                -1, 1, 1344);

        // Presentation stream limits
        telephonyService.setRxMaxH264Codec(VideoStreamType.Presentation,
                H264Levels.Level_2_1,
                1344,
                69120,
                -1, -1, -1);

        // Limit max bandwidth
        int maxRxBandwidth = 1024;
        int maxTxBandwidth = 1024;
        telephonyService.setDefaultRxMaxBandwidthKbps(maxRxBandwidth);
        telephonyService.setDefaultTxMaxBandwidthKbps(maxTxBandwidth);
    }

    /**
     * Still Level 2.1 and 1024 kbps, but with larger send limits and receive limits than
     * applyH264Level21Settings.
     */
    private void applyH264Level21HighSettings() {

        // Video stream limits
        telephonyService.setTxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_2_1,
                1344,
                40320,
                -1, -1, -1);

        telephonyService.setRxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_2_1,
                2304,
                69120,
                -1, 1, 1344);

        // Presentation stream limits

        telephonyService.setRxMaxH264Codec(VideoStreamType.Presentation,
                H264Levels.Level_2_1,
                2304,
                69120,
                -1, -1, -1);

        // Limit max bandwidth
        int maxRxBandwidth = 1024;
        int maxTxBandwidth = 1024;
        telephonyService.setDefaultRxMaxBandwidthKbps(maxRxBandwidth);
        telephonyService.setDefaultTxMaxBandwidthKbps(maxTxBandwidth);
    }

    /**
     * Same receive limits as the high band, with send limits raised to match them, and default
     * bandwidth raised to 1536 kbps each way.
     */
    private void applyH264Level21MaxSettings() {

        // Video stream limits
        telephonyService.setTxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_2_1,
                2304,
                69120,
                -1, -1, -1);

        telephonyService.setRxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_2_1,
                2304,
                69120,
                -1, 1, 1344);

        // Presentation stream limits

        telephonyService.setRxMaxH264Codec(VideoStreamType.Presentation,
                H264Levels.Level_2_1,
                2304,
                69120,
                -1, -1, -1);

        // Limit max bandwidth
        int maxRxBandwidth = 1536;
        int maxTxBandwidth = 1536;
        telephonyService.setDefaultRxMaxBandwidthKbps(maxRxBandwidth);
        telephonyService.setDefaultTxMaxBandwidthKbps(maxTxBandwidth);
    }

    /**
     * Top band: Level 3.1 for send and both receive streams, with the same 1536 kbps default caps
     * as the max band.
     */
    private void applyH264Level31Settings() {

        // Video stream limits
        telephonyService.setTxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_3_1,
                3600,
                144000,
                -1, -1, -1);

        telephonyService.setRxMaxH264Codec(VideoStreamType.Video,
                H264Levels.Level_3_1,
                3600,
                144000,
                -1, 1, 1344);

        // Presentation stream limits

        telephonyService.setRxMaxH264Codec(VideoStreamType.Presentation,
                H264Levels.Level_3_1,
                3600,
                144000,
                -1, -1, -1);

        // Limit max bandwidth
        int maxRxBandwidth = 1536;
        int maxTxBandwidth = 1536;
        telephonyService.setDefaultRxMaxBandwidthKbps(maxRxBandwidth);
        telephonyService.setDefaultTxMaxBandwidthKbps(maxTxBandwidth);
    }

    /**
     * Has a side effect: if the incoming-call activity is resumed but already finishing, its call
     * is ended through CallIncomingActivity.endCall and the screen is reported as not on top.
     */
    private boolean isCallIncomingOnTop() {
        CallIncomingActivity activity = CallIncomingActivity.getInstance();
        boolean isCallIncomingOnTop = activity != null && activity.isResumed2();
        if (isCallIncomingOnTop && CallIncomingActivity.isInstanceFinishing()) {
            CallIncomingActivity.endCall(activity);
            isCallIncomingOnTop = false;
        }
        Logger.debug(Logger.LoggerModule.TELEPHONY,
            this, "isCallIncomingOnTop", "CallIncoming is on TOP: %b", isCallIncomingOnTop);
        return isCallIncomingOnTop;
    }

    /**
     * All three must hold: the user's vibration setting, a vibrator in the hardware, and a ringer
     * not in silent mode. Vibrate-only ringer mode still allows it.
     */
    private boolean shouldVibrate() {
        final boolean isSilentMode = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        Logger.debug(Logger.LoggerModule.TELEPHONY, TelephonyController.class, "shouldVibrate",
                "isVibrateEnabled i= %b,hasVibrator = %b, RingerMode = %b",
                isVibrationEnabled(),
                vibrator.hasVibrator(),
                audioManager.getRingerMode());
        return isVibrationEnabled() &&
               vibrator.hasVibrator() &&
               !isSilentMode;
    }

    private boolean isVibrationEnabled() {
        // Reads the receive-calls vibration setting on each call; nothing is cached.
        final boolean vibrateOption = JcfServiceManager.getInstance()
                                              .getConfigManager()
                                              .getSettingsDelegate()
                                              .isReceiveCallsVibrations();
        Logger.debug(Logger.LoggerModule.TELEPHONY,
                    TelephonyController.class,
                    "isVibrationEnabled",
                    "Vibrate is %s",
                    vibrateOption ? "enable" : "disable");

        return vibrateOption;
    }

    /**
     * The notification id is the unread count with no +1, unlike the missed-call path. The
     * notification is posted from the avatar callback, so it appears only once AvatarLoader
     * delivers a bitmap. The contact is resolved from the number, which may be empty.
     */
    private void showRejectedCallsNotification(final String name, final String number) {
        // Display 'Missed call' notification
        final int notificationId = JcfServiceManager.getInstance().getHistoryServiceManager().getRecentsManager().countUnread();
        final String call = JabberApplication.getApplication().getString(R.string.recents);
        final String message = JabberApplication.getApplication().getString(R.string.ignore_gsm_call, name, call);

        final Contact contact = ContactUtils.getContactByUri(number);
        AvatarLoader.loadAvatarIntoCallback(ContactUtils.getContactKey(contact), new AvatarBitmapTarget() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                NotificationHelper.showMissedCallNotification(JabberApplication.getApplication(),
                        notificationId, message, number, true, bitmap);
            }
        });

        Logger.debug(Logger.LoggerModule.TELEPHONY,
                this, "showRejectedCallsNotification", "Missed calls info : %s", message);
    }


    // The same questions and actions as above, under the names other screens use.

    public TelephonyConversationDelegate getConversation(String conversationId) {
        // Despite the name, this creates and caches a delegate when the id still resolves, and
        // refreshes it.
        return getOrCreateDelegateById(conversationId);
    }

    public TelephonyConversationDelegate getConversationDelegate(String conversationId) {
        // Same behaviour as getConversation: get or create, then refresh.
        return getOrCreateDelegateById(conversationId);
    }

    public TelephonyConversation getActiveConversation() {
        return getCurrentConversation();
    }

    public List<String> getConversationIds() {
        return getOngoingConversationIds();
    }

    public List<String> getActiveConversationIds() {
        return getOngoingConversationIds();
    }

    public boolean canMergeCalls() {
        return canMergeConversations();
    }

    public boolean canMakeCall() {
        // Answers only the audio start capability; video capability is not consulted.
        return canStartAudioConversation();
    }

    public boolean isInCall() {
        // Counts any local conversation, pending, held and OnHook ones included.
        return hasActiveConversations();
    }

    public boolean hasActiveCall() {
        return hasActiveConversations();
    }

    /** Emergency numbers are left to the device's own dialer. */
    public boolean shouldUseNativeDialer(String number) {
        // True exactly when isEmergencyNumber matches the selected device's list.
        return isEmergencyNumber(number);
    }

    public String translateNumber(String number) {
        // Only forwards the number to the service's directory lookup rules.
        return applyDirectoryRules(number);
    }

    /** The far end's number of the current call, or an empty string. */
    public String getCurrentCallNumber() {
        TelephonyConversationDelegate delegate = getCurrentConversationDelegate();
        // Returns an empty string with no current conversation. Otherwise a delegate may be
        // created and cached as a side effect.
        return delegate == null ? "" : delegate.getRemoteNumber();
    }

    public boolean isTelephonyDisabled() {
        return isPhoneServicesDisabled();
    }

    public boolean isServiceDisabled() {
        return isPhoneServicesDisabled();
    }

    public void addServiceListener(TelephonyServiceListener listener) {
        addConversationListener(listener);
    }

    public void removeServiceListener(TelephonyServiceListener listener) {
        removeConversationListener(listener);
    }

    public void addListener(TelephonyServiceListener listener) {
        addConversationListener(listener);
    }

    public void removeListener(TelephonyServiceListener listener) {
        removeConversationListener(listener);
    }

    public void addTelephonyServiceListener(TelephonyServiceListener listener) {
        addConversationListener(listener);
    }

    public void removeTelephonyServiceListener(TelephonyServiceListener listener) {
        removeConversationListener(listener);
    }

    public TelephonyConversationDelegate findConversation(String conversationId) {
        // Like getConversation, this creates a delegate when the id resolves, not just a lookup.
        return getOrCreateDelegateById(conversationId);
    }

    public boolean canCallContact(Contact contact) {
        // A null contact gives false without asking the service.
        return canStartP2PConversationWithContact(contact);
    }

    public boolean isSoftphoneEnabled() {
        // The inverse of isPhoneServicesDisabled, so a null service counts as enabled.
        return !isPhoneServicesDisabled();
    }

    /** The country of the device's locale, for numbers written without a country prefix. */
    public String getDefaultCountryCode() {
        // Uses the default Locale's country, which can be an empty string when the locale sets no
        // country.
        return java.util.Locale.getDefault().getCountry();
    }

    /** Calls run on this device itself; a desk phone is not controlled from here. */
    public boolean isDeskPhoneMode() {
        // A constant: no state in this class can make it true.
        return false;
    }

    /** A number in the form the directory knows it by. */
    public String formatNumber(String number) {
        // Same as translateNumber: the number is passed through the service's directory lookup
        // rules.
        return applyDirectoryRules(number);
    }
}
