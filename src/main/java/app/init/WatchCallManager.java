/*
 * Bridges the phone's telephony service and a connected watch: it follows one active conversation,
 * pushes that conversation's state to the watch, and carries the watch's commands back into
 * telephony. Once register adds it as a service listener, onServiceReset switches to the
 * controller's current conversation, and onConversationListChanged sends end state 6 for
 * conversations that went away. While a conversation is attached, conversationListener passes
 * every change for the active id to notifyWatchCallStateChange, which builds a WatchCallState and
 * hands it to WearableServiceManager. Watch requests come in through handleWatchCallState and
 * handleMakeCallRequest. activeConversationId and conversationDelegate are shared state, and
 * setActiveConversation and detachConversation keep them in step.
 */
package app.init;

import android.content.Intent;
import org.greenrobot.eventbus.EventBus;
import android.text.TextUtils;

import com.cisco.im.intune.R;
import com.cisco.im.watchlib.data.WatchCallInfo;
import com.cisco.im.watchlib.data.WatchCallState;
import com.cisco.im.watchlib.data.WatchContact;
import com.cisco.im.watchlib.data.WatchDataCallNumber;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.telephonyservicemodule.CallPreservationEvent;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyAuthenticationStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipant;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationParticipantVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationRequestFailureReasonCode;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyConversationVector;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionFailureReason;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyDeviceConnectionStatus;
import com.cisco.jabber.jcf.telephonyservicemodule.VoiceCallState;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.telephony.CallLauncher;
import com.cisco.jabber.service.telephony.TelephonyController;
import com.cisco.jabber.service.telephony.TelephonyConversationDelegate;
import com.cisco.jabber.utils.Logger;

import app.telephony2.TelephonyConversationAdapter;
import app.telephony2.TelephonyConversationListener;
import app.telephony2.TelephonyServiceListener;

public class WatchCallManager implements TelephonyServiceListener {
    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static final WatchCallManager instance = new WatchCallManager();
    /**
     * Set to true when the watch reports state 1 or 2, or when handleMakeCallRequest places a
     * call.
     */
    private boolean callActive = false;

    /**
     * An empty string means no conversation is attached; it is set and cleared together with
     * conversationDelegate.
     */
    private String activeConversationId = "";
    /**
     * Delegate for the active conversation; null when detached or when the controller returned no
     * delegate for the id.
     */
    private TelephonyConversationDelegate conversationDelegate;

    private WatchCallManager() { }

    /**
     * Removes the listener before dropping the delegate, so the old conversation stops triggering
     * notifyWatchCallStateChange; without that it would keep pushing state for a call the watch no
     * longer tracks.
     */
    private void detachConversation() {
        activeConversationId = "";

        if (null != conversationDelegate) {
            conversationDelegate.removeListener(conversationListener);
        }
        conversationDelegate = null;
    }

    /**
     * Flags the end as requested on the call controller before ending the conversation; does
     * nothing when no conversation is attached.
     */
    private void endCall() {
        if (null != conversationDelegate) {
            JcfServiceManager.getInstance().getTelephonyServiceManager().getCallController().setEndRequested(true);

            conversationDelegate.endConversation();
        }
    }

    public static WatchCallManager getInstance() {
        return instance;
    }

    /**
     * Conferences get the localized conference label; otherwise the remote name is used, then the
     * remote number, then the localized unknown string. Example: name "" and number "5551234"
     * gives "5551234". Needs a non-null delegate, which its only caller checks first.
     */
    private String getDisplayName() {
        String displayName = "";
        if (conversationDelegate.isConference()) {
            displayName = JabberApplication.getApplication().getString(R.string.call_progress_conference_call);
        } else {
            String caller = conversationDelegate.getRemoteNumber();
            String callerName = conversationDelegate.getRemoteName();
            if (TextUtils.isEmpty(callerName)) {
                if (!TextUtils.isEmpty(caller)) {
                    callerName = caller;
                } else {
                    callerName = JabberApplication.getApplication().getString(R.string.general_unknown_std);
                }
            }
            displayName = callerName;
        }

        return displayName;
    }

    /**
     * Mutes or unmutes the active conversation's audio and reports the change to the audio service
     * manager; does nothing without a delegate.
     */
    private void setOnHold(boolean isMuteAudio) {
        if (null == conversationDelegate) {
            return;
        }

        if (isMuteAudio) {
            conversationDelegate.mute();
            JcfServiceManager.getInstance().getAudioServiceManager().notifyMuted();
        } else {
            conversationDelegate.unmute();
            JcfServiceManager.getInstance().getAudioServiceManager().notifyUnmuted();
        }
    }

    private void answerCall() {
        if (null != conversationDelegate) {
            conversationDelegate.answer();
        }
    }

    /**
     * Returns early for the same id, so the listener is never added twice. Otherwise it detaches
     * the old conversation, and for a non-empty id gets or creates the delegate and listens to it;
     * an empty or null id leaves nothing attached.
     */
    private void setActiveConversation(String id) {
        if (TextUtils.equals(activeConversationId, id)) {
            return;
        }

        detachConversation();

        if (!TextUtils.isEmpty(id)) {
            activeConversationId = id;
            conversationDelegate = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController()
                    .getOrCreateDelegateById(activeConversationId);
            if (null != conversationDelegate) {
                conversationDelegate.addListener(conversationListener);
            }
        }
    }

    @Override
    public void onRegistrationChanged(boolean registrationState, String error) {
    }

    @Override
    public void onConversationsChanged(TelephonyConversationVector conversations, TelephonyConversationVector lastConversations) {
    }

    @Override
    public void onAuthenticationChanged(TelephonyAuthenticationStatus telephonyAuthenticationStatus) {
    }

    @Override
    public void onConnectionFailed(TelephonyDeviceConnectionFailureReason telephonyDeviceConnectionFailureReason) {
    }

    /**
     * Runs once per conversation in the previous list. If the controller has no next conversation,
     * it sends state 6 for the active id and detaches; otherwise it sends state 6 for that listed
     * conversation's id.
     */
    @Override
    public void onConversationListChanged(TelephonyConversationVector localConversations, TelephonyConversationVector lastLocalConversations) {
        for (int i = 0; i < lastLocalConversations.size(); i++) {
            if (TextUtils.isEmpty(JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getNextConversationId())) {
                Logger.debug(Logger.LoggerModule.JABBER_WATCH, this, "onLocalConversationsChanged", "mActiveConversationID: %s, no next conversation", activeConversationId);
                sendCallState(activeConversationId, 6);
                detachConversation();
            } else {
                String id = lastLocalConversations.get(i).getConversationId();
                Logger.debug(Logger.LoggerModule.JABBER_WATCH, this, "onLocalConversationsChanged", "mActiveConversationID: %s, remove ID %s", activeConversationId, id);
                sendCallState(id, 6);
            }
        }
    }

    @Override
    public void onCapabilitiesChanged(boolean hasPhone, boolean enableMute) {
    }

    @Override
    public void onConnectionStatusChanged2(TelephonyDeviceConnectionStatus telephonyDeviceConnectionStatus) {
    }

    @Override
    public void onLineCountChanged(int totalLineCount) {
    }

    @Override
    public void onConversationRequestFailed(TelephonyConversationRequestFailureReasonCode telephonyConversationRequestFailureReasonCode, String errorString) {
    }

    /**
     * Must be called before any of the service callbacks above arrive; unregister removes the
     * listener again.
     */
    public void register() {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().addConversationListener(this);
    }

    public void unregister() {
        JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().removeConversationListener(this);
    }

    /**
     * With no watch connected it returns before touching state, so no conversation is attached.
     * Otherwise it attaches the controller's current conversation and pushes its state, but only
     * when the id differs from the active one.
     */
    @Override
    public void onServiceReset() {
        if (!WearableServiceManager.getInstance().isConnected()) {
            Logger.debug(Logger.LoggerModule.JABBER_WATCH, this, "OnCurrentActiveConversationChanged", "watch not connect, do nothing");
            return;
        }
        String nextConversationId = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getCurrentConversationId();
        Logger.debug(Logger.LoggerModule.JABBER_WATCH, this, "OnCurrentActiveConversationChanged", "mActiveConversationID: %s, activeID %s", activeConversationId, nextConversationId);
        if (!TextUtils.equals(activeConversationId, nextConversationId)) {
            setActiveConversation(nextConversationId);
            notifyWatchCallStateChange();
        }
    }

    /**
     * Null is ignored. States 1 and 2 are reposted on the default EventBus and mark a call active,
     * 3 answers and 6 ends; other states change nothing here. The mute flag is applied after the
     * switch for every message, so each watch update also sets mute.
     */
    public void handleWatchCallState(WatchCallState state) {
        if (null == state) {
            return;
        }

        switch (state.state) {
            case 1:
            case 2: {
                EventBus.getDefault().post(state);
                setCallActive(true);
            } break;
            case 3: {
                answerCall();
            } break;
            case 6: {
                endCall();
            } break;
        }

        setOnHold(state.isMuteAudio);
    }

    /**
     * Each callback checks the id against activeConversationId, so events from other conversations
     * are ignored; a match rebuilds and resends the whole state. onCallPreservationChanged
     * compares its contactId argument with the active conversation id.
     */
    private TelephonyConversationListener conversationListener = new TelephonyConversationAdapter() {
        @Override
        public void onMuteChanged(boolean isMuted, String conversationId) {
            if (TextUtils.equals(activeConversationId, conversationId)) {
                notifyWatchCallStateChange();
            }
        }

        @Override
        public void onCallPreservationChanged(CallPreservationEvent callPreservationEvent, String contactId) {
            if (TextUtils.equals(activeConversationId, contactId)) {
                notifyWatchCallStateChange();
            }
        }

        @Override
        public void onHoldChanged(boolean isOnHold, String conversationId) {
            if (TextUtils.equals(activeConversationId, conversationId)) {
                notifyWatchCallStateChange();
            }
        }

        @Override
        public void onVoiceCallStateChanged(VoiceCallState voiceCallStateEnum, String conversationId) {
            Logger.debug(Logger.LoggerModule.JABBER_WATCH, this, "onCallStateChanged", "mActiveConversationID: %s, conversationId %s, VoiceCallState: %s", activeConversationId, conversationId, voiceCallStateEnum);
            if (TextUtils.equals(activeConversationId, conversationId)) {
                notifyWatchCallStateChange();
            }
        }

        @Override
        public void onParticipantsChanged(TelephonyConversationParticipantVector vector, TelephonyConversationParticipantVector telephonyConversationParticipantVector, String conversationId) {
            if (TextUtils.equals(activeConversationId, conversationId)) {
                notifyWatchCallStateChange();
            }
        }
        @Override
        public void onDisplayNameChanged(String conversationId) {
            if (TextUtils.equals(activeConversationId, conversationId)) {
                notifyWatchCallStateChange();
            }
        }

        @Override
        public void onEnabledChanged(boolean value, String conversationId) {
            if (TextUtils.equals(activeConversationId, conversationId)) {
                notifyWatchCallStateChange();
            }
        }
    };

    /**
     * Returns without sending when no conversation is attached or the delegate is missing.
     */
    public void notifyWatchCallStateChange() {
        if (TextUtils.isEmpty(activeConversationId) || (null == conversationDelegate)) {
            return;
        }

        Logger.debug(Logger.LoggerModule.JABBER_WATCH, this, "notifyWatchCallStateChange", null);

        WatchCallState state = new WatchCallState();
        state.conversationID = activeConversationId;
        state.displayName = getDisplayName();
        state.isMuteAudio = conversationDelegate.isAudioMuted();
        state.isConference = conversationDelegate.isConference();
        // The first matching check picks the state: Connected gives 3 plus duration, hold 4, half
        // hold 5, OnHook 6, Dialing or RingOut 8, Busy 7.
        if (conversationDelegate.getVoiceCallState() == VoiceCallState.Connected) {
            state.state = 3;
            state.duration = conversationDelegate.getDuration();
        } else if (conversationDelegate.isOnHold()) {
            state.state = 4;
        } else if (conversationDelegate.isHalfHold()) {
            state.state = 5;
        } else if (conversationDelegate.getVoiceCallState() == VoiceCallState.OnHook) {
            state.state = 6;
        } else if ((conversationDelegate.getVoiceCallState() == VoiceCallState.Dialing) || (conversationDelegate.getVoiceCallState() == VoiceCallState.RingOut)) {
            state.state = 8;
        } else if (conversationDelegate.getVoiceCallState() == VoiceCallState.Busy) {
            state.state = 7;
        }

        // The merge and park checks run afterwards and overwrite the earlier choice. Example: a
        // Connected call that can merge ends as 9, or as 10 if it can also park; the duration
        // stays set.
        boolean canMerge = conversationDelegate.canMerge();
        if (canMerge) {
            state.state = 9;
        }

        boolean canPark = conversationDelegate.canPark();
        boolean isParked = conversationDelegate.isParked();
        if (canPark || isParked) {
            state.state = 10;
        }

        // A state left at 0, because no check matched, is not sent.
        if (state.state != 0) {
            WearableServiceManager.getInstance().notifyCallStateChange(state);
        }
    }

    /**
     * Sends only an id and a state code, so it needs no attached delegate;
     * onConversationListChanged uses it for conversations being removed.
     */
    public void sendCallState(String conversationId, int state) {
        WatchCallState callState = new WatchCallState(conversationId, state);
        WearableServiceManager.getInstance().notifyCallStateChange(callState);
    }

    /**
     * Empty ids and ids with no delegate are ignored. The contact URI and key come from the remote
     * participant's contact only when both exist, otherwise they stay empty; the display name
     * always comes from the conversation.
     */
    public void sendCallInfo(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }

        TelephonyConversationDelegate conversation = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().getOrCreateDelegateById(conversationId);
        if (conversation == null) {
            return;
        }

        String contactUri = "";
        String displayName = "";
        String keyId = "";

        TelephonyConversationParticipant participant = conversation.getRemoteParticipant();
        if (participant != null) {
            Contact contact = participant.getContact();
            if (contact != null) {
                contactUri = contact.getUri();
                keyId = com.cisco.jabber.contact.ContactUtils.getContactKey(contact);
            }
        }

        displayName = conversation.getDisplayName();

        WatchContact watchContact = new WatchContact(contactUri, displayName, keyId);
        WatchCallInfo contactInfo = new WatchCallInfo(conversationId, watchContact);
        WearableServiceManager.getInstance().sendIncomingCall(contactInfo);
    }

    /**
     * Uses the same action, package and extra key as the call action in WatchNotificationBuilder,
     * so one receiver handles both paths.
     */
    public void sendChooseNumberBroadcast(String uri) {
        Intent localIntent = new Intent("com.cisco.im.wearable.CHOOSENUMBER").setPackage("com.cisco.im.intune").putExtra("WEARABLE_CHOOSE_NUMBER_CONTACT_URI_KEY", uri);
        JabberApplication.getApplication().sendBroadcast(localIntent);
    }

    public void setCallActive(boolean v) {
        callActive = v;
    }

    /**
     * A P2P type looks up the contact by URI and calls it if the controller allows it; any other
     * type dials the number, but only while the device connection is Connected. Either failure
     * tells the watch the call could not start. callNumber and its type must be non-null.
     */
    public void handleMakeCallRequest(WatchDataCallNumber callNumber) {
        TelephonyController controller = JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController();
        if (callNumber.type.equals(Phone.Type.P2P.toString())) {
            Contact contact = com.cisco.jabber.contact.ContactUtils.getContactByUri(callNumber.contactUri);
            if (controller.canStartP2PConversationWithContact(contact)) {
                CallLauncher.callContact(contact);
                setCallActive(true);
            } else {
                Logger.error(Logger.LoggerModule.JABBER_WATCH, this, "handleMakeCallRequest", "Notify watch start p2p call error");
                WearableServiceManager.getInstance().notifyStartCallError();
            }
        } else {
            if (controller.getConnectionStatus() == TelephonyDeviceConnectionStatus.Connected) {
                CallLauncher.callNumber(JabberApplication.getContext(), callNumber.number);
                setCallActive(true);
            } else {
                Logger.error(Logger.LoggerModule.JABBER_WATCH, this, "handleMakeCallRequest", "Notify watch start cucm call error");
                WearableServiceManager.getInstance().notifyStartCallError();
            }
        }
    }

}
