// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.telephonyservicemodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.global.StringVector;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone service: the device the user's calls go through, its connection to the phone system, the calls
 * themselves and the call features (forwarding, pickup, hunt group, park, single number reach). What the
 * phone system and the far end of a call do comes in only through TelephonyServerSide.
 */
public class TelephonyService {
    private static final long PREVIEW_RENDERER_ID = 10000001L;
    private static final long REMOTE_RENDERER_ID = 10000003L;

    private final List<TelephonyServiceObserver> observers = new ArrayList<>();
    private final List<CertificateEvents> certificateObservers = new ArrayList<>();
    private final TelephonyServiceCapabilities capabilities = new TelephonyServiceCapabilities(this);
    private final List<TelephonyDevice> devices = new ArrayList<>();
    private final List<TelephonyConversation> conversations = new ArrayList<>();
    private final List<TelephonyRemoteDestination> remoteDestinations = new ArrayList<>();
    private final List<TelephonyCallPickupNotification> pickupCalls = new ArrayList<>();
    private final Map<String, TelephonyConversationParticipant> parkSlots = new LinkedHashMap<>();
    private final Map<VideoStreamType, int[]> txH264Limits = new EnumMap<>(VideoStreamType.class);
    private final Map<VideoStreamType, int[]> rxH264Limits = new EnumMap<>(VideoStreamType.class);
    private final Map<TelephonyUIStatisticsEventType, Long> uiStatisticsTimestamps =
            new EnumMap<>(TelephonyUIStatisticsEventType.class);
    private final List<TelephonyRenderSink> renderSinks = new ArrayList<>();
    private TelephonyDevice selectedDevice;
    private TelephonyConversation currentActiveConversation;
    private TelephonyDeviceConnectionStatus connectionStatus = TelephonyDeviceConnectionStatus.Disconnected;
    private TelephonyDeviceConnectionFailureReason connectionFailureReason = TelephonyDeviceConnectionFailureReason.None;
    private TelephonyAuthenticationStatus authenticationStatus = TelephonyAuthenticationStatus.Unknown;
    private TelephonyConversationRequestFailureReasonCode conversationRequestFailureReason =
            TelephonyConversationRequestFailureReasonCode.None;
    private TelephonyRemoteDestination remoteDestination;
    private TelephonyRemoteDestinationStatus remoteDestinationStatus = TelephonyRemoteDestinationStatus.None;
    private PreferredRegistrationMode dvoRegistrationMode = PreferredRegistrationMode.Default;
    private TelephonyServiceBandwidthMode bandwidthMode = TelephonyServiceBandwidthMode.Default;
    private TelephonyCaptureOrientation captureOrientation = TelephonyCaptureOrientation.CaptureOrientation_Up;
    private NativeTelephonyRinger nativeTelephonyHelper;
    private TelephonyRenderSinkFactory renderSinkFactory;
    private ClientShareCaptureEngine shareCapturingEngine;
    private StringVector ringerDevices = new StringVector();
    private String dvoCallbackNumber = "";
    private String mostRecentCallPickupError = "";
    private String pickupFailureMessage = "";
    private String voicemailPilot = "";
    private String handoffNumber = "";
    private String capfAuthString;
    private String contactHeaderIP = "";
    private String mediaEngineIP = "";
    private String voicePushToken = "";
    private String voicePushTrackingId = "";
    private boolean phoneSystemReachable;
    private boolean disablePhoneServices;
    private boolean videoEnabled = true;
    private boolean dscpEnabled;
    private boolean enableCallPickup;
    private boolean enableGroupCallPickup;
    private boolean enableOtherGroupPickup;
    private boolean callPickupAudioNotification;
    private boolean enableHuntGroup;
    private boolean e911PromptAcknowledgementRequired;
    private boolean p2pCallsEnabled;
    private boolean voicePushEnabled;
    private boolean appAliveOnPush;
    private int defaultRxMaxBandwidthKbps;
    private int defaultTxMaxBandwidthKbps;
    private int deviceCPUScore;
    private int givenCPUScore = -1;
    private long nextConversationId = 1;

    public TelephonyService() {
    }

    public void addObserver(TelephonyServiceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(TelephonyServiceObserver observer) {
        observers.remove(observer);
    }

    public TelephonyServiceCapabilities getCapabilities() {
        return capabilities;
    }

    // Connection and devices.

    public TelephonyDeviceConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public TelephonyDeviceConnectionFailureReason getConnectionFailureReason() {
        return connectionFailureReason;
    }

    public TelephonyAuthenticationStatus getAuthenticationStatus() {
        return authenticationStatus;
    }

    public TelephonyDevice getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Selects the user's softphone device if the phone system provisioned one.
     */
    public void selectTelephonyDeviceByPhoneMode(TelephonyPhoneMode phoneMode, boolean forceRegistration) {
        if (devices.isEmpty()) {
            return;
        }
        if (selectedDevice != devices.get(0)) {
            selectDevice(devices.get(0));
        }
        if (forceRegistration && !isConnected()) {
            reconnect();
        }
    }

    /**
     * Registers the selected device again; it connects when the phone system can be reached.
     */
    public void reconnect() {
        if (selectedDevice == null || disablePhoneServices) {
            return;
        }
        if (phoneSystemReachable && capfAuthString == null) {
            setConnectionStatus(TelephonyDeviceConnectionStatus.Connecting);
            setConnectionFailureReason(TelephonyDeviceConnectionFailureReason.None);
            setConnectionStatus(TelephonyDeviceConnectionStatus.Connected);
        }
    }

    /**
     * The app started phone services: the selected device registers with the phone system again, and the
     * phone system answers later, as a server round trip does, so the app hears the device's state after
     * the start (even where the device connected before it).
     */
    public void phoneServicesStarted() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(this::reconnect);
    }

    /**
     * Enrols the device's certificate with the authentication string the phone system's administrator gave.
     */
    public void performCapfEnrollment(String authString) {
        if (capfAuthString == null) {
            return;
        }
        if (capfAuthString.equals(authString)) {
            capfAuthString = null;
            reconnect();
        } else {
            setConnectionFailureReason(TelephonyDeviceConnectionFailureReason.CapfEnrollmentFailure);
        }
    }

    public boolean getDisablePhoneServices() {
        return disablePhoneServices;
    }

    public void setDisablePhoneServices(boolean disable) {
        if (disablePhoneServices == disable) {
            return;
        }
        disablePhoneServices = disable;
        if (disable) {
            for (TelephonyConversation conversation : new ArrayList<>(conversations)) {
                conversation.end();
            }
            setConnectionStatus(TelephonyDeviceConnectionStatus.Disconnected);
        } else {
            reconnect();
        }
    }

    public void setDVORegistrationMode(PreferredRegistrationMode mode) {
        if (dvoRegistrationMode != mode) {
            dvoRegistrationMode = mode;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnDVORegistrationModeChanged();
            }
        }
    }

    public String getDVOCallbackNumber() {
        return dvoCallbackNumber;
    }

    public void setDVOCallbackNumber(String number) {
        String value = number != null ? number : "";
        if (!dvoCallbackNumber.equals(value)) {
            dvoCallbackNumber = value;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnDVOCallbackNumberChanged();
            }
        }
    }

    public boolean getE911PromptAcknowledgementRequired() {
        return e911PromptAcknowledgementRequired;
    }

    public void AcknowledgeE911Prompt() {
        setE911PromptAcknowledgementRequired(false);
    }

    public void subscribeForCertificateEvents(CertificateEvents events) {
        if (events != null && !certificateObservers.contains(events)) {
            certificateObservers.add(events);
        }
    }

    // Calls.

    public TelephonyConversationVector getLocalConversations() {
        return new TelephonyConversationVector(conversations);
    }

    public TelephonyConversationVector getAllConversations() {
        return new TelephonyConversationVector(conversations);
    }

    public TelephonyConversation getCurrentActiveConversation() {
        return currentActiveConversation;
    }

    public TelephonyConversation getConversationbyId(String conversationId) {
        for (TelephonyConversation conversation : conversations) {
            if (conversation.getConversationId().equals(conversationId)) {
                return conversation;
            }
        }
        return null;
    }

    public TelephonyConversationRequestFailureReasonCode getConversationRequestFailureReason() {
        return conversationRequestFailureReason;
    }

    /**
     * Dials a number (reached from SFHelper.startConversation). Returns the new call, or null when calls
     * cannot be started now. A number on which a call is parked takes that call back.
     */
    public TelephonyConversation startConversation(String number, TelephonyMediaType mediaType) {
        if (number == null || number.isEmpty() || !capabilities.getStartAudioConversation()) {
            return null;
        }
        TelephonyConversationParticipant parked = parkSlots.get(number);
        if (parked != null) {
            parkSlots.remove(number);
            holdOthers(null);
            TelephonyConversation conversation = newConversation(CallType.Placed, false, false, parked.copy());
            conversation.dialled();
            addConversation(conversation);
            conversation.remoteAnswered();
            return conversation;
        }
        boolean video = mediaType == TelephonyMediaType.Video && capabilities.getStartVideoConversation();
        holdOthers(null);
        TelephonyConversation conversation = newConversation(CallType.Placed, false, video,
                new TelephonyConversationParticipant(number, "", number.contains("@") ? number : "", null, false));
        conversation.dialled();
        addConversation(conversation);
        return conversation;
    }

    public boolean canStartP2PConversationWithJid(String jid) {
        return jid != null && !jid.isEmpty() && capabilities.getStartP2PConversation();
    }

    /**
     * Calls a chat contact directly, without the phone system.
     */
    public void startP2PConversation(String uri, String uuid, TelephonyMediaType mediaType) {
        if (!canStartP2PConversationWithJid(uri)) {
            return;
        }
        Contact contact = SFHelper.getContactService().FindOrCreateContactByUri(uri);
        holdOthers(null);
        TelephonyConversation conversation = newConversation(CallType.Placed, true,
                mediaType == TelephonyMediaType.Video && videoEnabled,
                new TelephonyConversationParticipant(uri, contact != null ? contact.getDisplayName() : uri, uri, contact,
                        false));
        conversation.dialled();
        addConversation(conversation);
    }

    public void dialVoicemail() {
        if (hasVoicemailPilot()) {
            startConversation(voicemailPilot, TelephonyMediaType.Audio);
        }
    }

    public String applyDirectoryLookupRules(String number) {
        return number;
    }

    public void enableVideo() {
        setVideoEnabled(true);
    }

    public void disableVideo() {
        setVideoEnabled(false);
    }

    public boolean getLowBandWidthCauseVideoStop() {
        return false;
    }

    // Call pickup and hunt group.

    public boolean getEnableCallPickup() {
        return enableCallPickup;
    }

    public boolean getEnableGroupCallPickup() {
        return enableGroupCallPickup;
    }

    public boolean getEnableOtherGroupPickup() {
        return enableOtherGroupPickup;
    }

    public boolean getCallPickupAudioNotification() {
        return callPickupAudioNotification;
    }

    public boolean getEnableHuntGroup() {
        return enableHuntGroup;
    }

    /**
     * The first call ringing in the user's own pickup group, or null.
     */
    public TelephonyCallPickupNotification getCallPickupNotification() {
        for (TelephonyCallPickupNotification call : pickupCalls) {
            if (call.getGroupNumber().isEmpty()) {
                return call;
            }
        }
        return null;
    }

    public String getMostRecentCallPickupError() {
        return mostRecentCallPickupError;
    }

    /**
     * Picks up a call ringing in the user's own pickup group.
     */
    public void callPickup() {
        pickUp(getCallPickupNotification());
    }

    /**
     * Picks up a call ringing in the pickup group with this number.
     */
    public void groupCallPickup(String groupNumber) {
        TelephonyCallPickupNotification found = null;
        for (TelephonyCallPickupNotification call : pickupCalls) {
            if (!call.getGroupNumber().isEmpty() && call.getGroupNumber().equals(groupNumber)) {
                found = call;
                break;
            }
        }
        pickUp(found);
    }

    /**
     * Picks up a call ringing in any other pickup group.
     */
    public void otherGroupPickup() {
        TelephonyCallPickupNotification found = null;
        for (TelephonyCallPickupNotification call : pickupCalls) {
            if (!call.getGroupNumber().isEmpty()) {
                found = call;
                break;
            }
        }
        pickUp(found);
    }

    // Single number reach.

    public TelephonyRemoteDestination getRemoteDestination() {
        return remoteDestination;
    }

    public TelephonyRemoteDestinationStatus getRemoteDestinationStatus() {
        return remoteDestinationStatus;
    }

    /** The phone system answers the refresh later, as a server round trip does, not inside this call. */
    public void refreshSNRRemoteDestinations() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            TelephonyRemoteDestinationVector current = new TelephonyRemoteDestinationVector(remoteDestinations);
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnRemoteDestinationsChanged(current, current);
            }
        });
    }

    public void setSNRRingWhenDestinationDialed(String destination, boolean ringWhenDialed) {
        setRemoteDestinationStatus(TelephonyRemoteDestinationStatus.InProgress);
        for (int i = 0; i < remoteDestinations.size(); i++) {
            if (remoteDestinations.get(i).getdestination().equalsIgnoreCase(destination)) {
                TelephonyRemoteDestination updated = new TelephonyRemoteDestination(
                        remoteDestinations.get(i).getdestination(), ringWhenDialed);
                remoteDestinations.set(i, updated);
                remoteDestination = updated;
                for (TelephonyServiceObserver observer : snapshot()) {
                    observer.OnRemoteDestinationChanged();
                }
                setRemoteDestinationStatus(TelephonyRemoteDestinationStatus.Success);
                return;
            }
        }
        setRemoteDestinationStatus(TelephonyRemoteDestinationStatus.Failed);
    }

    // Media settings; the media itself is a plain stand-in.

    public void setCaptureOrientation(TelephonyCaptureOrientation orientation) {
        captureOrientation = orientation;
    }

    public void setTxMaxH264Codec(VideoStreamType stream, H264Levels level, int maxFs, int maxMbps, int maxBr,
                                  int maxFps, int maxHeight) {
        txH264Limits.put(stream, new int[] {level.ordinal(), maxFs, maxMbps, maxBr, maxFps, maxHeight});
    }

    public void setRxMaxH264Codec(VideoStreamType stream, H264Levels level, int maxFs, int maxMbps, int maxBr,
                                  int maxFps, int maxHeight) {
        rxH264Limits.put(stream, new int[] {level.ordinal(), maxFs, maxMbps, maxBr, maxFps, maxHeight});
    }

    public void setDefaultRxMaxBandwidthKbps(int kbps) {
        defaultRxMaxBandwidthKbps = kbps;
    }

    public void setDefaultTxMaxBandwidthKbps(int kbps) {
        defaultTxMaxBandwidthKbps = kbps;
    }

    public void setBandwidthMode(TelephonyServiceBandwidthMode mode) {
        bandwidthMode = mode;
    }

    public boolean getDscpEnabled() {
        return dscpEnabled;
    }

    public void setDscpEnabled(boolean enabled) {
        if (dscpEnabled != enabled) {
            dscpEnabled = enabled;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnDscpEnabledChanged();
            }
        }
    }

    public void setContactHeaderIP(String ipv4, String ipv6) {
        contactHeaderIP = ipv4;
    }

    public void setMediaEngineIP(String ipv4, String ipv6) {
        mediaEngineIP = ipv4;
    }

    public void setRenderSinkFactory(TelephonyRenderSinkFactory factory) {
        renderSinkFactory = factory;
    }

    public void setShareCapturingEngine(ClientShareCaptureEngine engine) {
        shareCapturingEngine = engine;
    }

    public void setNativeTelephonyHelper(NativeTelephonyRinger helper) {
        nativeTelephonyHelper = helper;
    }

    public void setRingerDevices(StringVector devices) {
        ringerDevices = devices;
    }

    public int getDeviceCPUScore() {
        return deviceCPUScore;
    }

    /**
     * Rates the device's processor from 0 to 100 by its number of cores, or with the score a run gave it.
     */
    public void calculateDeviceCPUScore() {
        deviceCPUScore = givenCPUScore >= 0 ? givenCPUScore
                : Math.min(100, Runtime.getRuntime().availableProcessors() * 12);
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnDeviceCPUScoreChanged();
        }
    }

    /**
     * The processor rates this score from now on (below 0: by its number of cores again).
     */
    void setDeviceCPUScore(int score) {
        givenCPUScore = score;
        calculateDeviceCPUScore();
    }

    // Push notifications for calls; kept, nothing is sent anywhere.

    public void setVoicePushDeviceTokenV2(String token, String voipToken, ChannelType channelType, String appId,
                                         String version, String extra) {
        voicePushToken = token != null ? token : "";
    }

    public void deleteVoicePushDeviceToken() {
        voicePushToken = "";
    }

    public void processVoicePushMessage(String message) {
        reconnect();
    }

    public void startSendVoicepushTelemetryData() {
        uiStatisticsTimestamps.clear();
    }

    public void updateUIStatisticsEventTimestamp(TelephonyUIStatisticsEventType type, long timestamp) {
        uiStatisticsTimestamps.put(type, timestamp);
    }

    public void updateIsJabberAliveOnPush(boolean alive) {
        appAliveOnPush = alive;
    }

    public void addVoicepushTelemetryDebugInfo(String info) {
    }

    public void endVoicepushTelemetry() {
        uiStatisticsTimestamps.clear();
    }

    public void updateVoicePushTrackingID(String trackingId) {
        voicePushTrackingId = trackingId != null ? trackingId : "";
    }

    // Reached from the conversations, the capabilities and TelephonyServerSide.

    boolean isConnected() {
        return !disablePhoneServices && (connectionStatus == TelephonyDeviceConnectionStatus.Connected
                || connectionStatus == TelephonyDeviceConnectionStatus.ConnectedInSRSTMode);
    }

    boolean isVideoEnabled() {
        return videoEnabled;
    }

    boolean isP2PCallsEnabled() {
        return p2pCallsEnabled;
    }

    boolean isVoicePushEnabled() {
        return voicePushEnabled;
    }

    boolean hasVoicemailPilot() {
        return !voicemailPilot.isEmpty();
    }

    String getVoicemailPilot() {
        return voicemailPilot;
    }

    boolean hasOutgoingCallInSetup() {
        for (TelephonyConversation conversation : conversations) {
            VoiceCallState state = conversation.getCallState();
            if (state == VoiceCallState.OffHook || state == VoiceCallState.Dialing || state == VoiceCallState.Proceed
                    || state == VoiceCallState.RingOut) {
                return true;
            }
        }
        return false;
    }

    boolean hasOtherConnectedOrHeld(TelephonyConversation conversation) {
        for (TelephonyConversation other : conversations) {
            if (other != conversation && (other.getCallState() == VoiceCallState.Connected
                    || other.getCallState() == VoiceCallState.Hold)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts every connected call other than this one on hold.
     */
    void holdOthers(TelephonyConversation keep) {
        for (TelephonyConversation conversation : new ArrayList<>(conversations)) {
            if (conversation != keep && conversation.getCallState() == VoiceCallState.Connected) {
                conversation.hold();
            }
        }
    }

    void conversationConnected(TelephonyConversation conversation) {
        setCurrentActiveConversation(conversation);
    }

    void callStateChanged(TelephonyConversation conversation) {
        if (conversations.contains(conversation)) {
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnIsCallOffHookOrConnectedChanged();
            }
        }
        refreshCapabilities();
    }

    void removeConversation(TelephonyConversation conversation) {
        if (!conversations.remove(conversation)) {
            return;
        }
        TelephonyConversationVector none = new TelephonyConversationVector();
        TelephonyConversationVector removed = new TelephonyConversationVector(Collections.singletonList(conversation));
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnLocalConversationsChanged(none, removed);
        }
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnAllConversationsChanged(none, removed);
        }
        if (currentActiveConversation == conversation) {
            TelephonyConversation next = null;
            for (TelephonyConversation other : conversations) {
                if (next == null || other.getCallState() == VoiceCallState.Connected) {
                    next = other;
                }
            }
            setCurrentActiveConversation(next);
        }
        if (conversations.isEmpty()) {
            renderSinks.clear();
        }
        refreshCapabilities();
    }

    String takeParkSlot(TelephonyConversation conversation) {
        for (Map.Entry<String, TelephonyConversationParticipant> slot : parkSlots.entrySet()) {
            if (slot.getValue() == null) {
                slot.setValue(conversation.firstRemoteParticipant());
                return slot.getKey();
            }
        }
        return null;
    }

    void setConversationRequestFailureReason(TelephonyConversationRequestFailureReasonCode reason) {
        conversationRequestFailureReason = reason;
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnConversationRequestFailureReasonChanged();
        }
    }

    /**
     * Has the app's native dialer call the phone system's hand-off number, which moves the call to the mobile.
     */
    void handOff(TelephonyConversation conversation) {
        if (nativeTelephonyHelper != null && !handoffNumber.isEmpty() && conversation.isLive()) {
            nativeTelephonyHelper.dial(handoffNumber, new DialResult(conversation));
        }
    }

    /**
     * Asks the app's render sink factory for sinks for the far end's video and the self preview. The sinks
     * receive no frames: video is a plain stand-in.
     */
    void startVideoRenderer() {
        if (renderSinkFactory == null || !renderSinks.isEmpty()) {
            return;
        }
        for (TelephonyRendererType type : new TelephonyRendererType[] {TelephonyRendererType.Remote,
                TelephonyRendererType.Preview}) {
            renderSinkFactory.getSupportedVideoLayout(type, new TelephonyVideoLayoutWrapper());
            TelephonyRenderSinkContainer container = new TelephonyRenderSinkContainer();
            renderSinkFactory.create(type == TelephonyRendererType.Remote ? REMOTE_RENDERER_ID : PREVIEW_RENDERER_ID,
                    type, container);
            if (container.getRenderSink() != null) {
                renderSinks.add(container.getRenderSink());
            }
        }
    }

    TelephonyDevice registerDevice(String deviceName, String lineNumber) {
        TelephonyDevice device = new TelephonyDevice(this, deviceName);
        device.addLine(new TelephonyLine(this, lineNumber));
        device.setHuntGroupState(enableHuntGroup ? TelephonyDeviceHuntGroupState.LoggedOut
                : TelephonyDeviceHuntGroupState.Unknown);
        devices.add(device);
        TelephonyDeviceVector added = new TelephonyDeviceVector(Collections.singletonList(device));
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnTelephonyDevicesChanged(added, new TelephonyDeviceVector());
        }
        phoneSystemReachable = true;
        if (selectedDevice == null) {
            selectDevice(device);
        }
        setAuthenticationStatus(TelephonyAuthenticationStatus.Authenticated);
        reconnect();
        return device;
    }

    void connectionLost(TelephonyDeviceConnectionFailureReason reason) {
        phoneSystemReachable = false;
        setConnectionFailureReason(reason);
        setConnectionStatus(TelephonyDeviceConnectionStatus.Disconnected);
    }

    void phoneSystemBack() {
        phoneSystemReachable = true;
        reconnect();
    }

    void requireCapfEnrollment(String authString) {
        capfAuthString = authString;
        setConnectionFailureReason(TelephonyDeviceConnectionFailureReason.CapfAuthenticationStringRequired);
        setConnectionStatus(TelephonyDeviceConnectionStatus.Disconnected);
    }

    void setAuthenticationStatus(TelephonyAuthenticationStatus status) {
        if (authenticationStatus != status) {
            authenticationStatus = status;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnAuthenticationStatusChanged();
            }
        }
    }

    /**
     * A call comes in from the far end. A line that forwards its calls does not ring.
     */
    TelephonyConversation incomingCall(String number, String displayName, boolean video) {
        if (!isConnected()) {
            return null;
        }
        TelephonyLine line = selectedDevice != null ? selectedDevice.firstLine() : null;
        if (line != null && line.isForwarding()) {
            return null;
        }
        TelephonyConversation conversation = newConversation(CallType.Received, false, video && videoEnabled,
                new TelephonyConversationParticipant(number, displayName, number != null && number.contains("@")
                        ? number : "", null, false));
        conversation.ringing();
        addConversation(conversation);
        return conversation;
    }

    void setVoicemailPilot(String number) {
        voicemailPilot = number != null ? number : "";
        refreshCapabilities();
    }

    void setHandoffNumber(String number) {
        handoffNumber = number != null ? number : "";
    }

    void setHuntGroup(boolean enabled, boolean loggedIn) {
        if (enableHuntGroup != enabled) {
            enableHuntGroup = enabled;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnEnableHuntGroupChanged();
            }
        }
        for (TelephonyDevice device : devices) {
            device.setHuntGroupState(!enabled ? TelephonyDeviceHuntGroupState.Unknown
                    : loggedIn ? TelephonyDeviceHuntGroupState.LoggedIn : TelephonyDeviceHuntGroupState.LoggedOut);
        }
    }

    void setCallPickup(boolean callPickup, boolean groupCallPickup, boolean otherGroupPickup,
                       boolean audioNotification) {
        if (callPickupAudioNotification != audioNotification) {
            callPickupAudioNotification = audioNotification;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnCallPickupAudioNotificationChanged();
            }
        }
        if (enableCallPickup != callPickup) {
            enableCallPickup = callPickup;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnEnableCallPickupChanged();
            }
        }
        if (enableGroupCallPickup != groupCallPickup) {
            enableGroupCallPickup = groupCallPickup;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnEnableGroupCallPickupChanged();
            }
        }
        if (enableOtherGroupPickup != otherGroupPickup) {
            enableOtherGroupPickup = otherGroupPickup;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnEnableOtherGroupPickupChanged();
            }
        }
        refreshCapabilities();
    }

    void pickupCallRinging(String groupNumber, String callerNumber, String callerName) {
        pickupCalls.add(new TelephonyCallPickupNotification(callerNumber, callerName,
                groupNumber != null ? groupNumber : ""));
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnCallPickupNotificationChanged();
        }
    }

    void pickupCallGone(String callerNumber) {
        for (TelephonyCallPickupNotification call : new ArrayList<>(pickupCalls)) {
            if (call.getNumber().equals(callerNumber)) {
                pickupCalls.remove(call);
                for (TelephonyServiceObserver observer : snapshot()) {
                    observer.OnCallPickupNotificationChanged();
                }
                return;
            }
        }
    }

    void setPickupFailureMessage(String message) {
        pickupFailureMessage = message != null ? message : "";
    }

    void addParkSlot(String number) {
        if (!parkSlots.containsKey(number)) {
            parkSlots.put(number, null);
        }
    }

    boolean isParked(String slot) {
        return parkSlots.get(slot) != null;
    }

    void addRemoteDestination(String number, boolean ringWhenExtensionDialed) {
        TelephonyRemoteDestinationVector old = new TelephonyRemoteDestinationVector(remoteDestinations);
        remoteDestinations.add(new TelephonyRemoteDestination(number, ringWhenExtensionDialed));
        TelephonyRemoteDestinationVector current = new TelephonyRemoteDestinationVector(remoteDestinations);
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnRemoteDestinationsChanged(current, old);
        }
    }

    void setCallForwardNumbers(PhoneNumberVector numbers) {
        for (TelephonyDevice device : devices) {
            TelephonyLine line = device.firstLine();
            if (line != null) {
                line.setCallForwardNumbers(numbers);
            }
        }
    }

    void setP2PCallsEnabled(boolean enabled) {
        p2pCallsEnabled = enabled;
        refreshCapabilities();
    }

    void setVoicePushEnabled(boolean enabled) {
        voicePushEnabled = enabled;
        refreshCapabilities();
    }

    void setE911PromptAcknowledgementRequired(boolean required) {
        if (e911PromptAcknowledgementRequired != required) {
            e911PromptAcknowledgementRequired = required;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnE911PromptAcknowledgementRequiredChanged();
            }
        }
    }

    void lscExpiryImminent(String name, String certificateId, long expiryTime) {
        for (CertificateEvents events : new ArrayList<>(certificateObservers)) {
            events.OnLscExpiryImminent(name, certificateId, expiryTime);
        }
    }

    void clear() {
        for (TelephonyConversation conversation : new ArrayList<>(conversations)) {
            removeConversation(conversation);
        }
        devices.clear();
        selectedDevice = null;
        currentActiveConversation = null;
        remoteDestinations.clear();
        remoteDestination = null;
        remoteDestinationStatus = TelephonyRemoteDestinationStatus.None;
        pickupCalls.clear();
        parkSlots.clear();
        renderSinks.clear();
        connectionStatus = TelephonyDeviceConnectionStatus.Disconnected;
        connectionFailureReason = TelephonyDeviceConnectionFailureReason.None;
        authenticationStatus = TelephonyAuthenticationStatus.Unknown;
        conversationRequestFailureReason = TelephonyConversationRequestFailureReasonCode.None;
        mostRecentCallPickupError = "";
        pickupFailureMessage = "";
        voicemailPilot = "";
        handoffNumber = "";
        capfAuthString = null;
        phoneSystemReachable = false;
        disablePhoneServices = false;
        enableCallPickup = false;
        enableGroupCallPickup = false;
        enableOtherGroupPickup = false;
        callPickupAudioNotification = false;
        enableHuntGroup = false;
        e911PromptAcknowledgementRequired = false;
        p2pCallsEnabled = false;
        voicePushEnabled = false;
        givenCPUScore = -1;
        nextConversationId = 1;
        refreshCapabilities();
    }

    private TelephonyConversation newConversation(CallType callType, boolean p2p, boolean video,
                                                  TelephonyConversationParticipant remote) {
        String lineNumber = "";
        if (selectedDevice != null && selectedDevice.firstLine() != null) {
            lineNumber = selectedDevice.firstLine().getLineNumber();
        }
        TelephonyConversationParticipant local = new TelephonyConversationParticipant(lineNumber, "", "", null, true);
        return new TelephonyConversation(this, String.valueOf(nextConversationId++), callType, p2p, video, local,
                remote);
    }

    private void addConversation(TelephonyConversation conversation) {
        conversations.add(conversation);
        TelephonyConversationVector added = new TelephonyConversationVector(Collections.singletonList(conversation));
        TelephonyConversationVector none = new TelephonyConversationVector();
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnLocalConversationsChanged(added, none);
        }
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnAllConversationsChanged(added, none);
        }
        if (conversation.getCallType() == CallType.Placed || currentActiveConversation == null) {
            setCurrentActiveConversation(conversation);
        }
        refreshCapabilities();
    }

    private void pickUp(TelephonyCallPickupNotification call) {
        if (call == null || !isConnected()) {
            mostRecentCallPickupError = pickupFailureMessage;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnMostRecentCallPickupErrorChanged();
            }
            return;
        }
        pickupCalls.remove(call);
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnCallPickupNotificationChanged();
        }
        holdOthers(null);
        TelephonyConversation conversation = newConversation(CallType.Received, false, false,
                new TelephonyConversationParticipant(call.getNumber(), call.getDisplayName(), "", null, false));
        conversation.ringing();
        addConversation(conversation);
        conversation.answer(false);
    }

    private void selectDevice(TelephonyDevice device) {
        selectedDevice = device;
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnSelectedDeviceChanged();
        }
    }

    private void setConnectionStatus(TelephonyDeviceConnectionStatus status) {
        if (connectionStatus != status) {
            connectionStatus = status;
            if (selectedDevice != null) {
                selectedDevice.connectionStatusChanged();
            }
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnConnectionStatusChanged();
            }
            refreshCapabilities();
        }
    }

    private void setConnectionFailureReason(TelephonyDeviceConnectionFailureReason reason) {
        if (selectedDevice != null) {
            selectedDevice.setConnectionFailureReason(reason);
        }
        if (connectionFailureReason != reason) {
            connectionFailureReason = reason;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnConnectionFailureReasonChanged();
            }
        }
    }

    private void setCurrentActiveConversation(TelephonyConversation conversation) {
        if (currentActiveConversation != conversation) {
            currentActiveConversation = conversation;
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnCurrentActiveConversationChanged();
            }
        }
    }

    private void setRemoteDestinationStatus(TelephonyRemoteDestinationStatus status) {
        remoteDestinationStatus = status;
        for (TelephonyServiceObserver observer : snapshot()) {
            observer.OnRemoteDestinationStatusChanged();
        }
    }

    private void setVideoEnabled(boolean enabled) {
        if (videoEnabled != enabled) {
            videoEnabled = enabled;
            refreshCapabilities();
        }
    }

    private void refreshCapabilities() {
        if (capabilities.refresh()) {
            for (TelephonyServiceObserver observer : snapshot()) {
                observer.OnCapabilitiesChanged();
            }
        }
    }

    private List<TelephonyServiceObserver> snapshot() {
        return new ArrayList<>(observers);
    }
}
