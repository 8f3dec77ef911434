/*
 * Each delegate is built around one framework conversation. The constructor registers a
 * conversation observer and one statistics observer per media type, and cleanup unregisters them
 * and empties every listener set; after cleanup, refresh does nothing. Framework callbacks arrive
 * on the anonymous observer or on StatisticsObserver and are fanned out to the matching listener
 * sets, always over a snapshot, so a listener may register or unregister while it is being called.
 * Most queries read the conversation live, while recording, room lock, self preview, layout
 * choice, pending transfer and invitees are kept only here and change only through this class's
 * methods.
 */
package com.cisco.jabber.service.telephony;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.CallType;
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceLayout;
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceNotify;
import com.cisco.jabber.jcf.telephonyservicemodule.ConferenceParticipantStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.RemoteCameraAction;
import com.cisco.jabber.jcf.telephonyservicemodule.RingtoneVolume;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversation;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAcceptanceState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationAssociationType;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationMediaStatistics;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationMediaStatisticsObserver;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationObserver;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationState;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyService;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyVideoDirection;
import com.cisco.jabber.jcf.telephonyservicemodule.UDTEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.telephony.call.callinprogress.SharingLayoutType;
import com.cisco.jabber.telephony.call.participants.InvitedParticipantData;
import com.cisco.jabber.telephony.call.participants.LobbyParticipantData;
import com.cisco.jabber.telephony.call.participants.ParticipantData;
import com.cisco.jabber.telephony.call.statistics.CallStatisticsFormatter;
import com.cisco.jabber.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.contacts.TitledItem;
import app.notification.NotificationHelper;
import app.security.SecureBytes;
import app.telephony2.CallStateListener;
import app.telephony2.TelephonyConversationListener;

/**
 * The app's view of one call. It wraps the framework's conversation, answers the UI's questions
 * about it, carries out the UI's actions on it, and turns the framework's change callbacks into
 * the app's listener callbacks: conversation, call state, participant, lobby, invitee,
 * connection, key and statistics listeners.
 */
public class TelephonyConversationDelegate {

    /** Page order of the statistics screen: video first, then audio. */
    public enum MediaType {
        Video,
        Audio
    }

    /**
     * Direction of a stream, passed with each statistics callback to say which side changed.
     */
    public enum DataType {
        Transmit,
        Receive
    }

    /**
     * Rows of the statistics screen; the delegate itself reports only TotalPercentPacketLoss, from
     * OnRxPercentLostChanged.
     */
    public enum DataItemType {
        Protocol,
        Resolution,
        FrameRate,
        Packets,
        TotalPercentPacketLoss,
        CurrentPercentPacketLoss,
        Jitter,
        ChannelRate,
        RoundTrip
    }

    /**
     * Flags the in-call screen keeps on the call across its own re-creation.
     */
    public static class CallFlags {
        /**
         * Both flags start false. Each delegate has one CallFlags, and getCallFlags hands out that
         * same instance, so a re-created screen reads what the previous one set; sendDialString
         * sets transferred.
         */
        private boolean videoDirectionEnabled;
        private boolean transferred;

        public boolean isVideoDirectionEnabled() {
            return videoDirectionEnabled;
        }

        public void setVideoDirectionEnabled(boolean enabled) {
            videoDirectionEnabled = enabled;
        }

        public boolean isTransferred() {
            return transferred;
        }

        public void setTransferred(boolean transferred) {
            this.transferred = transferred;
        }
    }

    /**
     * Hears both the audio and the video StatisticsObserver; mediaType tells them apart.
     */
    public interface StatisticsListener {
        /** The transmit or receive side of a media stream started or stopped. */
        void onMediaStateChanged(MediaType mediaType, DataType dataType);

        /**
         * value is the String produced by CallStatisticsFormatter, not a raw number.
         */
        void onMediaItemUpdated(MediaType mediaType, DataType dataType, DataItemType dataItemType, String value);
    }

    /**
     * ParticipantListener overrides this with an empty default, so a participant listener may
     * ignore highlights.
     */
    public interface HighlightListener {
        void onParticipantHighlighted(String participantId, String value);
    }

    /**
     * Participant and conference changes. Every callback does nothing by default, so each screen
     * overrides the ones it shows.
     */
    public interface ParticipantListener extends HighlightListener {
        default void onParticipantAdded(ParticipantData participant) {}

        default void onParticipantRemoved(ParticipantData participant) {}

        default void onParticipantUpdated(ParticipantData participant) {}

        @Override
        default void onParticipantHighlighted(String participantId, String value) {}

        default void onParticipantListChanged() {}

        default void onParticipantDataChanged(ParticipantData participant) {}

        default void onFlaggedParticipantChanged(ParticipantData participant) {}

        default void onFlaggedParticipantUpdated(ParticipantData participant) {}

        default void onHighlightedParticipantChanged(ParticipantData participant) {}

        default void onHighlightedParticipantUpdated(ParticipantData participant) {}

        default void onHostDetectionChanged(boolean hostDetectionFailed) {}

        default void onConferenceNotifyChanged() {}

        default void onConferenceChanged(boolean isConference, String conversationId) {}

        default void onBridgeUpdated(String bridgeId) {}
    }

    /**
     * Hears only added parties whose status is not waitingInLobby. Neither method has a default,
     * so both must be implemented.
     */
    public interface ParticipantChangeListener {
        void onParticipantConnected(ParticipantData participant);

        void onParticipantReconnected(ParticipantData participant);
    }

    /**
     * A participant change brings onLobbyAdded or onLobbyRemoved for each lobby party, followed by
     * a single onLobbyUpdated; admitParticipants sends onLobbyConnected for each party that is now
     * connected.
     */
    public interface LobbyListener {
        void onLobbyUpdated();

        void onLobbyAdded(ParticipantData participant);

        void onLobbyRemoved(ParticipantData participant);

        void onLobbyConnected(ParticipantData participant);

        void onLobbyParticipantChanged(ParticipantData participant);
    }

    /**
     * inviteParticipant triggers onInviteeAdded, and updateInvitees triggers the connected and
     * disconnected callbacks.
     */
    public interface InviteeListener {
        void onInviteeAdded(InvitedParticipantData invitee);

        void onInviteeConnected(InvitedParticipantData invitee);

        void onInviteeDisconnected(InvitedParticipantData invitee);
    }

    /**
     * Receives the keys passed to dispatchKeyDown, in registration order.
     */
    public interface KeyEventListener {
        void onKeyDown(KeyEvent event);
    }

    /**
     * Everything the in-call screen follows about the call's media, security and connection, on
     * top of the conversation callbacks, which do nothing unless overridden. A listener added both
     * here and as a conversation listener hears each conversation callback once.
     */
    public interface ConnectionListener extends TelephonyConversationListener {
        @Override
        default void onConversationCreated() {}

        @Override
        default void onConversationChanged() {}

        @Override
        default void onConversationEnded() {}

        @Override
        default void onCallIdChanged(String conversationId) {}

        @Override
        default void onVoiceCallStateChanged(VoiceCallState state, String conversationId) {}

        @Override
        default void onAssociationChanged(TelephonyConversationAssociationType assoc, String convId) {}

        @Override
        default void onHoldChanged(boolean holdStatus, String conversationId) {}

        @Override
        default void onErrorChanged(String error, String conversationId) {}

        @Override
        default void onMuteChanged(boolean muteStatus, String conversationId) {}

        @Override
        default void onVideoDirectionChanged(TelephonyVideoDirection direction, String conversationId) {}

        @Override
        default void onVideoStateChanged(boolean videoStatus, String conversationId) {}

        @Override
        default void onParticipantsChanged(TelephonyConversationParticipantVector participants,
                                           TelephonyConversationParticipantVector oldParticipants,
                                           String conversationId) {}

        @Override
        default void onAutoAnswerChanged(boolean autoAnswerEnabled, String conversationId) {}

        @Override
        default void onCallPreservationChanged(CallPreservationEvent event, String conversationId) {}

        @Override
        default void onDisplayNameChanged(String displayName) {}

        @Override
        default void onPhoneNumberChanged(String phoneNumber) {}

        @Override
        default void onEnabledChanged(boolean enabled, String conversationId) {}

        @Override
        default void onConferenceStarted() {}

        @Override
        default void onCallCleared() {}

        @Override
        default void onRecordingChanged(boolean recordingStatus, String conversationId) {}

        @Override
        default void onRingtoneVolumeChanged(int ringerNum, RingtoneVolume ringtone, String conversationId) {}

        /**
         * From here on the methods have no default, so every connection listener must implement
         * them.
         */
        void onCapabilitiesChanged();

        void onNetworkConnectionChanged(boolean hasNetworkConnected);

        void onBandwidthChanged(String bandwidth);

        void onDvoCallbackNumberChanged(String dvoCallbackNumber);

        void onSecurityStatusChanged(boolean secure, String conversationId);

        void onConferenceRecordingChanged();

        void onConferenceLockChanged();

        void onLayoutChanged();

        void onUDTChanged();

        void onPreparingChanged();

        void onPinRequiredChanged();

        void onSetPinResultChanged();

        void onRemoteVideoActiveChanged(boolean active, String conversationId);

        void onLocalVideoActiveChanged(boolean active, String conversationId);

        void onIsRemoteSharingChanged(boolean remoteSharing, String conversationId);

        void onVideoOnChanged(boolean videoOn);

        void onDimRequested(boolean dim);
    }

    /**
     * Used only to look up the other conversation for a merge and to apply dial rules.
     */
    private final TelephonyService telephonyService;
    private final TelephonyConversation conversation;
    /**
     * Read once in the constructor and never re-read, so every id getter returns the value from
     * construction.
     */
    private final String conversationId;
    private final CallFlags callFlags = new CallFlags();

    /**
     * LinkedHashSet, so adding the same listener twice keeps one entry and callbacks run in
     * registration order.
     */
    private final Set<TelephonyConversationListener> conversationListeners = new LinkedHashSet<>();
    private final Set<CallStateListener> callStateListeners = new LinkedHashSet<>();
    private final Set<ParticipantListener> participantListeners = new LinkedHashSet<>();
    private final Set<ParticipantChangeListener> participantChangeListeners = new LinkedHashSet<>();
    private final Set<HighlightListener> highlightListeners = new LinkedHashSet<>();
    private final Set<LobbyListener> lobbyListeners = new LinkedHashSet<>();
    private final Set<InviteeListener> inviteeListeners = new LinkedHashSet<>();
    private final Set<ConnectionListener> connectionListeners = new LinkedHashSet<>();
    private final Set<KeyEventListener> keyEventListeners = new LinkedHashSet<>();
    private final Set<StatisticsListener> statisticsListeners = new LinkedHashSet<>();

    /**
     * Invitees still waiting to join, matched against remote parties by translated number in
     * updateInvitees and removed once they join.
     */
    private final List<InvitedParticipantData> invitedParticipants = new ArrayList<>();
    private final List<ParticipantData> flaggedParticipants = new ArrayList<>();
    private final List<ParticipantData> highlightedParticipants = new ArrayList<>();

    /**
     * Null until setSharingLayoutType is called; getCustomLayout treats null as EQUAL.
     */
    private SharingLayoutType sharingLayoutType;
    /**
     * recording and roomLocked hold what this side last requested through setRecording and
     * setRoomLocked; they are never read back from the conversation.
     */
    private boolean recording;
    private boolean roomLocked;
    /**
     * Affects only isSelfVideoOn and never touches the conversation.
     */
    private boolean selfPreview;
    /**
     * endedLocally stays true once endCall runs. transferPending arms sendDialString for exactly
     * one transfer.
     */
    private boolean endedLocally;
    private boolean transferPending;
    private boolean sendingToMobile;
    /**
     * Makes cleanup run only once and stops refresh from doing anything afterwards.
     */
    private boolean cleanedUp;
    /**
     * The last call state seen. onCallStateChanged compares against it to find transitions, and
     * refresh uses it to find a change that no callback reported.
     */
    private VoiceCallState lastCallState;

    /**
     * No framework callback except the participant one carries a value, so each handler reads the
     * current value from the conversation at the moment it is called.
     */
    private final TelephonyConversationObserver conversationObserver = new TelephonyConversationObserver() {
        @Override
        public void OnCallStateChanged() {
            onCallStateChanged();
        }

        @Override
        public void OnStateChanged() {
            onConversationStateChanged();
        }

        @Override
        public void OnCapabilitiesChanged() {
            // Capability changes go only to connection listeners; plain conversation listeners are
            // not told.
            for (ConnectionListener listener : copy(connectionListeners)) {
                listener.onCapabilitiesChanged();
            }
        }

        @Override
        public void OnOnHoldChanged() {
            // isOnHold reads the call state, so a hold by the far end alone (RemHold) is reported
            // here as false.
            for (TelephonyConversationListener listener : conversationListeners()) {
                listener.onHoldChanged(isOnHold(), conversationId);
            }
        }

        @Override
        public void OnIsAudioMuteChanged() {
            for (TelephonyConversationListener listener : conversationListeners()) {
                listener.onMuteChanged(isMuted(), conversationId);
            }
        }

        @Override
        public void OnIsVideoMuteChanged() {
            // Here onVideoStateChanged carries isSendingVideo, whereas OnUseVideoChanged sends
            // isVideoCall through the same callback.
            for (TelephonyConversationListener listener : conversationListeners()) {
                listener.onVideoStateChanged(isSendingVideo(), conversationId);
            }
            // Connection listeners also receive the same value as both video-on and
            // local-video-active.
            for (ConnectionListener listener : copy(connectionListeners)) {
                listener.onVideoOnChanged(isSendingVideo());
                listener.onLocalVideoActiveChanged(isSendingVideo(), conversationId);
            }
        }

        @Override
        public void OnUseVideoChanged() {
            for (TelephonyConversationListener listener : conversationListeners()) {
                listener.onVideoStateChanged(isVideoCall(), conversationId);
            }
            for (ConnectionListener listener : copy(connectionListeners)) {
                // Remote video counts as active for a video call whose direction is anything other
                // than VideoEnableMode_Disabled.
                listener.onRemoteVideoActiveChanged(isVideoActive(), conversationId);
            }
        }

        @Override
        public void OnVideoDirectionChanged() {
            for (TelephonyConversationListener listener : conversationListeners()) {
                // The direction is read at callback time and passed on unchanged.
                listener.onVideoDirectionChanged(conversation.getVideoDirection(), conversationId);
            }
        }

        @Override
        public void OnCallPreservationEventChanged() {
            for (TelephonyConversationListener listener : conversationListeners()) {
                listener.onCallPreservationChanged(conversation.getCallPreservationEvent(), conversationId);
            }
        }

        @Override
        public void OnParkedDirectoryNumberChanged() {
            for (TelephonyConversationListener listener : conversationListeners()) {
                // The parked number is read from the conversation when the callback fires.
                listener.onParkedDirectoryNumberChanged(conversation.getParkedDirectoryNumber(), conversationId);
            }
        }

        @Override
        public void OnIsConferenceChanged() {
            // Read once so that every listener sees the same value. onConferenceStarted fires only
            // when the call becomes a conference, while participant listeners hear the change in
            // both directions.
            boolean conference = isConference();
            if (conference) {
                for (TelephonyConversationListener listener : conversationListeners()) {
                    listener.onConferenceStarted();
                }
            }
            for (ParticipantListener listener : copy(participantListeners)) {
                listener.onConferenceChanged(conference, conversationId);
            }
        }

        @Override
        public void OnCurrentLayoutChanged() {
            // Framework layout changes and setSharingLayoutType both end in onLayoutChanged, so
            // listeners can't tell which one caused it.
            for (ConnectionListener listener : copy(connectionListeners)) {
                listener.onLayoutChanged();
            }
        }

        @Override
        public void OnCurrentNotifyChanged() {
            // Only participant listeners hear this; getConferenceNotify reads the current value.
            for (ParticipantListener listener : copy(participantListeners)) {
                listener.onConferenceNotifyChanged();
            }
        }

        @Override
        public void OnUDTEventChanged() {
            // The callback carries no value; listeners read the new one through getUdtEvent.
            for (ConnectionListener listener : copy(connectionListeners)) {
                listener.onUDTChanged();
            }
        }

        @Override
        public void OnRemoteParticipantsChanged(TelephonyConversationParticipantVector added,
                                                TelephonyConversationParticipantVector removed) {
            onRemoteParticipantsChanged(added, removed);
        }
    };

    /**
     * One observer per stream type, each tagging its callbacks with its own MediaType.
     */
    private final TelephonyConversationMediaStatisticsObserver audioStatisticsObserver =
            new StatisticsObserver(MediaType.Audio);
    private final TelephonyConversationMediaStatisticsObserver videoStatisticsObserver =
            new StatisticsObserver(MediaType.Video);

    public TelephonyConversationDelegate(TelephonyService telephonyService, TelephonyConversation conversation) {
        this.telephonyService = telephonyService;
        this.conversation = conversation;
        // The state is captured before the observer is registered, so the first callback is
        // compared against the state at construction.
        this.conversationId = conversation.getConversationId();
        this.lastCallState = conversation.getCallState();
        // The framework keeps calling into this delegate through these three observers until
        // cleanup removes them.
        conversation.addObserver(conversationObserver);
        conversation.getAudioMediaStatistics().addObserver(audioStatisticsObserver);
        conversation.getVideoMediaStatistics().addObserver(videoStatisticsObserver);
    }

    // ---------------------------------------------------------------- identity

    public String getConversationId() {
        return conversationId;
    }

    /** The id the watch and the alerts know the call by. */
    public String getCallId() {
        return conversationId;
    }

    /** What the add-participant screen needs to find its way back to this call. */
    public String getCallInfo() {
        return conversationId;
    }

    public CallType getCallType() {
        return conversation.getCallType();
    }

    public VoiceCallState getCallState() {
        return conversation.getCallState();
    }

    public VoiceCallState getVoiceCallState() {
        return getCallState();
    }

    public CallFlags getCallFlags() {
        return callFlags;
    }

    /**
     * Re-reads the conversation; a call state that changed while nobody listened is reported now.
     */
    public void refresh() {
        if (cleanedUp) {
            return;
        }
        // Example: lastCallState is Hold and the conversation now reads Connected, so
        // onCallStateChanged runs and call-state listeners get onCallStateStarted.
        if (lastCallState != conversation.getCallState()) {
            onCallStateChanged();
        }
    }

    /**
     * The conversation is gone: stop following it and drop every listener.
     */
    public void cleanup() {
        if (cleanedUp) {
            return;
        }
        // Set first, so a repeated or nested cleanup returns at once.
        cleanedUp = true;
        // The observers are removed before onCallCleared goes out, so no framework callback can
        // reach listeners that are being dropped.
        conversation.removeObserver(conversationObserver);
        conversation.getAudioMediaStatistics().removeObserver(audioStatisticsObserver);
        conversation.getVideoMediaStatistics().removeObserver(videoStatisticsObserver);
        // onCallCleared reaches conversation listeners and connection listeners alike, each one
        // once.
        for (TelephonyConversationListener listener : conversationListeners()) {
            listener.onCallCleared();
        }
        // Listeners added after this are stored but get no framework callbacks, because the
        // observers are already gone.
        conversationListeners.clear();
        callStateListeners.clear();
        participantListeners.clear();
        participantChangeListeners.clear();
        highlightListeners.clear();
        lobbyListeners.clear();
        inviteeListeners.clear();
        connectionListeners.clear();
        keyEventListeners.clear();
        statisticsListeners.clear();
    }

    // ---------------------------------------------------------------- parties and names

    public TelephonyConversationParticipant getLocalParticipant() {
        return conversation.getLocalParticipant();
    }

    public TelephonyConversationParticipantVector getParticipants() {
        // Remote parties only; the local side comes from getLocalParticipant.
        return conversation.getRemoteParticipants();
    }

    /** The first far-end party, or null when there is none. */
    public TelephonyConversationParticipant getRemoteParticipant() {
        TelephonyConversationParticipantVector participants = conversation.getRemoteParticipants();
        // An empty vector gives null here, and every caller below checks for that.
        return participants.isEmpty() ? null : participants.get(0);
    }

    /** Who placed the call: this side for a placed call, the far end otherwise. */
    public TelephonyConversationParticipant getCaller() {
        // Any call type other than Placed, for example Passive, counts the far end as the caller.
        return conversation.getCallType() == CallType.Placed ? getLocalParticipant() : getRemoteParticipant();
    }

    /** Who the call was placed to. */
    public TelephonyConversationParticipant getCallTarget() {
        return conversation.getCallType() == CallType.Placed ? getRemoteParticipant() : getLocalParticipant();
    }

    public String getRemoteNumber() {
        TelephonyConversationParticipant remote = getRemoteParticipant();
        if (remote == null) {
            // Returns an empty string rather than null, so callers can test it with isEmpty.
            return "";
        }
        // The translated number comes first; the raw voice media number is used only when the
        // translated one is empty.
        return TextUtils.isEmpty(remote.getTranslatedNumber()) ? remote.getVoiceMediaNumber()
                : remote.getTranslatedNumber();
    }

    /** The far end's name: its contact's name, else the name the phone system gave. */
    public String getRemoteName() {
        TelephonyConversationParticipant remote = getRemoteParticipant();
        if (remote == null) {
            return "";
        }
        Contact contact = remote.getContact();
        // A contact with an empty display name falls back to the phone system's name, which may
        // itself be empty.
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        return remote.getVoiceMediaDisplayName();
    }

    /** The name to show for the call: the far end's name, else its number. */
    public String getDisplayName() {
        String name = getRemoteName();
        // Example: no contact, an empty media display name and translated number 1001 give "1001".
        // With no remote party at all, both steps give "".
        return TextUtils.isEmpty(name) ? getRemoteNumber() : name;
    }

    public String getCallerName() {
        return getDisplayName();
    }

    public String getParticipantDisplayName() {
        return getDisplayName();
    }

    // ---------------------------------------------------------------- state questions

    public boolean isConference() {
        return conversation.getIsConference();
    }

    public boolean isMultiParty() {
        // Counts remote parties only, so two far ends make the call multi-party even when
        // isConference is false.
        return conversation.getRemoteParticipants().size() > 1;
    }

    public boolean isHost() {
        TelephonyConversationParticipant local = getLocalParticipant();
        // Without a local participant nobody is host, so every host-gated can* method returns
        // false.
        return local != null && local.getIsHostRole();
    }

    /** A conference this side hosts. */
    public boolean isHostedCall() {
        // Both are required: the host of a call that is not a conference does not have a hosted
        // call.
        return isConference() && isHost();
    }

    public boolean isCallActive() {
        // Only Connected counts; Hold, RemHold and Parked are not active.
        return getCallState() == VoiceCallState.Connected;
    }

    /** The call exists and has not ended yet. */
    public boolean isCallInProgress() {
        // Any state other than Ended counts, including Starting.
        return conversation.getState() != TelephonyConversationState.Ended;
    }

    public boolean isOnHold() {
        return getCallState() == VoiceCallState.Hold;
    }

    public boolean isCallOnHold() {
        return isOnHold();
    }

    public boolean isRemoteOnHold() {
        // RemHold is a separate state from Hold, so isOnHold is false while only the far end
        // holds.
        return getCallState() == VoiceCallState.RemHold;
    }

    /** Held from only one side. */
    public boolean isHalfHold() {
        return isRemoteOnHold();
    }

    public boolean isParked() {
        return getCallState() == VoiceCallState.Parked;
    }

    public boolean isOnParked() {
        return isParked();
    }

    public boolean isCallParked() {
        return isParked();
    }

    public String getParkedDirectoryNumber() {
        return conversation.getParkedDirectoryNumber();
    }

    public String getParkedNumber() {
        return getParkedDirectoryNumber();
    }

    public boolean isMuted() {
        return conversation.getIsAudioMuted();
    }

    public boolean isAudioMuted() {
        return isMuted();
    }

    public boolean isConversationMuted() {
        return isMuted();
    }

    public boolean canMute() {
        // Needs both a call that has not ended and the mute capability from the framework.
        return isCallInProgress() && conversation.getCapabilities().getMuteAudio();
    }

    public boolean isEndedLocally() {
        return endedLocally;
    }

    /** A call that rings in the hidden pickup group, not on this device. */
    public boolean isHidden() {
        return conversation.getCallType() == CallType.Passive;
    }

    /** Ignoring is not offered once the call is answered. */
    public boolean isIgnoreDisabled() {
        return conversation.getAcceptanceState() != TelephonyConversationAcceptanceState.Pending;
    }

    public boolean isInNetworkLost() {
        // Reads the preservation event, whereas isInPreservation reads the call state, so the two
        // can disagree.
        return conversation.getCallPreservationEvent() == CallPreservationEvent.LocalNetworkLost;
    }

    public boolean isInPreservation() {
        return getCallState() == VoiceCallState.Preservation;
    }

    public boolean isInCallPreservation() {
        return isInPreservation();
    }

    /** The far end keeps the call while its own network is gone; the framework does not report this. */
    public boolean isPeerInPreservation() {
        return false;
    }

    /** This side's connection is not encrypted by the stand-in; nothing is reported secure. */
    public boolean isSecure() {
        return false;
    }

    public boolean isDvoCall() {
        return false;
    }

    public boolean isDeskPhoneMode() {
        return false;
    }

    public boolean isPreparing() {
        // Both must hold: the conversation is Starting and the call is OffHook. Leaving OffHook
        // fires onPreparingChanged in onCallStateChanged.
        return conversation.getState() == TelephonyConversationState.Starting
                && getCallState() == VoiceCallState.OffHook;
    }

    public boolean isJoinCMRInProgress() {
        return false;
    }

    public boolean isPinRequired() {
        return false;
    }

    public boolean isPinInvalid() {
        return false;
    }

    public UDTEvent getUdtEvent() {
        return conversation.getUDTEvent();
    }

    public ConferenceNotify getConferenceNotify() {
        return conversation.getCurrentNotify();
    }

    /** Microseconds since the epoch when the call was connected, or 0. */
    public long getConnectedTime() {
        return conversation.getStartTime();
    }

    /** How long the call has been connected, in microseconds. */
    public long getDurationMicros() {
        long start = conversation.getStartTime();
        // A zero start means the call never connected, so the result is 0 rather than "now minus
        // 0".
        if (start == 0) {
            return 0;
        }
        // A zero end time means the call is still running, and the current time in milliseconds
        // times 1000 gives microseconds. Example: with a start of 1,000,000,000,000,000 µs and a
        // current time of 1,000,000,065,000 ms, the end is 1,000,000,065,000,000 µs and the
        // duration is 65,000,000 µs.
        long end = conversation.getEndTime() != 0 ? conversation.getEndTime() : System.currentTimeMillis() * 1000L;
        return end - start;
    }

    public long getCallDurationMicros() {
        return getDurationMicros();
    }

    /** How long the call has been connected, in seconds. */
    public int getDuration() {
        // Integer division truncates, so 65,999,999 µs gives 65 s.
        return (int) (getDurationMicros() / 1000000L);
    }

    // ---------------------------------------------------------------- video and sharing

    public boolean isVideoCall() {
        return conversation.getUseVideo();
    }

    public boolean hasVideo() {
        return isVideoCall();
    }

    public boolean isVideoAllowed() {
        // Only needs a call that has not ended; capabilities are not checked.
        return isCallInProgress();
    }

    public boolean canSendVideo() {
        // A held call can't send video, even when it is a video call.
        return isCallInProgress() && !isOnHold();
    }

    public boolean isVideoMuted() {
        return conversation.getIsVideoMuted();
    }

    public boolean isVideoOnHold() {
        return isVideoCall() && isOnHold();
    }

    public boolean isVideoActive() {
        // Needs both a video call and a direction other than VideoEnableMode_Disabled; muting is
        // checked separately in isSendingVideo.
        return isVideoCall() && conversation.getVideoDirection() != TelephonyVideoDirection.VideoEnableMode_Disabled;
    }

    public boolean isSendingVideo() {
        return isVideoActive() && !isVideoMuted();
    }

    public boolean isVideoSending() {
        return isSendingVideo();
    }

    public boolean isSelfVideoOn() {
        // A local preview counts as self video even on an audio call.
        return isSendingVideo() || selfPreview;
    }

    public boolean isVideoControlAvailable() {
        return isVideoCall() && isCallActive();
    }

    public void startVideo() {
        if (!conversation.getUseVideo()) {
            // An audio call becomes a video call.
            conversation.startVideo();
        } else {
            // Already a video call, so sending resumes by unmuting the outgoing video.
            conversation.unmuteVideo();
        }
    }

    public void stopVideo() {
        // Only mutes; the call stays a video call, so isVideoCall remains true.
        conversation.muteVideo();
    }

    public void restartSelfVideo() {
        // Audio calls are left alone; for a video call, muting and then unmuting restarts the
        // outgoing video.
        if (isVideoCall()) {
            conversation.muteVideo();
            conversation.unmuteVideo();
        }
    }

    public void startSelfPreview() {
        selfPreview = true;
    }

    public void stopSelfPreview() {
        selfPreview = false;
    }

    /** Forgets the video views this call drew into; the screen that owned them is going away. */
    public void clearVideoViews() {
        // Only the preview flag is reset; the conversation is not touched.
        selfPreview = false;
    }

    public boolean isContentSharing() {
        return false;
    }

    public boolean isSharing() {
        return isContentSharing();
    }

    public boolean isScreenSharing() {
        return isContentSharing();
    }

    public void setSharingLayoutType(SharingLayoutType type) {
        // Listeners hear onLayoutChanged on every call, even when the type is unchanged. Null is
        // accepted and reads back as EQUAL.
        sharingLayoutType = type;
        for (ConnectionListener listener : copy(connectionListeners)) {
            listener.onLayoutChanged();
        }
    }

    public SharingLayoutType getCustomLayout() {
        return sharingLayoutType != null ? sharingLayoutType : SharingLayoutType.EQUAL;
    }

    public boolean isCustomLayoutActive() {
        // Needs sharing and an explicit choice; a null type reads as EQUAL but never makes this
        // true.
        return isContentSharing() && sharingLayoutType != null;
    }

    public boolean isSharingEqualLayout() {
        return getCustomLayout() == SharingLayoutType.EQUAL;
    }

    public boolean isSharingLayoutSelected() {
        return getCustomLayout() == SharingLayoutType.SHARING;
    }

    public boolean isSharingFullscreen() {
        return getCustomLayout() == SharingLayoutType.VIDEO;
    }

    public boolean isConferenceLayoutSupported() {
        // Requires both a conference and a video call; getSupportedLayouts follows this test.
        return isConference() && isVideoCall();
    }

    public ConferenceLayout getConferenceLayout() {
        return conversation.getCurrentLayout();
    }

    public List<ConferenceLayout> getSupportedLayouts() {
        // Returns every ConferenceLayout value when layouts are supported. Neither returned list
        // can grow (one is fixed-size, the other an immutable empty list), so callers must copy
        // before adding.
        return isConferenceLayoutSupported() ? Arrays.asList(ConferenceLayout.values())
                : Collections.<ConferenceLayout>emptyList();
    }

    public void setConferenceLayout(ConferenceLayout layout) {
        // No listener is told here; connection listeners hear onLayoutChanged once the framework
        // reports OnCurrentLayoutChanged.
        conversation.setCurrentLayout(layout);
    }

    // ---------------------------------------------------------------- far-end camera

    /** The far-end camera cannot be steered through the framework here. */
    public boolean isFeccSupported() {
        return false;
    }

    public boolean canPanLeft() {
        // Every pan, tilt and zoom check returns isFeccSupported, so they always change together.
        return isFeccSupported();
    }

    public boolean canPanRight() {
        return isFeccSupported();
    }

    public boolean canTiltUp() {
        return isFeccSupported();
    }

    public boolean canTiltDown() {
        return isFeccSupported();
    }

    public boolean canZoomIn() {
        return isFeccSupported();
    }

    public boolean canZoomOut() {
        return isFeccSupported();
    }

    public void controlRemoteCamera(RemoteCameraAction action, boolean start) {
        // Only logs the request; nothing is sent to the far end.
        Logger.debug(Logger.LoggerModule.TELEPHONY, this, "controlRemoteCamera",
                "%s %b not supported", action, start);
    }

    // ---------------------------------------------------------------- call actions

    public void answer() {
        // Answers with video exactly when the call already uses video, so an audio call is
        // answered as audio.
        conversation.answer(conversation.getUseVideo());
        // The call no longer rings, so its ringing notification goes.
        NotificationHelper.cancelNotification(1009);
    }

    public void decline() {
        conversation.decline();
        // Cancels the same notification id as answer, once the call is declined.
        NotificationHelper.cancelNotification(1009);
    }

    public void endCall() {
        // Set before end, so it is already true when the end callbacks arrive; it is never cleared
        // for this delegate.
        endedLocally = true;
        conversation.end();
    }

    public void endConversation() {
        endCall();
    }

    public void hold() {
        conversation.hold();
    }

    public void resume() {
        conversation.resume();
    }

    public void resumeCall() {
        resume();
    }

    public void mute() {
        conversation.muteAudio();
    }

    public void muteAudio() {
        mute();
    }

    public void unmute() {
        conversation.unmuteAudio();
    }

    public boolean canTransfer() {
        // Read from the framework's current capabilities on each call.
        return conversation.getCapabilities().getTransfer();
    }

    /** The next number chosen on the dial screen is where this call goes. */
    public void prepareTransfer() {
        transferPending = true;
    }

    /** The transfer target was not chosen; numbers dialled later don't transfer the call. */
    public void cancelTransfer() {
        transferPending = false;
    }

    public boolean canConference() {
        // Needs a connected call plus the transfer capability; canAddParticipant applies the same
        // test.
        return isCallActive() && conversation.getCapabilities().getTransfer();
    }

    public boolean canMerge() {
        return conversation.getCapabilities().getMerge();
    }

    /** Joins the other call of this side into this one. */
    public void mergeCall(String otherConversationId) {
        TelephonyConversation other = telephonyService.getConversationbyId(otherConversationId);
        // An unknown id gives null, and then nothing happens and the caller isn't told.
        if (other != null) {
            conversation.merge(other);
        }
    }

    public boolean canPark() {
        return conversation.getCapabilities().getPark();
    }

    public void park() {
        conversation.park();
    }

    /** The call is being moved to the mobile phone; the screens hide it meanwhile. */
    public void setSendingToMobile(boolean sending) {
        sendingToMobile = sending;
    }

    public boolean canSendToMobile() {
        // Only a connected call qualifies; held or parked calls do not.
        return isCallActive();
    }

    public void sendToMobile() {
        // The flag is set before the framework call and is cleared only through
        // setSendingToMobile(false).
        sendingToMobile = true;
        conversation.sendToMobile();
    }

    public void sendDtmf(char digit) {
        // A single digit is sent as a one-character string.
        conversation.sendDtmf(String.valueOf(digit));
    }

    public void sendDtmfString(SecureBytes digits) {
        // Null input is ignored; the bytes become a String in the platform's default charset.
        if (digits != null) {
            conversation.sendDtmf(new String(digits.getBytes()));
        }
    }

    /**
     * A number dialled while in a call: with a transfer pending the call goes there; while a
     * participant is being added a second call is placed to it (this one goes on hold), which can
     * then be merged; otherwise the digits are sent into this call as key tones.
     */
    public void sendDialString(String number) {
        // The cases are checked in order: a pending transfer takes precedence over adding a
        // participant, and key tones are the fallback.
        CallStateManager callState = JcfServiceManager.getInstance().getTelephonyServiceManager().getCallStateManager();
        if (transferPending) {
            // Cleared before transferring so that only this one number transfers; callFlags
            // records the transfer for the in-call screen.
            transferPending = false;
            callFlags.setTransferred(true);
            conversation.transfer(number);
        } else if (callState.isAddingParticipant()) {
            // Reset first, so the next dialled number does not start another call.
            callState.setAddingParticipant(false);
            JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().startCall(number);
        } else {
            conversation.sendDtmf(number);
        }
    }

    /** The network is gone; the call keeps its media until it comes back or ends. */
    public void enterPreservationMode() {
        // Only logs; the call state and media are left to the framework.
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "enterPreservationMode", conversationId);
    }

    public String applyApplicationDialRules(String number) {
        // A null number is returned as null without reaching the service.
        return number == null ? null : telephonyService.applyDirectoryLookupRules(number);
    }

    // ---------------------------------------------------------------- conference control

    public boolean canAddParticipant() {
        return isCallActive() && conversation.getCapabilities().getTransfer();
    }

    public boolean isParticipantListRestricted() {
        return false;
    }

    public boolean canAssignHost() {
        // Every host-gated check comes down to isHost, so all of them change together when the
        // host role moves.
        return isHost();
    }

    public boolean canMuteParticipants() {
        return isHost();
    }

    public boolean canRemoveParticipants() {
        return isHost();
    }

    public boolean canAdmitParticipants() {
        return isHost();
    }

    public boolean canLockRoom() {
        return isHost();
    }

    public boolean canRecord() {
        return isHost();
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isConferenceRecorded() {
        return recording;
    }

    public void setRecording(boolean recording) {
        // The request always goes to the framework, but listeners hear only when the local flag
        // changes. Example: calling setRecording(true) twice sends two record requests but only
        // one onRecordingChanged and onConferenceRecordingChanged pair.
        conversation.record(recording);
        if (this.recording != recording) {
            this.recording = recording;
            for (TelephonyConversationListener listener : conversationListeners()) {
                listener.onRecordingChanged(recording, conversationId);
            }
            for (ConnectionListener listener : copy(connectionListeners)) {
                listener.onConferenceRecordingChanged();
            }
        }
    }

    public boolean isRoomLocked() {
        return roomLocked;
    }

    public boolean isConferenceLocked() {
        return roomLocked;
    }

    public void setRoomLocked(boolean locked) {
        // Same pattern as setRecording: the request is always sent, and onConferenceLockChanged
        // fires only when the local flag changes.
        conversation.lockRoom(locked);
        if (roomLocked != locked) {
            roomLocked = locked;
            for (ConnectionListener listener : copy(connectionListeners)) {
                listener.onConferenceLockChanged();
            }
        }
    }

    /** Lobby parties are shown unless the conference keeps its lobby from the host. */
    public boolean isLobbyHidden() {
        // Returns true for anyone who isn't host, including when there is no local participant.
        return !isHost();
    }

    public void assignHost(TelephonyConversationParticipant participant) {
        conversation.assignHost(participant);
        // The ParticipantData is built right after the framework call, from the participant's
        // state at that moment, and listeners get both onParticipantUpdated and
        // onParticipantDataChanged.
        notifyParticipantUpdated(participant);
    }

    public void setParticipantMuted(TelephonyConversationParticipant participant, boolean muted) {
        conversation.muteParticipant(participant, muted);
        notifyParticipantUpdated(participant);
    }

    public void muteAll(boolean muted) {
        TelephonyConversationParticipantVector participants = conversation.getRemoteParticipants();
        for (int i = 0; i < participants.size(); i++) {
            TelephonyConversationParticipant participant = participants.get(i);
            // Host-role parties are skipped, so muteAll never mutes the host. Listeners then get
            // one onParticipantListChanged instead of a per-party update.
            if (!participant.getIsHostRole()) {
                conversation.muteParticipant(participant, muted);
            }
        }
        for (ParticipantListener listener : copy(participantListeners)) {
            listener.onParticipantListChanged();
        }
    }

    public void dropParticipant(TelephonyConversationParticipant participant) {
        // No listener is told here; onParticipantRemoved follows when the framework reports the
        // removal.
        conversation.removeParticipant(participant);
    }

    /** The parties waiting in the lobby. */
    public List<ParticipantData> getLobbyParticipants() {
        List<ParticipantData> lobby = new ArrayList<>();
        TelephonyConversationParticipantVector participants = conversation.getRemoteParticipants();
        for (int i = 0; i < participants.size(); i++) {
            TelephonyConversationParticipant participant = participants.get(i);
            // Keeps only waitingInLobby parties, and builds a new list on each call, so the result
            // reflects the current conversation.
            if (participant.getStatus() == ConferenceParticipantStatus.waitingInLobby) {
                lobby.add(LobbyParticipantData.createLobbyParticipant(participant));
            }
        }
        return lobby;
    }

    public List<ParticipantData> getWaitingParticipantList() {
        return getLobbyParticipants();
    }

    public void admitLobbyParticipant(TelephonyConversationParticipant participant) {
        // Wraps one party in a vector so that a single admission follows the same path as
        // admitting everyone.
        TelephonyConversationParticipantVector one = new TelephonyConversationParticipantVector();
        one.add(participant);
        admitParticipants(one);
    }

    public void admitAllLobbyParticipants() {
        TelephonyConversationParticipantVector waiting = new TelephonyConversationParticipantVector();
        for (ParticipantData data : getLobbyParticipants()) {
            // Uses the participant held by each ParticipantData. An empty lobby still calls
            // admitParticipants with an empty vector, which fires onLobbyUpdated.
            waiting.add(data.participant);
        }
        admitParticipants(waiting);
    }

    /** Lets the given lobby parties in; each is then reported connected. */
    public void admitParticipants(TelephonyConversationParticipantVector participants) {
        // The framework admits first, so the statuses read below are those after admission.
        conversation.admitParticipants(participants);
        for (int i = 0; i < participants.size(); i++) {
            TelephonyConversationParticipant participant = participants.get(i);
            // Only parties that already read connected right after the admit call are reported;
            // the rest are left to later framework callbacks.
            if (participant.getStatus() != ConferenceParticipantStatus.connected) {
                continue;
            }
            ParticipantData data = ParticipantData.createParticipantData(participant);
            for (LobbyListener listener : copy(lobbyListeners)) {
                listener.onLobbyConnected(data);
            }
            for (ParticipantListener listener : copy(participantListeners)) {
                listener.onParticipantUpdated(data);
            }
        }
        // Fires once per call, even when nobody was reported connected.
        for (LobbyListener listener : copy(lobbyListeners)) {
            listener.onLobbyUpdated();
        }
    }

    public List<TitledItem> getInvitedParticipants() {
        // Returns a copy, so callers can't change the internal list.
        return new ArrayList<TitledItem>(invitedParticipants);
    }

    /**
     * Calls a number into the conference. The invitee is listed until that number joins.
     */
    public void inviteParticipant(String number, Contact contact) {
        // A null or empty number adds nothing and notifies nobody.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        InvitedParticipantData invitee = new InvitedParticipantData(number, contact);
        // Duplicates are kept, so inviting the same number twice lists it twice, and both entries
        // are connected together when that number joins.
        invitedParticipants.add(invitee);
        for (InviteeListener listener : copy(inviteeListeners)) {
            listener.onInviteeAdded(invitee);
        }
    }

    public List<ParticipantData> getFlaggedParticipants() {
        // Returns copies, so callers can't alter the delegate's lists.
        return new ArrayList<>(flaggedParticipants);
    }

    public List<ParticipantData> getHighlightedParticipants() {
        return new ArrayList<>(highlightedParticipants);
    }

    // ---------------------------------------------------------------- statistics

    public TelephonyConversationMediaStatistics getMediaStatistics(MediaType mediaType) {
        // Any MediaType other than Video, including null, gives the audio statistics.
        return mediaType == MediaType.Video ? conversation.getVideoMediaStatistics()
                : conversation.getAudioMediaStatistics();
    }

    // ---------------------------------------------------------------- key events

    /** A key the in-call screen did not use itself. */
    public void dispatchKeyDown(KeyEvent event) {
        // Runs over a snapshot, so a listener may unregister from inside onKeyDown.
        for (KeyEventListener listener : copy(keyEventListeners)) {
            listener.onKeyDown(event);
        }
    }

    // ---------------------------------------------------------------- listeners

    public void addConversationListener(TelephonyConversationListener listener) {
        // Null is ignored, and adding a listener that is already present changes nothing.
        if (listener != null) {
            conversationListeners.add(listener);
        }
    }

    public void removeConversationListener(TelephonyConversationListener listener) {
        // Removing null or a listener that isn't registered does nothing.
        conversationListeners.remove(listener);
    }

    public void addListener(TelephonyConversationListener listener) {
        addConversationListener(listener);
    }

    public void removeListener(TelephonyConversationListener listener) {
        removeConversationListener(listener);
    }

    public void addCallStateListener(CallStateListener listener) {
        if (listener != null) {
            callStateListeners.add(listener);
        }
    }

    public void removeCallStateListener(CallStateListener listener) {
        callStateListeners.remove(listener);
    }

    public void addParticipantListener(ParticipantListener listener) {
        if (listener != null) {
            participantListeners.add(listener);
        }
    }

    public void removeParticipantListener(ParticipantListener listener) {
        participantListeners.remove(listener);
    }

    public void addParticipantChangeListener(ParticipantChangeListener listener) {
        if (listener != null) {
            participantChangeListeners.add(listener);
        }
    }

    public void removeParticipantChangeListener(ParticipantChangeListener listener) {
        participantChangeListeners.remove(listener);
    }

    public void addHighlightListener(HighlightListener listener) {
        if (listener != null) {
            highlightListeners.add(listener);
        }
    }

    public void removeHighlightListener(HighlightListener listener) {
        highlightListeners.remove(listener);
    }

    public void addLobbyListener(LobbyListener listener) {
        if (listener != null) {
            lobbyListeners.add(listener);
        }
    }

    public void removeLobbyListener(LobbyListener listener) {
        lobbyListeners.remove(listener);
    }

    public void addInviteeListener(InviteeListener listener) {
        if (listener != null) {
            inviteeListeners.add(listener);
        }
    }

    public void removeInviteeListener(InviteeListener listener) {
        inviteeListeners.remove(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        // A connection listener also gets every conversation callback, and registering it as a
        // conversation listener as well does not double them.
        if (listener != null) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void addKeyEventListener(KeyEventListener listener) {
        if (listener != null) {
            keyEventListeners.add(listener);
        }
    }

    public void removeKeyEventListener(KeyEventListener listener) {
        keyEventListeners.remove(listener);
    }

    public void addStatisticsListener(StatisticsListener listener) {
        if (listener != null) {
            statisticsListeners.add(listener);
        }
    }

    public void removeStatisticsListener(StatisticsListener listener) {
        statisticsListeners.remove(listener);
    }

    // ---------------------------------------------------------------- framework callbacks

    private void onCallStateChanged() {
        // The state is recorded before dispatch, so a refresh triggered from a listener sees no
        // change and doesn't report it a second time.
        VoiceCallState state = conversation.getCallState();
        VoiceCallState previous = lastCallState;
        lastCallState = state;
        for (TelephonyConversationListener listener : conversationListeners()) {
            listener.onVoiceCallStateChanged(state, conversationId);
        }
        // Started fires on entering Connected from any other state. Example: Connected, then Hold,
        // then Connected again fires onCallStateStarted twice.
        if (state == VoiceCallState.Connected && previous != VoiceCallState.Connected) {
            for (CallStateListener listener : copy(callStateListeners)) {
                listener.onCallStateStarted();
            }
        } else if (state == VoiceCallState.OnHook || state == VoiceCallState.Parked
                || state == VoiceCallState.RemInUse) {
            // Stopped fires for OnHook, Parked or RemInUse every time such a state is reported,
            // with no check of the previous state.
            for (CallStateListener listener : copy(callStateListeners)) {
                listener.onCallStateStopped();
            }
        }
        // Leaving OffHook ends the preparing phase that isPreparing reports.
        if (previous == VoiceCallState.OffHook && state != VoiceCallState.OffHook) {
            for (ConnectionListener listener : copy(connectionListeners)) {
                listener.onPreparingChanged();
            }
        }
        // Invitees are checked again on every call state change, so once the conversation reads
        // Ended, the ones still waiting are marked disconnected.
        updateInvitees();
    }

    private void onConversationStateChanged() {
        TelephonyConversationState state = conversation.getState();
        for (TelephonyConversationListener listener : conversationListeners()) {
            // Ended gets onConversationEnded; every other state, including a repeat of the same
            // one, gets onConversationChanged.
            if (state == TelephonyConversationState.Ended) {
                listener.onConversationEnded();
            } else {
                listener.onConversationChanged();
            }
        }
    }

    private void onRemoteParticipantsChanged(TelephonyConversationParticipantVector added,
                                             TelephonyConversationParticipantVector removed) {
        for (TelephonyConversationListener listener : conversationListeners()) {
            // The raw vectors go out first, with added passed as the first participant vector and
            // removed as the second.
            listener.onParticipantsChanged(added, removed, conversationId);
        }
        boolean lobbyChanged = false;
        for (int i = 0; i < added.size(); i++) {
            TelephonyConversationParticipant participant = added.get(i);
            ParticipantData data = ParticipantData.createParticipantData(participant);
            // Lobby arrivals reach lobby and participant listeners; any other arrival is announced
            // as connected to participant-change listeners before participant listeners hear of
            // it.
            if (participant.getStatus() == ConferenceParticipantStatus.waitingInLobby) {
                lobbyChanged = true;
                for (LobbyListener listener : copy(lobbyListeners)) {
                    listener.onLobbyAdded(data);
                }
                for (ParticipantListener listener : copy(participantListeners)) {
                    listener.onParticipantAdded(data);
                }
            } else {
                for (ParticipantChangeListener listener : copy(participantChangeListeners)) {
                    listener.onParticipantConnected(data);
                }
                for (ParticipantListener listener : copy(participantListeners)) {
                    listener.onParticipantAdded(data);
                }
            }
        }
        for (int i = 0; i < removed.size(); i++) {
            TelephonyConversationParticipant participant = removed.get(i);
            ParticipantData data = ParticipantData.createParticipantData(participant);
            // Status is read at removal time, so only parties still marked waitingInLobby count as
            // lobby departures, while every removed party reaches participant listeners.
            if (participant.getStatus() == ConferenceParticipantStatus.waitingInLobby) {
                lobbyChanged = true;
                for (LobbyListener listener : copy(lobbyListeners)) {
                    listener.onLobbyRemoved(data);
                }
            }
            for (ParticipantListener listener : copy(participantListeners)) {
                listener.onParticipantRemoved(data);
            }
        }
        // One onLobbyUpdated per batch, and only when a lobby party came or went, whereas
        // onParticipantListChanged always fires once.
        if (lobbyChanged) {
            for (LobbyListener listener : copy(lobbyListeners)) {
                listener.onLobbyUpdated();
            }
        }
        for (ParticipantListener listener : copy(participantListeners)) {
            listener.onParticipantListChanged();
        }
        // A new remote party may carry an invitee's number, so invitees are checked after the list
        // has changed.
        updateInvitees();
    }

    private void notifyParticipantUpdated(TelephonyConversationParticipant participant) {
        ParticipantData data = ParticipantData.createParticipantData(participant);
        for (ParticipantListener listener : copy(participantListeners)) {
            listener.onParticipantUpdated(data);
            listener.onParticipantDataChanged(data);
        }
    }

    /**
     * An invitee whose number has joined is connected; once the call is over the rest are
     * disconnected.
     */
    private void updateInvitees() {
        // With nothing to match, the conversation is not read at all.
        if (invitedParticipants.isEmpty()) {
            return;
        }
        boolean ended = conversation.getState() == TelephonyConversationState.Ended;
        TelephonyConversationParticipantVector participants = conversation.getRemoteParticipants();
        // Iterates over a copy because joined invitees are removed from the list inside the loop.
        for (InvitedParticipantData invitee : new ArrayList<>(invitedParticipants)) {
            boolean joined = false;
            for (int i = 0; i < participants.size(); i++) {
                // The invited number must equal a remote party's translated number exactly, case
                // included. Example: invitee 1001 matches a party whose translated number is 1001,
                // but not one with +1001.
                if (invitee.getNumber().equals(participants.get(i).getTranslatedNumber())) {
                    joined = true;
                    break;
                }
            }
            if (joined) {
                invitedParticipants.remove(invitee);
                for (InviteeListener listener : copy(inviteeListeners)) {
                    listener.onInviteeConnected(invitee);
                }
            } else if (ended) {
                // Invitees who never joined stay in the list marked disconnected, and they are
                // reported again on every pass that finds the conversation Ended.
                invitee.setDisconnected(true);
                for (InviteeListener listener : copy(inviteeListeners)) {
                    listener.onInviteeDisconnected(invitee);
                }
            }
        }
    }

    /** Conversation listeners, then connection listeners that are not also conversation listeners. */
    private List<TelephonyConversationListener> conversationListeners() {
        // Conversation listeners come first, in registration order, then connection listeners; the
        // set drops an object that is in both, so it hears each callback once.
        Set<TelephonyConversationListener> all = new LinkedHashSet<>(conversationListeners);
        all.addAll(connectionListeners);
        // Returned as a list copy, so listeners may register or unregister during dispatch.
        return new ArrayList<>(all);
    }

    private static <T> List<T> copy(Set<T> listeners) {
        // The snapshot is taken before dispatch, so changes made to the set during a callback
        // affect only later dispatches.
        return new ArrayList<>(listeners);
    }

    /**
     * One instance per MediaType, created in the field initialisers; each only tags the callbacks
     * it forwards with its type.
     */
    private class StatisticsObserver extends TelephonyConversationMediaStatisticsObserver {
        private final MediaType mediaType;

        StatisticsObserver(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        @Override
        public void OnTxStateChanged() {
            // Transmit and receive state changes carry no values; listeners read them again
            // through getMediaStatistics.
            for (StatisticsListener listener : copy(statisticsListeners)) {
                listener.onMediaStateChanged(mediaType, DataType.Transmit);
            }
        }

        @Override
        public void OnRxStateChanged() {
            for (StatisticsListener listener : copy(statisticsListeners)) {
                listener.onMediaStateChanged(mediaType, DataType.Receive);
            }
        }

        /** The received stream's loss, as the statistics screen shows it. */
        @Override
        public void OnRxPercentLostChanged() {
            // Formats the whole statistics object for this stream and takes the formatter's second
            // value for the loss item.
            String value = CallStatisticsFormatter.INSTANCE.getItemValues(getMediaStatistics(mediaType),
                    DataItemType.TotalPercentPacketLoss)[1];
            for (StatisticsListener listener : copy(statisticsListeners)) {
                listener.onMediaItemUpdated(mediaType, DataType.Receive, DataItemType.TotalPercentPacketLoss, value);
            }
        }
    }
}
